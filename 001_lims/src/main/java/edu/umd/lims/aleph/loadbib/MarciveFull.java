/*
 * Matches each incoming record against existing records by 035 $a numbers that begin with "tmp" or
 * "ocm". It then decides whether to overlay, builds holdings and items, and adds an XPT field
 * afterwards. Static fields carry state between calls: match sets the match flags and bNew,
 * overlay reads the flags and sets bOverlay and bExistingHolItem, and post reads all of them. The
 * calls must therefore run in that order for each record. Reports are remembered per 950 $x stamp,
 * so records overlaid as part of a split set replay the reports first emitted for that stamp.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephApplicationException;
import edu.umd.lims.aleph.AlephConnectionException;
import edu.umd.lims.aleph.AlephDoc;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

public class MarciveFull extends Ongoing {
	public static Category cat =
		Category.getInstance(MarciveFull.class.getName());
	public static Category cath =
		Category.getInstance(MarciveFull.class.getName() + ".holding");

	/**
	 * Set by match when a tmp or ocm number found at least one existing record; overlay checks
	 * them, tmp first, to choose its report.
	 */
	public static boolean bMatchTmp = false;
	public static boolean bMatchOcm = false;
	public static boolean bSplit;

	/**
	 * Describe the current record for post: match sets bNew when nothing matched, and overlay sets
	 * bOverlay on a tmp or ocm overlay.
	 */
	public static boolean bNew = false;
	public static boolean bOverlay = false;
	/**
	 * Maps a 950 $x stamp to a table of report name to arguments; report creates it on first use
	 * and it lives as long as the class.
	 */
	public static Hashtable hStamps = null;

	/**
	 * True when the existing record already has holdings or items, or when the search for them
	 * failed.
	 */
	public static boolean bExistingHolItem = false;

	public MarciveFull() {
	}

	/**
	 * Runs the inherited edits, then copies each 049 field of the existing record that the
	 * incoming record lacks, compared by raw field data.
	 */
	public void editDoc(Control c, AlephDoc ad, AlephDoc adex, Hashtable ht) {
		super.editDoc(c, ad, adex, ht);
		if (adex != null) {
			adex.pushState();
			while (adex.nextFld("049"))
				if (!ad.fldExists(adex.strRawData))
					ad.add(adex.strRawData);
			adex.popState();
		}
	}

	/**
	 * Searches the campus base of the load library by system number; returns true when the first
	 * result element, the hit count, is above zero.
	 */
	public static boolean hasHolItem(Control c, AlephDoc ad)
		throws AlephConnectionException, AlephApplicationException {
		String strBase =
			getCampusBase(c.nCampus, c.aLoadTo.getLibrary());
		String ccl = "SYS=" + ad.strDocNum;
		cat.debug(
			"hasHolItem(): searching for Hols/Items; base="
				+ strBase
				+ ", ccl="
				+ ccl);
		long [] lResults = c.aLoadTo.doFind(ccl, 1L, strBase);
		cat.debug("hasHolItem(): hits=" + lResults[0]);

		return (lResults[0] > 0 ? true : false);
	}

	/**
	 * Builds default holdings and items only for records being added or overlaid, and only when
	 * some 074 field contains "(online)" in any letter case.
	 */
	public void holding(Control c, AlephDoc ad, Hashtable ht) {
		if (c.bNew || c.bOverlay) {
			boolean bOnline = false;
			ad.pushState();
			while (ad.nextFld("074")) {
				if (ad
					.strRawData
					.toLowerCase()
					.indexOf("(online)")
					> -1) {
					bOnline = true;
				}
			}
			ad.popState();
			if (!bOnline) {
				cath.debug(
					"holding(): record does not contain 074 w/ (online); not doing Hols and Items");
				return;
			}
			cath.debug("holding(): record has 074 w/ (online); doing Hols and Items");
			createDefHolItem(c, ad, ht, getAdm(c, ad, ht));

		} else {
			cath.debug("holding(): record rejected; not doing Hols and Items");
		}
	}

	/**
	 * Collects the existing documents found by tmp numbers, then by ocm numbers; a document found
	 * by both appears only once in the result.
	 */
	public Vector match(Control c, AlephDoc ad, Hashtable ht)
		throws MatchException {

		HashSet tmp = new HashSet();
		HashSet ocm = new HashSet();
		HashSet both = new HashSet();
		// Reset here so that flags from the previous record do not carry over.
		bMatchTmp = false;
		bMatchOcm = false;
		boolean bTmpExists = false;
		boolean bOcmExists = false;

		// tmp match
		cat.debug("match(): trying tmp numbers");
		ad.pushState();
		while (ad.nextFld("035")) {
			// Only a 035 with blank indicators whose first subfield is $a is used.
			if (ad.getInd1() == ' '
				&& ad.getInd2() == ' '
				&& ad.nextSfld()
				&& ad.getId() == 'a') {
				String strNum = ad.getSfld().trim();
				if (strNum.startsWith("tmp")) {
					bTmpExists = true;
					cat.debug(
						"match(): Incoming record: " + strNum);
					String ccl = "035=" + strNum.trim();
					cat.debug(
						"match(): Searching for matches: " + ccl);
					matchSearch(c, ad, ht, ccl, tmp);
					// tmp keeps growing across fields, so adding it after each search leaves both
					// holding the union of all results.
					both.addAll(tmp);
				}
			}
		}
		ad.popState();
		if (tmp.size() > 0)
			bMatchTmp = true;

		// ocm match
		cat.debug("match(): trying ocm numbers");
		ad.pushState();
		while (ad.nextFld("035")) {
			if (ad.getInd1() == ' '
				&& ad.getInd2() == ' '
				&& ad.nextSfld()
				&& ad.getId() == 'a') {
				String strNum = ad.getSfld().trim();
				if (strNum.startsWith("ocm")) {
					bOcmExists = true;
					cat.debug(
						"match(): Incoming record: " + strNum);
					String ccl = "035=" + strNum.trim();
					cat.debug(
						"match(): Searching for matches: " + ccl);
					matchSearch(c, ad, ht, ccl, ocm);
					both.addAll(ocm);
				}
			}
		}
		ad.popState();
		if (ocm.size() > 0)
			bMatchOcm = true;

		// Example: tmp finds {A} and ocm finds {A, B}. both then holds {A, B}, size 2, so the
		// multimatch report lists each set.
		if (both.size() == 0) {
			report(c, ad, "marcive-new", new String[] {
			});
			bNew = true;
			bOverlay = false;
		} else if (both.size() > 1) {
			c.rpt.report(
				"marcive-multimatch",
				"tmp matches: "
					+ makeDocList(tmp, c.conf.strLoadtoLibrary)
					+ " ocm matches: "
					+ makeDocList(ocm, c.conf.strLoadtoLibrary));
		}

		Vector ret = new Vector(both);

		// A missing ocm number is reported even when a tmp number exists. The exception is thrown
		// only when both are missing, after the searches and reports above have already run.
		if (!bOcmExists) {
			c.rpt.report("missingoclcnum");
			if (!bTmpExists) {
				c.rpt.report("marcive-missingcontrolnum");
				throw new MatchException(
					"No control number (tmp or ocm) found in incoming record");
			}
		}
		if (cat.isDebugEnabled()) {
			cat.debug("match(): Matching docs: " + ret);
		}

		return ret;
	}

	/**
	 * A split record whose 950 $x stamp matches the existing record is always overlaid and replays
	 * its saved reports; otherwise a tmp match takes precedence over an ocm match.
	 */
	public void overlay(Control c, AlephDoc ad, AlephDoc adex, Hashtable ht)
		throws OverlayException {

		bSplit = MarciveSls.match950Stamp(c, ad, adex);
		if (bSplit) {
			cat.debug(
				"overlay(): Reconstructing split record: always overlay");
			// A null report name replays the reports saved under this record's stamp.
			report(c, ad, null, null);
		} else {
			if (bMatchTmp) {
				cat.debug("overlay(): Match was on tmp number: always overlay");
				report(c, ad, "marcive-overlay-tmp", new String[] {
				});
				report(
					c,
					ad,
					"marcive-overlaid",
					new String[] { "<pre>", adex.toString(60), "</pre>" });
				bNew = false;
				bOverlay = true;
			} else if (bMatchOcm) {
				cat.debug("overlay(): Match was on ocm number: always overlay");
				report(c, ad, "marcive-overlay-ocm", new String[] {
				});
				report(
					c,
					ad,
					"marcive-overlaid",
					new String[] { "<pre>", adex.toString(60), "</pre>" });
				bNew = false;
				bOverlay = true;
			} else {
				throw new OverlayException("Unknown overlay status");
			}
		}

		try {
			// Searched on the existing record, because its system number is the one that holdings
			// would point to.
			bExistingHolItem = hasHolItem(c, adex);
		} catch (Exception e) {
			cat.debug("overlay(): Error trying to search for existing Hol/Item\n"+e.getMessage());
			// When the search fails, holdings or items are assumed to exist, so post does not
			// withhold XPT for this reason.
			bExistingHolItem = true;
		}
		cat.debug(
			"overlay(): existing Hol/Item? = " + bExistingHolItem);

	}

	/**
	 * Adds an XPT field unless an overlaid record has no holdings or items, old or newly loaded,
	 * or a new record loaded none. Returns true only when the field was actually added.
	 */
	public boolean post(Control c, AlephDoc ad, Hashtable ht) {
		boolean bAddXPT = false;

		boolean bLoadedHolItem =
			 c.stats.nRecHolsWritten > 0 || c.stats.nRecItemsWritten > 0;

		if (cat.isDebugEnabled()) {
			cat.debug(
				"post(): determining if XPT is to be added\n"
					+ "  c.bNew="
					+ c.bNew
					+ ", c.bOverlay="
					+ c.bOverlay
					+ "\n"
					+ "  bNew="
					+ bNew
					+ ", bOverlay="
					+ bOverlay
					+ "\n"
					+ "  bExistingHolItem="
					+ bExistingHolItem
					+ ", bLoadedHolItem="
					+ bLoadedHolItem);
		}
		// Example: for an overlay where the existing record had no holdings and this load wrote
		// none, bAddXPT stays false and noXPTadded is reported.
		if (bOverlay && !bExistingHolItem && !bLoadedHolItem) {
			cat.debug("post(): XPT exceptional condition: bOverlay && !bExistingHolItem  && !bLoadedHolItem");

		} else if (bNew && !bLoadedHolItem) {
			cat.debug("post(): XPT exceptional condition: bNew && !bLoadedHolItem");

		} else {
			bAddXPT = true;
		}
		cat.debug("post(): add XPT?=" + bAddXPT);

		if (bAddXPT) {
			// do the work
			String xpt = "$$aY$$b" + Control.getCampusOCLC(c.nCampus);
			if (!ad.fldExists("XPT", ' ', ' ', xpt)) {
				ad.add("XPT", ' ', ' ', xpt);
				cat.debug("post(): added XPT: " + xpt);
			} else {
				// An identical XPT already present is not added again; the method then returns
				// false without the noXPTadded report.
				bAddXPT = false;
				cat.debug("post(): XPT already in record: " + xpt);
			}
		} else {
			c.rpt.report("noXPTadded");
		}

		// reports
		if (bNew) {
			if (c.stats.nRecHolsWritten == 0)
				c.rpt.report("marcive-newnohol");
			if (c.stats.nRecItemsWritten == 0)
				c.rpt.report("marcive-newnoitem");
		}
		return bAddXPT;

	}

	/**
	 * Emits a report and stores its parameters (the report name and
	 * arguments to the report), keyed by the record's 950 $$x stamp.
	 * This handles the scenario when overlaying a split record set: the
	 * first value saved for each report name is retrieved later for the
	 * split records by passing in <code>null</code> for reportName.
	 *
	 * @param c <code>Control</code> object
	 * @param ad incoming record
	 * @param reportName Name of the report to emit
	 * @param args list of strings to give to the <code>report</code> method.
	 */
	public void report(
		Control c,
		AlephDoc ad,
		String reportName,
		String [] args) {
		// The stamp is the first 950 $x of the record, or the empty string when there is none, so
		// all unstamped records share one entry.
		if (hStamps == null)
			hStamps = new Hashtable();
		String strStamp = "";
		ad.pushState();
		if (ad.nextFld("950") && ad.nextSfld("x"))
			strStamp = ad.getSfld();
		ad.popState();
		cat.debug("report(): stamp=" + strStamp);

		// Replay emits every saved report for the stamp in Hashtable key order, not in the order
		// first emitted; with no saved entry, nothing is emitted.
		if (reportName == null) {
			cat.debug(
				"report(): reusing old values");
			Hashtable ht = (Hashtable) hStamps.get(strStamp);
			if (ht != null) {
				Iterator it = ht.keySet().iterator();
				while (it.hasNext()) {
					String strRep = (String) it.next();
					String [] strArgs = (String []) ht.get(strRep);
					c.rpt.report(strRep, strArgs);
				}
				return;
			}
		} else {
			Hashtable ht = null;
			if (!hStamps.containsKey(strStamp)) {
				ht = new Hashtable();
				hStamps.put(strStamp, ht);
			} else {
				ht = (Hashtable) hStamps.get(strStamp);
			}
			// Only the first arguments for each report name are kept per stamp; later calls still
			// emit their own arguments.
			if (!ht.containsKey(reportName)) {
				cat.debug(
					"report(): saving original value");
				ht.put(reportName, args);
			}
			c.rpt.report(reportName, args);
		}
	}

}
