package edu.umd.lims.aleph;

import com.bpeters.marc.ControlField;
import com.bpeters.marc.DataField;
import com.bpeters.marc.Leader;
import com.bpeters.marc.Record;
import com.bpeters.marc.Subfield;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ListIterator;

/**
 * A MARC record filled from Aleph sequential lines. One record is a run of consecutive lines
 * sharing the same 9-character key.
 */
public class AlephDoc2 extends Record {

  /** buffer size for reading streams */
  private static final int BUFFERSIZE = 8192;

  /** document number */
  public String strDocNum = null;

  /** number of records read from input stream */
  public long lRecordsRead = 0;

  /** input reader */
  private BufferedReader brIn = null;

  /** output writer */
  private BufferedWriter bwOut = null;

  /** document title */
  private String strTitle = null;

  /**
   * Close input stream
   * @throws IOException if input stream was never successfully set
   */
  public void closeInputStream() throws IOException {

    // Gives a clear IOException instead of a NullPointerException when no stream was set.
    if (brIn == null) {
      throw new IOException("setInputStream() has not been succesfully called.");
    }
    brIn.close();
  }

  /**
   * Close output stream
   * @throws IOException if output stream was never successfully set
   */
  public void closeOutputStream() throws IOException {

    if (bwOut == null) {
      throw new IOException("setOutputStream() has not been succesfully called.");
    }
    bwOut.close();
  }

  /**
   * Get document title
   * @return document title
   */
  public String getTitle() {

    // Cached until the next readRecord resets it to null.
    if (strTitle != null) {
      return strTitle;
    }
    // Subfields of all 245 fields are joined with spaces, and the fields themselves with " -- ".
    // For example, one 245 with subfields "A" and "B" gives "A B".
    StringBuffer sbTitle = new StringBuffer();
    ListIterator listDataFields = getDataFieldList().listIterator();
    while (listDataFields.hasNext()) {
      DataField df = (DataField)listDataFields.next();
      if (df.getTag().equals("245")) {
        if (sbTitle.length() > 0) {
          sbTitle.append(" -- ");
        }
        ListIterator listSubfields = df.getSubfieldList().listIterator();
        while (listSubfields.hasNext()) {
          Subfield sf = (Subfield)listSubfields.next();
          if (sbTitle.length() > 0) {
            sbTitle.append(" ");
          }
          sbTitle.append(sf.getData());
        }
      }
    }
    strTitle = sbTitle.toString();
    return strTitle;
  }

  /**
   * Set the in-stream
   * @param in input stream of Seq-tab records to read
   * @throws UnsupportedEncodingException error handling stream
   */
  public void setInputStream(InputStream in) throws UnsupportedEncodingException {
    // Input is always decoded as UTF-8, whatever encoding is chosen for output.
    brIn = new BufferedReader(new InputStreamReader(in, "UTF8"), BUFFERSIZE);
  }

  /**
   * Set the out-stream (UTF8)
   * @param out output stream to write Seq-tab records
   * @throws UnsupportedEncodingException error handling stream
   */
  public void setOutputStream(OutputStream out) throws UnsupportedEncodingException {
    setOutputStream(out, "UTF8");
  }

  /**
   * Set the out-stream
   * @param out output stream to write Seq-tab records
   * @param strEncoding output encoding
   * @throws UnsupportedEncodingException error handling stream
   */
  public void setOutputStream(OutputStream out, String strEncoding) throws UnsupportedEncodingException {
    bwOut = new BufferedWriter(new OutputStreamWriter(out, strEncoding));
  }


