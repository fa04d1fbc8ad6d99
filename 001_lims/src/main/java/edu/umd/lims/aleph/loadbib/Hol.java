/*
 * Holds one holdings 852 field split into the location subfields b, c, h, i and j, plus subfield
 * 8, the two indicators, and every other subfield gathered into one string. A Hol is built in one
 * of three ways: from the current field of a parsed Aleph record, from an item's sub-library,
 * collection and call number, or as a copy of another Hol. getLoc rebuilds the location as
 * subfield text, and isSameLoc compares two holdings by their normalized location subfields.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.aleph.Item;

import java.util.StringTokenizer;

class Hol {

    String strDocNum;

    char chInd1;
    char chInd2;
    String strSfld8;
    String strSfldb;
    String strSfldc;
    String strSfldh;
    String strSfldi;
    String strSfldj;
    
    String strRest;    // the entire trailing part of the field

    String str852;  // the raw 852 field


    /**
     * Joins the non-empty location subfields in the fixed order b, c, h, i, j, each prefixed by
     * its $$ code. For example, b "MCK", c "STACK" and an empty h give "$$bMCK$$cSTACK", and a
     * holding with all five empty gives an empty string.
     */
    public String getLoc() {
        StringBuffer sb = new StringBuffer();
        if (!strSfldb.equals("")) {
            sb.append("$$b" + strSfldb);
        }
        if (!strSfldc.equals("")) {
            sb.append("$$c" + strSfldc);
        }
        if (!strSfldh.equals("")) {
            sb.append("$$h" + strSfldh);
        }
        if (!strSfldi.equals("")) {
            sb.append("$$i" + strSfldi);
        }
        if (!strSfldj.equals("")) {
            sb.append("$$j" + strSfldj);
        }
        return sb.toString();
    }


    /**
     * Matches only on subfields b, c, h, i and j after normalize, so spacing differences in call
     * numbers are ignored. Subfield 8, the indicators and strRest never affect the result.
     */
    public boolean isSameLoc(Hol objHolx) {
        if (!normalize(strSfldb).equals(normalize(objHolx.strSfldb))) {
            return false;
        }
        if (!normalize(strSfldc).equals(normalize(objHolx.strSfldc))) {
            return false;
        }
        if (!normalize(strSfldh).equals(normalize(objHolx.strSfldh))) {
            return false;
        }
        if (!normalize(strSfldi).equals(normalize(objHolx.strSfldi))) {
            return false;
        }
        if (!normalize(strSfldj).equals(normalize(objHolx.strSfldj))) {
            return false;
        }
        return true;
    }

    
    // Collapses runs of spaces into one and puts a space before each period
    // that doesn't already follow one.
    public static String normalize(String str) {
        StringBuffer sb = new StringBuffer();
        boolean fLast = false;
        // fLast marks that the previous character was a space, so "QA76  .5" keeps one space and
        // "QA76.5" becomes "QA76 .5". The final trim drops a single leading or trailing space left
        // by the loop.
        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if (ch == ' ') {
                if (fLast == false) {
                    sb.append(' ');
                }
                fLast = true;
            }
            else {
                if (ch == '.' && fLast == false) {
                    sb.append(' ');
                }
                sb.append(ch);
                fLast = false;
            }
        }
        return sb.toString().trim();
    }


    public String toString() {
        return strDocNum + ": " + str852;
    }


    /**
     * Sets every string to empty except str852, which stays null unless the record constructor or
     * the copy constructor sets it. So toString on a Hol built from an item, or by the no-argument
     * constructor, ends in "null".
     */
    private final void initFields() {
        strDocNum = "";
        chInd1 = ' ';
        chInd2 = ' ';
        strSfld8 = "";
        strSfldb = "";
        strSfldc = "";
        strSfldh = "";
        strSfldi = "";
        strSfldj = "";
        strRest = "";
        str852 = null;
    }


    public Hol() {
        initFields();
    }

    
    public Hol(AlephDoc objDoc) {
        initFields();

        strDocNum = objDoc.strDocNum;

        str852 = objDoc.getFld();
        chInd1 = objDoc.getInd1();
        chInd2 = objDoc.getInd2();

        // A repeated subfield 8, b, c, h, i or j keeps only the last value seen. Any other
        // subfield is appended to strRest with its $$ code, in record order.
        while (objDoc.nextSfld()) {
            String strData = objDoc.getSfld().trim();     // should be no trailing spaces

            switch (objDoc.getId()) {
            case '8':
                strSfld8 = strData;
                break;
            case 'b':
                strSfldb = strData;
                break;
            case 'c':
                strSfldc = strData;
                break;
            case 'h':
                strSfldh = strData;
                break;
            case 'i':
                strSfldi = strData;
                break;
            case 'j':
                strSfldj = strData;
                break;
            default:
                strRest += "$$" + objDoc.getId() + strData;
                break;
            }
        }
    }


    /**
     * Creates a copy of the given holding.
    */
    public Hol(Hol objHolx) {
        initFields();

        // Strings are immutable, so sharing references with the source leaves the two holdings
        // independent.
        strDocNum = objHolx.strDocNum;
        chInd1 = objHolx.chInd1;
        chInd2 = objHolx.chInd2;
        strSfld8 = objHolx.strSfld8;
        strSfldb = objHolx.strSfldb;
        strSfldc = objHolx.strSfldc;
        strSfldh = objHolx.strSfldh;
        strSfldi = objHolx.strSfldi;
        strSfldj = objHolx.strSfldj;
        strRest = objHolx.strRest;
        str852 = objHolx.str852;
    }


    /**
     * Takes b and c directly from the item; strDocNum stays empty and str852 stays null.
     */
    public Hol(Item objItem) {
        initFields();

        strSfldb = objItem.sub_library;
        strSfldc = objItem.collection;

        // StringTokenizer treats each '$' as a delimiter and skips empty tokens, so "$$hQA76$$i.5"
        // yields "hQA76" and "i.5". The first character selects the subfield, and a token starting
        // with any other letter is dropped.
        StringTokenizer st = new StringTokenizer(objItem.call_no, "$$");
        while (st.hasMoreTokens()) {
            String str = st.nextToken();
            switch (str.charAt(0)) {
            case 'h':
                strSfldh = str.substring(1).trim();
                break;
            case 'i':
                strSfldi = str.substring(1).trim();
                break;
            case 'j':
                strSfldj = str.substring(1).trim();
                break;
            }
        }
    }

}
