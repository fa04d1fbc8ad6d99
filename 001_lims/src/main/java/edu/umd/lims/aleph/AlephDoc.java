/*
 * Holds one Aleph document as a Vector of field strings, each a three-char tag, two indicator
 * chars, a sixth char (written as 'L' by add), then data whose subfields start with "$$" and an id
 * char. A cursor, made of nFld, the cached strRawData and the subfield bounds, is moved by nextFld
 * and nextSfld, and the get, set and delete methods act on the field under it and write it back to
 * the vector. pushState and popState save and restore that cursor, so helpers such as fldExists,
 * getTitle and getZ00Record can scan every field without losing the caller's place. Documents are
 * read from a line stream grouped by a nine-char document number (readRecord) or from
 * length-prefixed bytes (readZ00Record), and written by writeRecord or getZ00Record.
 * setInputStreamMarc feeds readRecord through a chain of threads that pass data along scratch
 * pipes, the last of which writes into a piped stream.
 */
package edu.umd.lims.aleph;

import edu.umd.lims.util.ErrorHandling;
import edu.umd.lims.util.MPBatchThread;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Elements are Strings in the field layout; the accessors cast and index them by fixed offsets, so
 * each element must be at least six chars long.
 */
public class AlephDoc extends Vector {
    /**
     * Shared with the nested pipeline threads, whose initFields copy this reference.
     */
    public static Category cat = Category.getInstance(AlephDoc.class.getName());

    // buffered IO
    private static final int BUFFERSIZE = 8192;

    // Doc info
    public String  strDocNum;
    public boolean bLocked;
    /**
     * Incremented once per document returned by readRecord; readZ00Record leaves it unchanged.
     */
    public long    lRecordsRead;

    //IO controls
    private BufferedReader brIn;
    /**
     * Target of the short writeRecord forms, set by setOutputStream; while it is null those calls
     * and closeOutputStream throw IOException.
     */
    private BufferedWriter bwOut;

    // title concat
    private String strTitle;

    // raw field info, mostly for internal use
    public  String strRawData; // field data accessor, derefreneced and cached
    private int    nFld;       // field index pointer (-1 = not initialized)

    // subfield pointers
    private int nSfldStart;
    /**
     * Together with nSfldStart, which indexes the id char just after a "$$", this marks the
     * current subfield: the index of the next "$$" or the field's length. Both are -1 when no
     * subfield is selected.
     */
    private int nSfldStop;

    // state saving
    private Stack sState;

    // regex caching helpers
    private Hashtable hPatterns;
    /**
     * The last regex handed to matchesTag and its compiled pattern, checked before the hPatterns
     * cache so repeated calls with the same tag regex skip the table lookup.
     */
    private String    strRegexMRU;
    private Pattern   pRegexMRU;

    // current field index
    public int getIndex() {
        // -1 before the first nextFld or after resetFld; at or above size() once nextFld has run
        // past the end.
        return nFld;
    }

    // appends a field built from tag, indicators and subfields
    public void add(String strTag, char chrInd1, char chrInd2, String strSfields) {
        // this wraps the vector level add method with normalizing of 
        // values
        add(strTag + chrInd1 + chrInd2 + 'L' + strSfields);
    }

    // inserts a field at the given 0 based vector index
    public void add(int nCurrFldIdx, String strTag, char chrInd1, char chrInd2, String strSfields) {
        // this wraps the vector level add method with normalizing of 
        // values
        add(nCurrFldIdx, strTag + chrInd1 + chrInd2 + 'L' + strSfields);
    }

    /**
     * Saves the cursor and resets it, so a nested scan starts before the first field.
     */
    public void pushState() {
        pushState(true);
    }

    /**
     * Pushes nFld, strRawData and both subfield bounds as one four-element Vector; popState reads
     * them back by position, so the order here must match. With fResetFld false the cursor stays
     * where it is, as lastFld needs.
     */
    public void pushState(boolean fResetFld) {
        if(sState == null)
            sState = new Stack();

        Vector vState = new Vector();
        vState.add(new Integer(nFld));
        vState.add(strRawData);
        vState.add(new Integer(nSfldStart));
        vState.add(new Integer(nSfldStop));
        sState.push(vState);

        if(fResetFld) {
            resetFld();
        }
    }

    public void popState() {
        popState(true);
    }

    /**
     * Pops one saved cursor; with fRestore false the entry is discarded and the current cursor is
     * kept. Popping an empty or never-created stack does nothing.
     */
    public void popState(boolean fRestore) {
        if((sState == null) || sState.empty())
            return;

        Vector vState = (Vector)sState.pop();

        if(fRestore) {
            nFld           = ((Integer)vState.elementAt(0)).intValue();
            strRawData     = (String)vState.elementAt(1);
            nSfldStart     = ((Integer)vState.elementAt(2)).intValue();
            nSfldStop      = ((Integer)vState.elementAt(3)).intValue();
        }
    }

    /**
     * Puts the cursor before the first field, so the next nextFld reads element 0.
     */
    public void resetFld() {
        nFld           = -1;
        strRawData     = null;
        nSfldStart     = -1;
        nSfldStop      = -1;
    }