  /**
   * Populate local variables from input stream
   * @throws IOException error reading stream
   * @return true until end-of-file
   */
  public boolean readRecord() throws IOException {

    // error check
    if (brIn == null) {
      throw new IOException("setInputStream() has not been succesfully called.");
    }

    // initialize Record object
    setLeader(new Leader());
    // Every record gets the same fixed leader; LDR lines in the input are ignored.
    getLeader().setRecordLength(0);
    getLeader().setRecordStatus('x');
    getLeader().setTypeOfRecord('n');
    getLeader().setImplDefined1(new char[] {' ', ' '});
    getLeader().setCharCodingScheme('y');
    getLeader().setIndicatorCount('1');
    getLeader().setSubfieldCodeLength('1');
    getLeader().setBaseAddressOfData(0);
    getLeader().setImplDefined2(new char[] {' ', ' ', ' '});
    getLeader().setEntryMap(new char[] {' ', ' ', ' ', ' '});
    // Fields of the previous record are dropped before the next one is read.
    setControlFieldList(null);
    setDataFieldList(null);

    // reset local variables (except for the input/output streams)
    strTitle = null;

    // record, line, key, and line key to read
    String strRecord = null, strLine;
    // Each pass marks the reader before reading a line, so a line that starts the next record can
    // be pushed back with reset(). A line longer than 65536 characters would make that reset
    // fail; a field holds fewer than 10000 bytes.
    while (true) {

      // read line and save current file pointer in the input stream
      brIn.mark(65536);
      strLine = brIn.readLine();

      // EOF?
      if (strLine == null) {
        // At end-of-file a pending record is still returned; only the following call returns
        // false.
        if (strRecord == null) {

          // EOF
          return false;
        } else {
          strDocNum = strRecord;
          lRecordsRead++;
          return true;
        }
      }

      // key changed?
      String strKey = strLine.substring(0, 9);
      // The first line's key names the record. A later line with a different key ends it and is
      // left unread for the next call.
      if (strRecord == null) {
        strRecord = strKey;
      } else {
        if (!strRecord.equals(strKey)) {

          // reset input stream to the start of this line
          brIn.reset();

          // done reading record?
          strDocNum = strRecord;
          lRecordsRead++;
          return true;
        }
      }

      // is this leader information?
      String strTag = strLine.substring(10, 13);
      // Columns 10-12 hold the tag, 13 and 14 the indicators, and data starts at column 18. Lines
      // shorter than 13 characters throw StringIndexOutOfBoundsException.
      if (strTag.equals("LDR")) {

      // leader line is skipped; the leader is set above

      // control field?
      } else if (strTag.equals("001") || strTag.equals("002") || strTag.equals("003") || strTag.equals("004") || strTag.equals("005") || strTag.equals("006") || strTag.equals("007") || strTag.equals("008") || strTag.equals("009")) {
        // Control fields 001-009 keep everything from column 18 on as raw data.
        ControlField cf = new ControlField(strTag, strLine.substring(18));
        add(cf);
      } else {

        // data field - process subfields
        DataField df = new DataField(strTag, strLine.charAt(13), strLine.charAt(14));

        // loop over valid subfields
        int nSubfieldStart = strLine.indexOf("$$", 18);
        // Subfields are "$$", then a one-character code, then data up to the next "$$". For
        // example, "$$aTitle$$bSub" yields a=Title and b=Sub. Text between column 18 and the first
        // "$$" is dropped.
        int nSubfieldEnd = strLine.indexOf("$$", nSubfieldStart + 2);
        while (nSubfieldStart != -1) {
          Subfield subfield = new Subfield();
          subfield.setIdentifier(strLine.charAt(nSubfieldStart + 2));
          if (nSubfieldEnd == -1) {
            subfield.setData(strLine.substring(nSubfieldStart + 3));
          } else {
            subfield.setData(strLine.substring(nSubfieldStart + 3, nSubfieldEnd));
          }
          df.add(subfield);
          // Searching from start+2 skips the current delimiter. The loop ends once no further "$$"
          // is found.
          nSubfieldStart = strLine.indexOf("$$", nSubfieldStart + 2);
          nSubfieldEnd = strLine.indexOf("$$", nSubfieldStart + 2);
        }

        // add data field to record
        add(df);
      }
    }
  }

  /**
   * Flush the output stream
   * @throws IOException error writing stream
   */
  public void writeRecord() throws IOException {

    // error check
    if (bwOut == null) {
      throw new IOException("setOutputStream() has not been succesfully called.");
    }
    bwOut.flush();
  }

  /**
   * Flush the output stream
   * @param doc_new document with fields to output in the listed sequence
   * @throws IOException error writing stream
   */
  public void writeRecord(AlephDoc2 doc_new) throws IOException {

    // error check
    if (bwOut == null) {
      throw new IOException("setOutputStream() has not been succesfully called.");
    }
    bwOut.flush();
  }

  /**
   * Return sequential text record
   * @return sequential text record
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Document number: " + strDocNum + "\n");
    sb.append(getLeader().getSerializedForm() + "\n");
    java.util.ListIterator cf = getControlFieldList().listIterator();
    while (cf.hasNext()) {
      ControlField list = (ControlField)(cf.next());
      sb.append(list.getTag() + ": " + list.getSerializedForm() + "\n");
    }
    java.util.ListIterator df = getDataFieldList().listIterator();
    while (df.hasNext()) {
      DataField list = (DataField)(df.next());
      sb.append(list.getTag() + ": " + list.getIndicator1() + list.getIndicator2());
      java.util.ListIterator sf = list.getSubfieldList().listIterator();
      while (sf.hasNext()) {
        Subfield sflist = (Subfield)(sf.next());
        // Subfields are printed with a single "$" and no separator, unlike the "$$" input form.
        sb.append("$" + sflist.getIdentifier() + new String(sflist.getData()));
      }
      sb.append("\n");
    }
    return sb.toString();
  }

  public static void main(String[] args) throws Exception {
    AlephDoc2 doc = new AlephDoc2();
    // Reads test.seq from the working directory and prints each record and its title to stderr.
    doc.setInputStream(new FileInputStream("test.seq"));
    doc.setOutputStream(new FileOutputStream("testx.seq"));
    while (doc.readRecord()) {
      System.err.println("Title: " + doc.getTitle());
      System.err.println(doc.toString());
      System.err.println();
      doc.writeRecord();
    }
    doc.closeInputStream();
    doc.closeOutputStream();
  }
}
