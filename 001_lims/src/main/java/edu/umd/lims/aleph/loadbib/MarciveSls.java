/*
 * Handles records matched only by 035 $a numbers that begin with "tmp". It sets a leader position,
 * carries 049 fields over from the existing record, and allows an overlay only when the 950 $x
 * stamp agrees with the existing record. match stores the tmp numbers in the static strTmp so that
 * overlay can name them when it refuses. MarciveFull also calls match950Stamp to detect split
 * records.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

public class MarciveSls extends Ongoing {
    public static Category cat = Category.getInstance(MarciveSls.class.getName()), 
        cath = Category.getInstance(MarciveSls.class.getName() + ".holding");
    /**
     * Tmp numbers of the last matched record, each preceded by a space, e.g. " tmp1 tmp2"; match
     * resets it for every record.
     */
    public static String strTmp = "";

    public MarciveSls() {
        super();
    }

    public void editDoc(Control c, AlephDoc ad, AlephDoc adex, Hashtable ht) {
        // set leader position 17 to '3'
        ad.pushState();
        if (ad.nextFld("LDR")) {
            StringBuffer sb = new StringBuffer(ad.getFld());
            // A leader of 17 characters or fewer is left unchanged.
            if (sb.length() > 17) {
                sb.setCharAt(17, '3');
                ad.setFld(sb.toString());
            }
        }

        ad.popState();

        if (adex != null) { 
            // copy 049 fields from the existing record
            adex.pushState();
            while (adex.nextFld("049"))
                if (!ad.fldExists(adex.strRawData))
                    ad.add(adex.strRawData);
            adex.popState();
        }
    }

    /**
     * No exception is thrown when there is no tmp number; an empty list is returned and
     * missingoclcnum is reported.
     */
    public Vector match(Control c, AlephDoc ad, Hashtable ht) throws MatchException {
        HashSet tmp = new HashSet();
        boolean bTmpExists = false;

        // tmp match
        strTmp = "";
        ad.pushState();
        while (ad.nextFld("035")) {
            if (ad.getInd1() == ' ' && ad.getInd2() == ' ' && ad.nextSfld() && ad.getId() == 'a') {
                String strNum = ad.getSfld().trim();
                if (strNum.startsWith("tmp")) {
                    strTmp += " " + strNum;
                    bTmpExists = true;
                    cat.debug("match(): Incoming record: " + strNum);
                    String ccl = "035=" + strNum.trim();
                    cat.debug("match(): Searching for matches: " + ccl);
                    matchSearch(c, ad, ht, ccl, tmp); // results in tmp
                }
            }
        }
        ad.popState();

        if (tmp.size() == 0) {
            c.rpt.report("marcive-new");
        }

        Vector ret = new Vector();
        Iterator it = tmp.iterator();
        while (it.hasNext()) ret.add(it.next());

        if (!bTmpExists) {
            c.rpt.report("missingoclcnum");
        }
        if (cat.isDebugEnabled()) {
            cat.debug("match(): Matching docs: " + ret);
        }

        return ret;
    }

    public void overlay(Control c, AlephDoc ad, AlephDoc adex, Hashtable ht)
            throws OverlayException {
        // Any existing match without the same stamp is refused, and the message names the incoming
        // tmp numbers.
        if (!MarciveSls.match950Stamp(c, ad, adex))
            throw new OverlayException("Existing record with same tmp number:"+strTmp);
        c.rpt.report("marcive-overlay-tmp");
    }

    /**
     * Compares the first 950 $x of the incoming record with every 950 $x of the existing one; a
     * missing or empty incoming stamp never matches.
     */
    public static boolean match950Stamp(Control c, AlephDoc ad, AlephDoc adex) {
        String strStamp = null;

        ad.pushState();
        if (ad.nextFld("950") && ad.nextSfld("x"))
            strStamp = ad.getSfld();
        ad.popState();

        if (strStamp == null) {
            cat.error("overlay(): incoming record is missing 950 $$x");
            return false;
        }

        cat.debug("overlay(): incoming stamp: " + strStamp);

        adex.pushState();
        try {
            while (adex.nextFld("950")) {
                if (adex.nextSfld("x")) {
                    String strTmp = adex.getSfld();
                    if (!strStamp.equals("") && strStamp.equals(strTmp)) {
                        cat.debug("overlay(): Found matching 950 $$x");
                        return true;
                    }
                }
            }
        } finally {
            // The finally block restores the cursor even when the loop returns early on a match.
            adex.popState();
        }

        cat.debug("overlay(): No 950 $$x match found");
        return false;
    }

    public void holding(Control c, AlephDoc ad, Hashtable ht) {
        // There is no 074 check here, so every added or overlaid record gets default holdings and
        // items.
        if (c.bNew || c.bOverlay) {
            cath.debug("holding(): doing Hols and Items");
            createDefHolItem(c, ad, ht, getAdm(c, ad, ht));

        } else {
            cath.debug("holding(): record rejected; not doing Hols and Items");
        }
    }
}