    /**
     * Rewinds subfield scanning on the current field; the next nextSfld searches from the start,
     * since indexOf treats -1 as 0.
     */
    public void resetSfld() {
        nSfldStart = -1;
        nSfldStop  = -1;
    }

    /**
     * Removing at nFld and then decrementing means the next nextFld lands on the element that
     * shifted into the freed slot, so a loop over nextFld can delete as it goes without skipping a
     * field. strRawData keeps the removed text until that next call.
     */
    public void deleteFld() {
        if((nFld < 0) || (nFld >= size()))
            return;

        // vector level delete
        remove(nFld--);

        // this sets position to one before, which is a bit of a surprise
    }

    /**
     * Advances one field, caches its string in strRawData and clears the subfield bounds. Past the
     * end strRawData becomes null, which makes the getters return null or ' ' and the setters do
     * nothing; nFld keeps growing with each further call.
     */
    public boolean nextFld() {
        // refresh cache
        ++nFld;

        if(nFld >= size()) {
            strRawData = null;
            return false;
        }
        else {
            strRawData = (String)elementAt(nFld);
            nSfldStart = -1;
            nSfldStop  = -1;
            return true;
        }
    }

    /**
     * Advances until the whole tag matches strTag as a regex (Pattern.matches), so "TS[123]" finds
     * TS1 to TS3 and "245" only 245. Returns false with the cursor past the end when no further
     * field matches.
     */
    public boolean nextFld(String strTag) {
        while(nextFld()) {
            if(matchesTag(strTag)) {
              return true;
            }
        }
        return false;
    }

    /**
     * Finds the last field whose tag matches. Each match is pushed without resetting the cursor
     * and the previous match's entry is popped unrestored, so only one entry of its own sits on
     * the stack; after nextFld runs off the end, popState restores it. Example: matches at indexes
     * 2 and 5 leave the cursor on 5. With no match the cursor is left past the end.
     */
    public boolean lastFld(String strRegex) {
        boolean matched = false;

        while(nextFld(strRegex)) {
            if(!matched) {
                matched = true;
            }
            else {
                popState(false);
            }
            pushState(false);
        }

        if(matched) {
            popState();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * strRegex is used as a set of id chars, not as a regex: a subfield is chosen when its id char
     * occurs anywhere in the string, so "ab" selects $$a and $$b subfields.
     */
    public boolean nextSfld(String strRegex) {
        while(nextSfld()) {
            if(strRegex.indexOf(getId()) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * First three chars of the cached field; null when no field is selected.
     */
    public String getTag() {
        if(strRawData == null) {
            return null;
        }
        else {
            return strRawData.substring(0, 3);
        }
    }

    /**
     * Searches for "$$" from nSfldStart, which is -1 on a fresh field and otherwise the previous
     * id char, so each call moves past the current subfield. Example: in "TST  L$$a$$bbbb" the
     * first call sets start 8 (the 'a') and stop 9; the second sets start 11 and stop 15, the
     * field's end.
     */
    public boolean nextSfld() {
        if(strRawData == null)
            return false;

        nSfldStart = strRawData.indexOf("$$", nSfldStart);

        if(nSfldStart == -1) {
            return false;
        }
        else {
            // start at field id
            nSfldStart += 2;

            nSfldStop = strRawData.indexOf("$$", nSfldStart);

            if(nSfldStop == -1) {
                nSfldStop = strRawData.length();
            }

            return true;
        }
    }

    /**
     * Removes the whole current subfield, "$$", id and value, writes the shortened field back at
     * nFld and returns the trimmed value. Example: with 'a' selected in "TST  L$$a$$bbbb" (start
     * 8, stop 9), the field becomes "TST  L$$bbbb".
     */
    public String deleteSfld() {
        if((strRawData == null) || (nSfldStart == -1))
            return null;

        String deletedValue  = getSfld();
        // Moving back over the "$$" makes the cut start there; afterwards nSfldStart sits where
        // the following "$$", if any, now begins, so the next nextSfld finds it from that point.
        nSfldStart -= 2;

        strRawData = 
            strRawData.substring(0, nSfldStart) + strRawData.substring(nSfldStop);

        setElementAt(strRawData, nFld);

        // allow nextSfld() to operate on field again
        nSfldStop = nSfldStart;

        return deletedValue;
    }

    /**
     * Replaces the value after the id char, keeping "$$" and id, and moves nSfldStop to the new
     * value's end so a following nextSfld still finds the next subfield. Example: with 'b'
     * selected in "TST  L$$bbbb$$c" (start 8, stop 12), setSfld("xy") gives "TST  L$$bxy$$c" and
     * stop 11. The value is stored untrimmed.
     */
    public void setSfld(String strValue) {
        if((strRawData == null) || (nSfldStart == -1))
            return;

        strRawData = strRawData.substring(0, nSfldStart + 1) + strValue + strRawData.substring(nSfldStop);

        setElementAt(strRawData, nFld);  

        nSfldStop = nSfldStart + 1 + strValue.length();
    }

    public char getId() {
        if((strRawData == null) || (nSfldStart == -1))
            return ' ';
        else
            return strRawData.charAt(nSfldStart);
    }

    /**
     * Overwrites only the id char and writes the field back; the bounds stay valid because the
     * length does not change.
     */
    public void setId(char id) {
        if((strRawData == null) || (nSfldStart == -1))
            return;

        strRawData = strRawData.substring(0, nSfldStart) + id + strRawData.substring(nSfldStart + 1);

        setElementAt(strRawData, nFld);
    }

    /**
     * The indicators sit at offsets 3 and 4, right after the three-char tag.
     */
    public char getInd1() {
        return strRawData == null ? ' ' : strRawData.charAt(3);
    }

    /**
     * Rebuilds the string around offset 3 and stores it at nFld, keeping the cache and the vector
     * element equal.
     */
    public void setInd1(char chrInd) {
        if(strRawData == null)
            return;

        strRawData = strRawData.substring(0, 3) + chrInd + strRawData.substring(4);
        setElementAt(strRawData, nFld);
    }

    public char getInd2() {
        return strRawData == null ? ' ' : strRawData.charAt(4);
    }

    public void setInd2(char chrInd) {
        if(strRawData == null)
            return;

        strRawData = strRawData.substring(0, 4) + chrInd + strRawData.substring(5);
        setElementAt(strRawData, nFld);
    }

    /**
     * Everything from offset 6: the data after tag, indicators and sixth char, "$$" markers
     * included.
     */
    public String getFld() {
        if(strRawData == null)
            return null;
        else
            return strRawData.substring(6);
    }

    /**
     * Keeps the six-char header and replaces all data; the subfield bounds are left as they were.
     */
    public void setFld(String strValue) {
        if(strRawData == null)
            return;

        strRawData = strRawData.substring(0, 6) + strValue;

        setElementAt(strRawData, nFld);
    }

    // tag, indicators and data separated by spaces for display
    public String getFldDisp() {
        // Example: "24510L$$aTitle" shows as "245 10 $$aTitle"; the sixth char is left out.
        if(strRawData == null)
            return null;
        else
            return   strRawData.substring(0, 3) + ' ' +
                    (strRawData.substring(3, 5)) + ' ' +
                     strRawData.substring(6);
    }

    /**
     * Returns the text between the id char and nSfldStop, trimmed; for an empty subfield such as
     * the 'a' in "$$a$$b" it returns "".
     */
    public String getSfld() {
        if(strRawData == null)
            return null;

        if(nSfldStart == -1)
            return null;

        return strRawData.substring(nSfldStart + 1, nSfldStop).trim();
    }

    // replaces the first occurrence of text in the field at the given index
    public boolean achangeField(int target, String strOrigInfo, String strNewInfo) {
        // Works on the raw element, header included, so strOrigInfo can also match within the tag
        // or indicators; the cursor's strRawData is not refreshed, even when target equals nFld.
        // An out-of-range target makes elementAt throw ArrayIndexOutOfBoundsException.
        String strTmp = (String)elementAt(target);
        if(strTmp == null) {
            return false;
        }

        int pos = strTmp.indexOf(strOrigInfo);

        if(pos == -1) {
            return false;
        }

        setElementAt(  strTmp.substring(0, pos)
                     + strNewInfo
                     + strTmp.substring(pos + strOrigInfo.length()), target);
        return true;
    }

    // checks for a field built from tag, indicators and subfields
    public boolean fldExists(String strTag, char chrInd1, char chrInd2, String strSfields) {
        // Builds the same string that add stores, so a field added with these values is found by
        // exact equality.
        return fldExists(strTag + chrInd1 + chrInd2 + 'L' + strSfields);
    }

    // utility for the specified normalized entry
    public boolean fldExists(String strField) {
        // Compares whole field strings exactly, header included, over every field; pushState and
        // popState leave the caller's cursor as it was. A null argument returns false before the
        // cursor is touched.
        if(strField == null) {
            return false;
        }

        boolean matched = false;

        pushState();

        while(nextFld()) {
            if(strField.equals(strRawData)) {
                matched = true;
            }
        }

        popState();

        return matched;
    }

    ////

    // Doc number as a long
    public long getDocNum() {
        return getLongDocNum(strDocNum);
    }

    // 0 when missing or not numeric
    public static long getLongDocNum(String strSDocNum) {
        // Example: "000012345" gives 12345; "12A", or a value too large for a long, raises
        // NumberFormatException and gives 0.
        if(strSDocNum == null)
            return 0;

        Long lDocNum = null;

        try {
            lDocNum = new Long(strSDocNum);
        } catch(NumberFormatException ex) {
            return 0;
        }

        return lDocNum.longValue();
    }

    // right justified zero fill to nine digits
    public static String getStringDocNum(long lDocNum) {
        // Example: 12345 gives "000012345", the nine-column form readRecord groups lines by;
        // values of ten or more digits are returned without padding or cutting.
        String strSDocNum = Long.toString(lDocNum);

        while(strSDocNum.length() < 9) {
            strSDocNum = "0" + strSDocNum;
        }

        return strSDocNum;
    }

    ////

    // remaining assorted misc methods

    public void closeInputStream() throws IOException {
        if(brIn == null)
            throw new IOException("setInputStream() has not been succesfully called.");

        brIn.close();
    }

    public void closeOutputStream() throws IOException {
        if(bwOut == null)
            throw new IOException("setOutputStream() has not been succesfully called.");

        bwOut.close();
    }

    /**
     * The new doc gets the same field Strings, which are immutable, so later edits to either list
     * do not affect the other. Only strDocNum is carried over; streams, record count, title cache,
     * pattern cache and cursor start fresh.
     */
    public AlephDoc copy() {
        AlephDoc doc = new AlephDoc();

        doc.addAll(this);
        doc.strDocNum = strDocNum;
        doc.resetFld();

        return doc;
    }

    // title built from the first title field group present
    public String getTitle() {
        // Cached after the first call and cleared only by readRecord and readZ00Record, so field
        // edits made after that are not reflected.
        if(strTitle != null)
            return strTitle;

        // Pairs of tag regex and subfield id chars, tried in order; the loop stops after the first
        // tag that has at least one field.
        String strTitles[] = { "245", "abcfghknps",
                               // these aren't sensible if the 245 is found.
                               "130", "ab",        "240", "ab",
                               "249", "ab",        "246", "ab",
                               "740", "ab",        "730", "ab"
                             };

        StringBuffer strTitleBuf = new StringBuffer();

        // Example: with no 245, 130, 240 or 249 but fields "24600L$$aOne$$bTwo" and
        // "24600L$$aThree", the title is "One Two -- Three": subfields joined by a space, fields
        // by " -- ".
        runOuter: for(int nTitleNameIdx = 0; nTitleNameIdx < strTitles.length; nTitleNameIdx += 2) {
            // Set by a match on whichever tag is being tried, not only 245.
            boolean fMet245 = false;

            String strTitleName = strTitles[nTitleNameIdx];
            String strTitleSfld = strTitles[nTitleNameIdx + 1];

            // Resets the cursor so each tag's scan starts at the first field; the matching
            // popState gives the caller back its cursor.
            pushState();

            while(nextFld(strTitleName)) {
                fMet245 = true;

                if(strTitleBuf.length() > 0) {
                    strTitleBuf.append(" -- ");
                }

                boolean fFirst = true;

                while(nextSfld(strTitleSfld)) {
                    if(fFirst) {
                        fFirst = false;
                    } else {
                        strTitleBuf.append(" ");
                    }

                    strTitleBuf.append(getSfld());
                }
            }

            popState();

            if(fMet245) {
                break runOuter;
            }
        }

        strTitle = strTitleBuf.toString();
        return strTitle;
    }

    /**
     * False before the first field. Compiled patterns stay in hPatterns for the life of the doc,
     * keyed by regex string, so each distinct regex is compiled once; matches() requires the whole
     * tag to match.
     */
    public boolean matchesTag(String strRegex) {
        if(nFld == -1)
            return false;

        // regex stuff
        if(!strRegex.equals(strRegexMRU)) {
            // new pattern, compile or grab from cache
            if(hPatterns.containsKey(strRegex)) {
                pRegexMRU = (Pattern)(hPatterns.get(strRegex));
            } else {
                pRegexMRU = Pattern.compile(strRegex);
                hPatterns.put(strRegex, pRegexMRU);
            }

            // update reference
            strRegexMRU = strRegex;
        }

        return pRegexMRU.matcher(getTag()).matches();
    }

    // reads raw MARC data through the conversion pipeline
    public void setInputStreamMarc(String strLibrary, InputStream is) throws UnsupportedEncodingException, IOException {
        // The PipedInputStream becomes the source of brIn, and the Marc thread ends up writing
        // converted lines into the connected PipedOutputStream, so readRecord on the calling
        // thread blocks until data arrives and sees end of input once that stream is closed. Java
        // pipes expect reader and writer on different threads, which the Marc thread supplies.
        PipedInputStream pis = new PipedInputStream();
        PipedOutputStream pos = new PipedOutputStream(pis);
        setInputStream(pis);

        new Marc(this, strLibrary, is, pos).start();
    }

    public void setInputStream(InputStream is) throws UnsupportedEncodingException {
        // Only installs the reader, decoding UTF-8 through an 8192-char buffer; readRecord throws
        // IOException until this has succeeded.
        brIn = new BufferedReader(new InputStreamReader(is, "UTF8"), BUFFERSIZE);
    }

    public void setOutputStream(OutputStream os) throws UnsupportedEncodingException {
        setOutputStream(os, "UTF8");
    }

    /**
     * An unknown encoding name throws UnsupportedEncodingException here, before anything is
     * written.
     */
    public void setOutputStream(OutputStream os, String encoding) throws UnsupportedEncodingException {
        bwOut = new BufferedWriter(new OutputStreamWriter(os, encoding));
    }


    // each field as a four digit byte length followed by its UTF8 bytes
    public byte[] getZ00Record() throws IOException {
        byte abLengthAsString[] = null;
        byte abBytes[] = null;
        ByteArrayOutputStream baos = null;

        // The length counts UTF-8 bytes, not chars: "245  La" is 7 bytes and is preceded by
        // "0007". The cursor is saved and reset here and restored in finally, even when encoding
        // fails.
        pushState();
        try {
            baos = new ByteArrayOutputStream();
            while(nextFld()) {
                abBytes = strRawData.getBytes("UTF8");

                String strOutputLine = "" + abBytes.length;

                while(strOutputLine.length() < 4) {
                    strOutputLine = "0" + strOutputLine;
                }

                abLengthAsString = strOutputLine.getBytes("UTF8");
                baos.write(abLengthAsString);
                baos.write(abBytes);
            }

            return baos.toByteArray();
        }
        catch(UnsupportedEncodingException ex) {
            IOException ioe = new IOException("Unable to convert String to UTF8");
            ioe.initCause(ex);
            throw ioe;
        }
        finally {
            popState();
        }
    }

    public void readZ00Record(String strDocNum, InputStream in) throws IOException {
        try {
            clear();
            resetFld();
            strTitle = null;
            this.strDocNum = strDocNum;

            byte abLength[] = new byte[4];
            int nLineSize;
            byte abLine[];
            DataInputStream din = new DataInputStream(in);
            int nRead;

            // Each entry is a four-digit ASCII length followed by that many UTF-8 bytes, as
            // written by getZ00Record. The field list, title cache and field cursor are cleared.
            // A stream may give fewer bytes than asked for, so each part is read in full.
            while((nRead = din.read(abLength, 0, abLength.length)) != -1) {
                // read() may return 1 to 4 bytes; readFully fills the rest and throws EOFException
                // if the stream ends inside a length.
                din.readFully(abLength, nRead, abLength.length - nRead);
                nLineSize = 0;

                try {
                    // Example: "0012" reads the next 12 bytes as one field; a length that is not a
                    // decimal number becomes an IOException.
                    nLineSize = (new Integer(new String(abLength, "UTF8"))).intValue();
                }
                catch (Exception e) {
                    throw new IOException("Unable to read next line size: " + abLength);
                }

                abLine = new byte[nLineSize];
                // Throws EOFException when fewer than nLineSize bytes remain.
                din.readFully(abLine);
                add(new String(abLine, "UTF8"));
            }
        }
        catch(UnsupportedEncodingException ex) {
            IOException ioe = new IOException("Unable to convert UTF8 to String");
            ioe.initCause(ex);
            throw ioe;
        }
    }

    /**
     * Gathers lines until the nine-char document number changes and turns each into a field. A
     * line holds the document number in columns 0-8, tag and indicators in 10-14, the sixth field
     * char at 16 and data from 18; columns 9, 15 and 17 are dropped. Example: "000012345 24510 L
     * $$aTitle" becomes "24510L$$aTitle".
     */
    public boolean readRecord() throws IOException {
        if(brIn == null)
            throw new IOException("setInputStream() has not been succesfully called.");

        // The previous document's fields, cursor and title cache are dropped first, so a false
        // return leaves the doc empty.
        clear();
        resetFld();
        strTitle = null;
        String strCurrDocNum = null;
        String strLine;

        while(true) {
            // The mark lets the first line of the next document be pushed back. reset() works only
            // if that line is no longer than 65536 chars; a field holds fewer than 10000 bytes.
            brIn.mark(65536);
            strLine = brIn.readLine();

            // At end of stream the lines gathered so far form the last document; false is returned
            // only when no usable line came before the end.
            if(strLine == null) {
                if(strCurrDocNum == null)
                    return false; // no record data
                else {
                    strDocNum = strCurrDocNum;
                    lRecordsRead++;
                    return true;
                }
            }

            // skip short, blank and # comment lines
            if((strLine.length() < 18) || strLine.trim().equals("") || (strLine.trim().charAt(0) == '#'))
                continue;

            String strNewDocNum = strLine.substring(0, 9);

            if(strCurrDocNum == null)
                strCurrDocNum = strNewDocNum;
            else if(strCurrDocNum.equals(strNewDocNum)) {
                ;  // keep building the record
            } else {
                brIn.reset(); // we crossed doc break - reset and return doc
                strDocNum = strCurrDocNum;
                lRecordsRead++;
                return true;
            }

            addElement(strLine.substring(10, 15)
                       + strLine.substring(16, 17)
                       + strLine.substring(18));
        }
    }

    public void writeRecord() throws IOException {
        writeRecord(this, strDocNum, bwOut);
    }

    /**
     * Writes another doc's fields under this doc's strDocNum and output stream.
     */
    public void writeRecord(AlephDoc doc) throws IOException {
        writeRecord(doc, strDocNum, bwOut);
    }

    /**
     * Writes each field in the line layout readRecord parses, reversing its mapping:
     * "24510L$$aTitle" with "000012345" gives "000012345 24510 L $$aTitle". The writer is flushed
     * after the document.
     */
    public void writeRecord(AlephDoc doc, String strTmpDocNum, BufferedWriter out) throws IOException {
        if(out == null)
            throw new IOException("setOutputStream() has not been succesfully called.");

        for(int n = 0; n < doc.size(); n++) {
            String strField = (String)doc.elementAt(n);
            String strLine = strTmpDocNum + ' ' +
                        strField.substring(0, 5)  + ' ' +
                        strField.substring(5, 6)  + ' ' +
                        strField.substring(6);
            out.write(strLine, 0, strLine.length());
            out.newLine();
        }

        out.flush();
    }

    ////

    // General Object level utility methods

    public String toString() {
        // One line per field: tag, indicators, sixth char and data, separated by single spaces.
        StringBuffer strbReturn = new StringBuffer();

        strbReturn.append("Document number: " + strDocNum + '\n');

        for(int n = 0; n < size(); n++) {
            String strValue = (String)elementAt(n);
            strbReturn.append(strValue.substring(0, 3));
            strbReturn.append(" ");
            strbReturn.append(strValue.substring(3, 5));
            strbReturn.append(" ");
            strbReturn.append(strValue.substring(5, 6));
            strbReturn.append(" ");
            strbReturn.append(strValue.substring(6));

            strbReturn.append("\n");
        }

        return strbReturn.toString();
    }

    /**
     * Wraps each field line to at most nWdWidth chars, continuing on lines indented by nine spaces
     * so they line up with the data. Widths below 15 are raised to 15, so the forced break point
     * lies past the nine-char indent and every pass shortens the remaining text.
     */
    public String toString(int nWdWidth) {
        if(nWdWidth < 15)
            nWdWidth = 15;

        nWdWidth -= 1;

        StringBuffer strbBuild;
        StringBuffer strbReturn = new StringBuffer();

        strbReturn.append("Document number: " + strDocNum + '\n');

        for(int n = 0; n < size(); n++) {
            int nBreakPoint;
            String strValue = (String)elementAt(n);
            strbBuild = new StringBuffer();
            strbBuild.append(strValue.substring(0, 3));
            strbBuild.append(" ");
            strbBuild.append(strValue.substring(3, 5));
            strbBuild.append(" ");
            strbBuild.append(strValue.substring(5, 6));
            strbBuild.append(" ");
            strbBuild.append(strValue.substring(6));

            while(strbBuild.length() > nWdWidth) {
                // Finds the last space at or before index nWdWidth. A result below 10 lies in the
                // header or the indent, where breaking would not shorten the remaining text, so a
                // hard break is made instead. Example: width 40 and a space at index 30 put 31
                // chars on the line, trailing space included.
                nBreakPoint = strbBuild.lastIndexOf(" ", nWdWidth);
                if(nBreakPoint < 10)
                    nBreakPoint = nWdWidth - 1;

                strbReturn.append(strbBuild.substring(0, nBreakPoint + 1) + '\n');
                strbBuild.delete(0, nBreakPoint + 1);

                // Leading spaces left by the break are dropped before the nine-space indent is
                // added.
                while(strbBuild.length() > 0 && strbBuild.charAt(0) == ' ')
                    strbBuild.deleteCharAt(0);

                strbBuild.insert(0, "         ");
            }

            strbReturn.append(strbBuild);
            strbReturn.append("\n");
        }

        return strbReturn.toString();
    }

    /**
     * Splits milliseconds into days, hours, minutes, seconds and a remainder: 90061001 gives 1
     * day, 1 h, 1 min, 1 s and 1 ms, shown as "1 day + 01:01:01.1". The day part appears only when
     * non-zero, and the milliseconds are not zero-padded.
     */
    private final static String getElapsed(long lMilliseconds) {
        int nHours;
        int nDays;
        int nMinutes;
        int nSeconds;
        long lMiliSeconds;

        lMiliSeconds  = lMilliseconds % 1000;
        lMilliseconds = lMilliseconds / 1000;
        nDays         = (int)lMilliseconds / 86400;
        lMilliseconds = lMilliseconds % 86400;
        nHours        = (int)(lMilliseconds / 3600);
        lMilliseconds = lMilliseconds % 3600;
        nMinutes      = (int)(lMilliseconds / 60);
        nSeconds      = (int)(lMilliseconds % 60);

        StringBuffer strbRegex = new StringBuffer();
        if(nDays > 0) {
            strbRegex.append(nDays);
            if(nDays > 1)
                strbRegex.append(" days + ");
            else
                strbRegex.append(" day + ");
        }

        if(nHours < 10)
            strbRegex.append("0" + nHours);
        else
            strbRegex.append((new Integer(nHours)).toString());

        strbRegex.append(":");
        if(nMinutes < 10)
            strbRegex.append("0" + nMinutes);
        else
            strbRegex.append((new Integer(nMinutes)).toString());

        strbRegex.append(":");
        if(nSeconds < 10)
            strbRegex.append("0" + nSeconds);
        else
            strbRegex.append((new Integer(nSeconds)).toString());
        strbRegex.append("." + lMiliSeconds);

        return strbRegex.toString();
    }

    /**
     * Exercises the cursor API: it deletes every subfield of TST, then of TS1 to TS3, printing
     * each id and removed value ("a: ", "b: bbb", "c: ccc", "d: " for TST), and prints the doc,
     * whose fields are left as bare six-char headers. log4j settings are read from log4j.conf in
     * the working directory.
     */
    public static void main(String args[]) throws Exception {
        PropertyConfigurator.configure("log4j.conf");

        AlephDoc ali = new AlephDoc();
        ali.add("TST", ' ', ' ', "$$a$$bbbb$$cccc$$d");

        ali.add("TS1", ' ', ' ', "$$xxxx$$y$$zzzz");
        ali.add("TS2", ' ', ' ', "$$xxxx$$y$$zzzz");
        ali.add("TS3", ' ', ' ', "$$xxxx$$y$$zzzz");

        ali.resetFld();

        while(ali.nextFld("TST")) {
            while(ali.nextSfld()) {
                System.out.println(ali.getId() + ": " + ali.deleteSfld());
            }
        }

        System.out.println("doc:\n" + ali);

        ali.resetFld();

        while(ali.nextFld("TS[123]")) {
            while(ali.nextSfld()) {
                System.out.println(ali.getId() + ": " + ali.deleteSfld());
            }
        }

        System.out.println("doc:\n" + ali);
    }

    /**
     * hPatterns and the regex pair are not set here; the constructor sets them after this call.
     */
    private final void initFields() {
        strDocNum    = null;
        bLocked      = false;
        lRecordsRead = 0L;
        brIn         = null;
        bwOut        = null;
        strTitle     = null;
        strRawData   = null;
        nFld         = -1;
        nSfldStart   = -1;
        nSfldStop    = -1;
        sState       = null;
    }

    /**
     * Seeding the pair with "" and its compiled pattern keeps them matching from the start, so
     * matchesTag never reads a null pattern.
     */
    public AlephDoc() {
        initFields();
        hPatterns   = new Hashtable();
        strRegexMRU = "";
        pRegexMRU   = Pattern.compile(strRegexMRU);
    }

    /**
     * Runs the conversion chain on its own thread: MarcWrite copies the caller's stream into the
     * first scratch pipe, p_file_01, p_file_02, MarcTrans and p_file_10_ansel each read one pipe
     * and write the next, and MarcRead copies the last pipe into the piped stream read by
     * readRecord.
     */
    static class Marc extends Thread {

        public Category cat;
        String strLibrary;
        InputStream is;
        OutputStream os;
        final AlephDoc alephDoc;

        public void run() {
            try {
                // separate batch instance for each pfile
                JAlephBatch alibId = new JAlephBatch(strLibrary);
                JAlephBatch aliBFile02 = new JAlephBatch(strLibrary);
                JAlephBatch aliEbcdic = new JAlephBatch(strLibrary);

                // All five scratch pipes are created through alibId in its scratch directory, and
                // alibId also deletes them.
                String strScratchDir    = alibId.strScratchDir;
                String strConvOut       = alibId.createScratchPipe(strScratchDir);
                String strFix200Out     = alibId.createScratchPipe(strScratchDir);
                String strRawIn         = alibId.createScratchPipe(strScratchDir);
                String strEbcdic        = alibId.createScratchPipe(strScratchDir);
                String strFixTrailerOut = alibId.createScratchPipe(strScratchDir);

                // shared lock the pipeline threads notify on when done
                Object sync = new Object();

                // Wiring: strRawIn to strConvOut to strFix200Out to strFixTrailerOut to strEbcdic,
                // each name given as one stage's output and the next stage's input.
                MarcWrite task_write_raw = new MarcWrite(alephDoc, sync, is, strRawIn);
                task_write_raw.setName("MarcWrite");

                PFile01 task_bval2bfil_01 = new PFile01(sync, alibId,
                                                    strRawIn, strConvOut);
                task_bval2bfil_01.setName("p_file_01");

                PFile02 task_gfilter_01 = new PFile02(sync, aliBFile02,
                                                    strConvOut, strFix200Out);
                task_gfilter_01.setName("p_file_02");

                MarcTrans task_trans_trailer = new MarcTrans(alephDoc, sync, strFix200Out, strFixTrailerOut);
                task_trans_trailer.setName("MarcTrans");

                PFile10Ansel task_pfile10_ebcdic_ansel = new PFile10Ansel(sync, aliEbcdic,
                                                    strFixTrailerOut, strEbcdic);
                task_pfile10_ebcdic_ansel.setName("p_file_10_ansel");

                MarcRead task_read_ebcdic = new MarcRead(alephDoc, sync, strEbcdic, os);
                task_read_ebcdic.setName("MarcRead");

                // Starting every stage while holding sync means no stage can take the lock to
                // notify until wait() releases it, so no completion is missed between the checks
                // and the wait; all six fDone flags are checked again after each wake-up.
                synchronized(sync) {
                    task_write_raw.start();
                    task_bval2bfil_01.start();
                    task_gfilter_01.start();
                    task_trans_trailer.start();
                    task_pfile10_ebcdic_ansel.start();
                    task_read_ebcdic.start();

                    while (true) {
                        if (
                            task_write_raw.fDone && (
                            task_bval2bfil_01.fDone && (
                            task_gfilter_01.fDone && (
                            task_trans_trailer.fDone && (
                            task_pfile10_ebcdic_ansel.fDone && (
                            task_read_ebcdic.fDone )))))) break;
                        sync.wait();
                    }
                }

                // Reached only after all six stages report done.
                alibId.deleteScratchPipe(strConvOut);
                alibId.deleteScratchPipe(strFix200Out);
                alibId.deleteScratchPipe(strRawIn);
                alibId.deleteScratchPipe(strEbcdic);
                alibId.deleteScratchPipe(strFixTrailerOut);
            } catch (Exception ex) {
                cat.error("Marc.run():\n" + ErrorHandling.getStackTrace(ex));
                // ends the piped input, so that readRecord does not wait for a stage that never ran
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        private final void initFields() {
            cat = AlephDoc.cat;
        }

        public Marc(AlephDoc alephDoc, String strLibrary, InputStream is, OutputStream os) {
            super();
            this.alephDoc = alephDoc;
            initFields();
            this.strLibrary = strLibrary;
            this.is = is;
            this.os = os;
        }
    }

    /**
     * Last stage: copies the final scratch pipe into the PipedOutputStream in 1 KB chunks; closing
     * os ends the stream behind brIn, so readRecord then reads null and returns the last document.
     */
    static class MarcRead extends MPBatchThread {

        public Category cat;
        public String strInFile;
        public OutputStream os;
        final AlephDoc alephDoc;

        public void doWork() {
            // the scratch pipe is closed on every path, so its writer is never left blocked
            try (FileInputStream fisDataIn = new FileInputStream(strInFile)) {

                int n;
                byte data[] = new byte[1024];
                while((n = fisDataIn.read(data)) != -1)
                    os.write(data, 0, n);

                fisDataIn.close();
                os.close();
            } catch (Exception e) {
                // The failure is kept in the inherited exception field instead of leaving doWork.
                exception = e;
            }
        }

        private final void initFields() {
            cat = AlephDoc.cat;
        }

        public MarcRead(AlephDoc alephDoc, Object sync, String strInFile, OutputStream os) {
            super(sync);
            this.alephDoc = alephDoc;
            initFields();
            this.strInFile = strInFile;
            this.os = os;
        }
    }

    /**
     * Copies its input pipe to its output pipe one line at a time, handing each line, '\n'
     * included, to writeLine.
     */
    static class MarcTrans extends MPBatchThread {

        public Category cat;
        public String strInFile;
        public String strOutFile;
        final AlephDoc alephDoc;

        public void doWork() {
            // both scratch pipes are closed on every path, so no stage is left waiting on them
            try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(strInFile));
                 OutputStream os = new FileOutputStream(strOutFile)) {
                // Line buffer of 45000 bytes, doubled whenever a line fills it, so a line of any
                // length fits.
                byte b[] = new byte[45000];

                int i = 0;
                int ci;
                byte c;
                while((ci = is.read()) != -1) {
                    c = (byte)ci;
                    if(i == b.length) {
                        byte bGrown[] = new byte[b.length * 2];
                        System.arraycopy(b, 0, bGrown, 0, i);
                        b = bGrown;
                    }
                    b[i++] = c;
                    if(c == '\n') {
                        writeLine(os, b, i);
                        i = 0;
                    }
                }

                // for edge case where data isn't EOL terminated
                if(i > 0) {
                    writeLine(os, b, i);
                }

                is.close();
                os.close();

            } catch (Exception e) {
                exception = e;
            }
        }

        // an LDR line with a non-blank byte 40 gets it replaced by '^' and a TRA line holding its hex value
        public void writeLine(OutputStream os, byte b[], int i) throws IOException {
            // The test uses the readRecord line layout, tag at bytes 10-12 and data from byte 18,
            // so byte 40 is data offset 22; i > 40 keeps it inside the current line. Example: with
            // 'a' there, the line is written with '^' and followed by "000012345 TRA   L x61",
            // which readRecord reads as tag TRA, blank indicators, 'L' and data "x61".
            if((b[10] == 'L') && (b[11] == 'D') && (b[12] == 'R') && (i > 40) && ((char)b[40] != ' '))  {
                // Masking with 0xff turns a negative byte into 0-255, so a high byte gives two
                // lowercase hex digits, such as "e9", and one below 0x10 is padded to two, such as
                // "09".
                String strTrailer = Integer.toHexString((int)b[40] & 0xff);

                if(strTrailer.length() == 1)
                    strTrailer = "0" + strTrailer;

                b[40] = (byte)'^';
                os.write(b, 0, i);
                os.write(((new String(b, 0, 9, "UTF8")) + " TRA   L x" + strTrailer + '\n').getBytes());
            }
            else {
                os.write(b, 0, i);
            }
        }

        private final void initFields() {
            cat = AlephDoc.cat;
        }

        public MarcTrans(AlephDoc alephDoc, Object sync, String strInFile, String strOutFile) {
            super(sync);
            this.alephDoc = alephDoc;
            initFields();
            this.strInFile = strInFile;
            this.strOutFile = strOutFile;
        }
    }

    /**
     * First stage: copies the stream given to setInputStreamMarc into the first scratch pipe in 1
     * KB chunks and closes that input stream when done.
     */
    static class MarcWrite extends MPBatchThread {

        public Category cat;
        public String strOutFile;
        public InputStream is;
        final AlephDoc alephDoc;

        public void doWork() {
            // the scratch pipe is closed on every path, so p_file_01 sees the end of its input
            try (FileOutputStream fos = new FileOutputStream(strOutFile)) {

                int n;
                byte data[] = new byte[1024];
                while((n = is.read(data)) != -1)
                    fos.write(data, 0, n);

                is.close();
                fos.close();
            } catch (Exception e) {
                exception = e;
            }
        }

        private final void initFields() {
            cat = AlephDoc.cat;
        }

        public MarcWrite(AlephDoc alephDoc, Object sync, InputStream is, String strOutFile) {
            super(sync);
            this.alephDoc = alephDoc;
            initFields();
            this.is = is;
            this.strOutFile = strOutFile;
        }
    }

}
