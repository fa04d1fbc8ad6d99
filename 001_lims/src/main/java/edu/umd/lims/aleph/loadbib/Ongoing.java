/*
 * Carries out the per-record steps of a bibliographic load into Aleph: campus assignment from the
 * 049 field, OCLC-number matching, overlay scoring, record edits, and creation or merging of
 * holdings (HOL) records and items from the 852, 853-855, 863-868 and 876-878 fields. A shared
 * Control carries connections, configuration, report and statistics; each method reads or updates
 * it. assignCampus sets control.nCampus, and init reads that value to set control.bDefHols and
 * bDefItems, which in turn steer default holdings and items. holding drives the holdings work: it
 * fetches the ADM once, collects enumeration buckets, matches each 852 against existing HOLs,
 * creates or merges HOLs, then creates and links items. Static tables built from the first
 * parameters are shared by every instance.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephApplicationException;
import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.aleph.BriefList;
import edu.umd.lims.aleph.Item;
import edu.umd.lims.aleph.JAlephApi;
import edu.umd.lims.util.ErrorHandling;

import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

public
class Ongoing
    implements AssignCampus, Holding, Match, Overlay, EditDoc, Record, Post, Auxiliary {
  /**
   * Root logging category for record-level messages; cath and cati are its ".holding" and ".item"
   * children, so log4j lets holdings and item tracing be switched on separately.
   */
  public static Category cat =
    Category.getInstance(Ongoing.class.getName());

  public static Category cath =
    Category.getInstance(Ongoing.class.getName() + ".holding");

  public static Category cati =
    Category.getInstance(Ongoing.class.getName() + ".item");

  /**
   * Inside Ongoing the name Hol means this inner class, not its package-level superclass, so every
   * holding built, copied and compared in this class has getLoc and isSameLoc.
   */
  class Hol extends edu.umd.lims.aleph.loadbib.Hol {
    Hol() {
    }

    Hol(Item item) {
      super(item);
    }

    /**
     * Builds a holding from the 852 field the document is positioned on.
     *
     * @param doc AlephDoc
     */
    Hol(AlephDoc doc) {
      // The source record number is kept so that a Hol read from an existing HOL tells matchHol
      // which record to merge into.
      strDocNum = doc.strDocNum;
      str852 = doc.getFld();
      chInd1 = doc.getInd1();
      chInd2 = doc.getInd2();
      doc.resetSfld();
      // $$8, b, c, h, i and j go to their own fields, and a repeated one keeps its last value;
      // every other subfield is appended to strRest as "$$" plus code plus value, in order, so
      // createHol can write it back after the location.
      while (doc.nextSfld()) {
        switch (doc.getId()) {
          case '8':
            strSfld8 = doc.getSfld();
            break;
          case 'b':
            strSfldb = doc.getSfld();
            break;
          case 'c':
            strSfldc = doc.getSfld();
            break;
          case 'h':
            strSfldh = doc.getSfld();
            break;
          case 'i':
            strSfldi = doc.getSfld();
            break;
          case 'j':
            strSfldj = doc.getSfld();
            break;
          default:
            strRest += "$$" + doc.getId() + doc.getSfld();
        }
      }
    }

    /**
     * Used by holding to record a newly created HOL among the existing ones; the caller then
     * overwrites strDocNum with the new record number.
     */
    Hol(Hol hol) {
      strDocNum = hol.strDocNum;
      str852 = hol.str852;
      strSfld8 = hol.strSfld8;
      strSfldb = hol.strSfldb;
      strSfldc = hol.strSfldc;
      strSfldh = hol.strSfldh;
      strSfldi = hol.strSfldi;
      strSfldj = hol.strSfldj;
      strRest = hol.strRest;
      chInd1 = hol.chInd1;
      chInd2 = hol.chInd2;
    }

    /**
     * Location of the holding as 852 subfields.
     *
     * @return String
     */
    public String getLoc() {
      StringBuffer sb = new StringBuffer();
      // $$b and $$c are always written, even when empty, while h, i and j appear only when
      // non-empty. Example: b=MAIN, c=STACK, h=QA76 and empty i and j give
      // "$$bMAIN$$cSTACK$$hQA76". The same string is the location compared by isSameLoc and the
      // body of the 852 that createHol writes.
      sb.append("$$b" + strSfldb + "$$c" + strSfldc);
      if (strSfldh != null && !strSfldh.equals("")) {
        sb.append("$$h" + strSfldh);
      }
      if (strSfldi != null && !strSfldi.equals("")) {
        sb.append("$$i" + strSfldi);
      }
      if (strSfldj != null && !strSfldj.equals("")) {
        sb.append("$$j" + strSfldj);
      }
      return sb.toString();
    }

    boolean isSameLoc(Hol hol) {
      // Holdings match only when their getLoc strings are equal character for character, so case,
      // spacing or an extra $$j makes a different location; indicators, $$8 and strRest are not
      // compared.
      return getLoc().equals(hol.getLoc());
    }

    public String toString() {
      return strDocNum + " " + getLoc();
    }
  }

  /**
   * Per-campus flags, indexed by campus code, saying whether default holdings (bDefHols) or
   * default items (bDefItems) may be created. They are static and filled once by init from the
   * first record's parameters, then shared by every instance.
   */
  public static boolean[] bDefHols = null;
  public static boolean[] bDefItems = null;

  /**
   * Static map from 049 code to campus name. assignCampusParams builds it from the first non-empty
   * parameter table and reuses it for every later record, even if later parameters differ.
   */
  public static Hashtable hCampus = null;

  /**
   * assignCampus
   *
   * @param control Control
   * @param doc AlephDoc
   * @param params Hashtable
   */
  public void assignCampus(Control control, AlephDoc doc, Hashtable params) {
    // INST_UN is the value kept when no 049 $$a code matches. Callers compare against it to skip
    // campus-specific steps.
    control.nCampus = Control.INST_UN;

    String strCode;
    int nOpenSq, nCloseSq;

    // Paired with popState in the finally block, so the pop runs on every return path, including
    // the early returns below.
    doc.pushState();
    try {
      // A non-empty parameter table replaces the built-in code list below entirely.
      if (params.size() > 0) {
        control.nCampus = assignCampusParams(control, doc, params);
        return;
      }

      // Records without an 049 field, or with an 049 lacking $$a, keep INST_UN.
      if (!doc.nextFld("049")) {
        return;
      }
      if (doc.nextSfld("a")) {
        strCode = doc.getSfld();

        // Strip off bracketed codes [...]

        while (true) {
          // Removes the text from the first '[' through the first ']' and repeats until no pair
          // remains; for example " [x]UMA1[y]" becomes " UMA1".
          if ( (nOpenSq = strCode.indexOf('[')) != -1 &&
              (nCloseSq = strCode.indexOf(']')) != -1) {
            strCode = strCode.substring(0, nOpenSq) +
                strCode.substring(nCloseSq + 1);
          }
          else {
            break;
          }
        }

        // Trim leading blanks
        while (strCode.length() > 0 && strCode.charAt(0) == ' ') {
          strCode = strCode.substring(1);
        }

        // UMP1 and UMP2 are tested before the UMP prefix below; if this test came after it they
        // would be assigned INST_CP. Only the first matching prefix applies, and an unknown code
        // leaves INST_UN.
        if (strCode.equals("UMP1") || strCode.equals("UMP2")) {
          control.nCampus = Control.INST_CE;
        }
        else if (strCode.startsWith("UMA") || strCode.startsWith("UMB") ||
                 strCode.startsWith("UMC") || strCode.startsWith("UMP") ||
                 strCode.startsWith("UMU")) {
          control.nCampus = Control.INST_CP;
        }
        else if (strCode.startsWith("TSC")) {
          control.nCampus = Control.INST_TU;
        }
        else if (strCode.startsWith("SSC") || strCode.startsWith("RDL")) {
          control.nCampus = Control.INST_SU;
        }
        else if (strCode.startsWith("BCM")) {
          control.nCampus = Control.INST_BS;
        }
        else if (strCode.startsWith("MDP")) {
          control.nCampus = Control.INST_CS;
        }
        else if (strCode.startsWith("MFS")) {
          control.nCampus = Control.INST_FS;
        }
        else if (strCode.startsWith("BAL")) {
          control.nCampus = Control.INST_UB;
        }
        else if (strCode.startsWith("MDL")) {
          control.nCampus = Control.INST_BL;
        }
        else if (strCode.startsWith("UME")) {
          control.nCampus = Control.INST_ES;
        }
        else if (strCode.startsWith("LUM")) {
          control.nCampus = Control.INST_ML;
        }
        else if (strCode.startsWith("UC8")) {
          control.nCampus = Control.INST_UC;
        }
        else if (strCode.startsWith("MUB")) {
          control.nCampus = Control.INST_BC;
        }
        else if (strCode.startsWith("MDU")) {
          control.nCampus = Control.INST_HS;
        }
        else if (strCode.startsWith("MDS")) {
          control.nCampus = Control.INST_SM;
        }
      }
    }
    finally {
      doc.popState();
      // Logged in finally, so the chosen campus appears in debug output whichever branch returned.
      cat.debug("assignCampus(): " + Control.getCampus(control.nCampus));
    }
  }

  /**
   *
   * @param control Control
   * @param doc AlephDoc
   * @param params Hashtable
   * @return int
   */
  public int assignCampusParams(Control control, AlephDoc doc, Hashtable params) {
    try {
      int nOpenSq, nCloseSq;

      // Built only on the first call. Each parameter key is a campus name and its value a
      // comma-separated code list, so {"CP": "UMA, UMB"} maps both "UMA" and "UMB" to "CP"; a code
      // listed under two keys keeps whichever key the iteration reaches last.
      if (hCampus == null) {
        hCampus = new Hashtable();
        String strList;
        StringTokenizer st;
        String strCode;
        for (String strFunc : (Set<String>) params.keySet()) {
          strList = (String) params.get(strFunc);
          st = new StringTokenizer(strList, ",");
          while (st.hasMoreTokens()) {
            strCode = st.nextToken().trim();
            hCampus.put(strCode, strFunc);
          }
        }
      }

      doc.pushState();
      if (!doc.nextFld("049")) {
        return Control.INST_UN;
      }
      if (!doc.nextSfld("a")) {
        return Control.INST_UN;
      }

      String strCode = doc.getSfld();
      // Strip off bracketed codes [...]

      while (true) {
        if ( (nOpenSq = strCode.indexOf('[')) != -1 &&
            (nCloseSq = strCode.indexOf(']')) != -1) {
          strCode = strCode.substring(0, nOpenSq) +
              strCode.substring(nCloseSq + 1);
        }
        else {
          break;
        }
      }

      // trim removes blanks at both ends, unlike the leading-only trim in assignCampus.
      strCode = strCode.trim();
      // An exact match is tried first, then the first three characters. With the map above, "UMA1"
      // misses exactly, but its prefix "UMA" yields getCampusCode("CP"). A code shorter than three
      // characters can only match exactly.
      if (hCampus.containsKey(strCode)) {
        return Control.getCampusCode( (String) hCampus.get(strCode));
      }

      if (strCode.length() < 3) {
        return Control.INST_UN;
      }

      String strCode3 = strCode.substring(0, 3);
      if (!hCampus.containsKey(strCode3)) {
        return Control.INST_UN;
      }

      return Control.getCampusCode( (String) hCampus.get(strCode3));
    }
    finally {
      doc.popState();
    }
  }

  /**
   * auxiliary
   *
   * @param control Control
   * @param doc AlephDoc
   * @param params Hashtable
   */
  public void auxiliary(Control control, AlephDoc doc, Hashtable params) {
    // No extra step is taken for this load; the method only logs.
    cat.debug("No auxiliary processing.");
  }

  /**
   * createDefHolItem
   *
   * @param control Control
   * @param doc AlephDoc
   * @param params Hashtable
   * @param nAdm long
   */
  public void createDefHolItem(Control control, AlephDoc doc, Hashtable params,
                               long nAdm) {
    // holding calls this only for new records without an 852. With both holdings and items
    // switched off, there is nothing to create.
    if (!control.conf.fHols && !control.conf.fItems) {
      // Nothing will be done
      return;
    }

    cath.debug("Creating default HOL/Item");
    String strDocNum = null;

    // The default holding gets $$8 "1". Textual holdings and 853 fields without $$8, which
    // getTextualHoldings and merge853 treat as "1", therefore attach to it.
    Hol hol = new Hol();
    hol.strSfld8 = "1";
    hol.strSfldb = control.strDefSublib;
    hol.strSfldc = control.strDefCollection;
    if (control.strDefCnumh != null) {
      hol.strSfldh = control.strDefCnumh;
    }
    if (control.strDefCnumi != null) {
      hol.strSfldi = control.strDefCnumi;
    }
    if (control.strDefCnumj != null) {
      hol.strSfldj = control.strDefCnumj;
    }
    // A blank default call-number type leaves the first indicator at the Hol default.
    if (control.chDefCnumType != ' ') {
      hol.chInd1 = control.chDefCnumType;
    }

    // Validate Hol attributes

    StringBuffer sbMsg = new StringBuffer();
    boolean[] abFlags;

    // Passing true makes a missing or invalid $$b/$$c a rejection rather than a substitution,
    // because these values already are the defaults.
    abFlags = validate852(control, hol, sbMsg, true);

    if (sbMsg.length() > 0) {
      control.rpt.report("x852message", sbMsg.toString());
    }

    if (!abFlags[0]) {
      cath.debug("Cancelling processing of 852");
      control.rpt.report("holnotcreated", hol.getLoc());
      control.stats.nHolsRejected++;
      return;
    }

    // HOL creation needs both the global holdings switch and this campus's default-holdings flag
    // from init. If it is skipped, strDocNum stays null and createItem creates the item without
    // linking it.
    if (control.conf.fHols) {
      if (control.bDefHols) {
        strDocNum = createHol(control, doc, hol, true);
      }
    }

    if (control.conf.fItems) {
      if (control.bDefItems) {
        // The default item takes status, material and process status from control defaults and has
        // no barcode or buckets, so no description is built. Passing true pre-fills the retry
        // counters, so an Aleph error on these defaults ends the attempt instead of retrying.
        HolItem item = new HolItem();
        item.strItemStatus = control.strDefItemStatus;
        item.strMaterialType = control.strDefMaterial;
        item.strIPS = control.strDefIPS;
        createItem(control, doc, hol, strDocNum, nAdm, item,
                   null, true);
      }
    }
  }

  /**
   * createHol
   *
   * @param control Control
   * @param doc AlephDoc
   * @param hol Hol
   * @return String
   */
  public String createHol(Control control, AlephDoc doc, Hol hol) {
    // Non-default form, so nDefHolsWritten and the defholcreated report are left untouched.
    return createHol(control, doc, hol, false);
  }

  /**
   * createHol
   *
   * @param control Control
   * @param doc AlephDoc
   * @param hol Hol
   * @param bDefault boolean
   * @return String
   */
  public String createHol(Control control, AlephDoc doc, Hol hol,
                          boolean bDefault) {
    String strDocNum = null;

    try {
      // Creates an empty HOL in the holdings library, attached to the bib number. The counters
      // below count it as written at this point, before the record is filled and updated, so a
      // later failure in this method leaves them incremented and still returns this number.
      strDocNum =
          control.aLoadToHol.doCreateHol(control.aLoadTo.getLibrary(),
                                         doc.strDocNum);
      cath.debug("New holding record: " + strDocNum);
      control.stats.nHolsWritten++;

      if (bDefault) {
        control.stats.nDefHolsWritten++;
      }
      control.stats.nRecHolsWritten++;

      AlephDoc docNewHol = control.aLoadToHol.doGetDoc(strDocNum);

      // Remove default 852 from HOL recs
      docNewHol.pushState();
      // Every 852 already present in the new record is deleted, so the one built from hol is the
      // only 852.
      while (docNewHol.nextFld("852")) {
        docNewHol.deleteFld();
      }
      // The new 852 is built as tag, both indicators, the letter L, the getLoc location and any
      // other subfields kept in strRest; getTextualHoldings and merge853 build their fields in the
      // same layout.
      docNewHol.popState();

      // Append 852 to HOL rec
      docNewHol.add("852" + hol.chInd1 + hol.chInd2 + 'L' + hol.getLoc() +
                    hol.strRest);

      // Append Textual Holdings (866/7/8) to HOL rec
      String strTH = getTextualHoldings(control, doc, hol);
      // null means no 866-868 field carried this holding's $$8.
      if (strTH != null) {
        docNewHol.add(strTH);
      }

      // Add captured 853|854|855 field to HOL
      merge853(control, doc, docNewHol, hol);

      // Append OWN ####HOL to HOL rec
      if (control.nCampus != Control.INST_UN) {
        // The OWN value is the campus code plus "HOL", e.g. "$$aCPHOL" for campus CP; a record
        // with no campus gets no OWN field.
        docNewHol.add("OWN",
                      ' ', ' ',
                      ("$$a" + Control.getCampus(control.nCampus) + "HOL"));
      }
      // Update HOL rec in Aleph
      AlephDoc docWrittenHol =
          Loader.updateRecord(control, control.aLoadToHol, docNewHol,
                              control.conf.strLoadtoCatLevel, false);
      cath.debug("New Hol created:\n" + docWrittenHol);

      // The report line has the form library:number followed by the location.
      String strMsg = control.aLoadToHol.getLibrary() + ':' + 
                      docWrittenHol.strDocNum + ' ' + hol.getLoc();

      control.rpt.report("holcreated", strMsg);
      if (bDefault) {
        control.rpt.report("defholcreated", strMsg);
      }
    }
    catch (Exception e) {
      // Any exception, from creation through update, is reported as holnotcreated and counted as
      // rejected. strDocNum is still returned if the empty record had already been created, so the
      // caller may link items to it.
      control.rpt.report("holnotcreated", hol.getLoc());
      control.stats.nHolsRejected++;
      cath.error("Unable to create new holdings: " + e.getMessage());
    }
    return strDocNum;
  }

  /**
   * createItem
   *
   * @param control Control
   * @param doc AlephDoc
   * @param hol Hol
   * @param strDocNum String
   * @param nAdm long
   */
  public void createItem(Control control, AlephDoc doc,
                         Hol hol,
                         String strDocNum, long nAdm,
                         HolItem holItem, Vector vBuckets) {
    // Non-default form: an Aleph error on sublibrary, collection, material or status gets one
    // retry with the matching control default.
    createItem(control, doc, hol, strDocNum, nAdm, holItem, vBuckets, false);
  }

  /**
   * Builds an Item from the holding's location and the HolItem attributes, creates it on ADM
   * record nAdm, then links it to HOL strDocNum. Failures are reported and counted, never thrown.
   */
  public void createItem(Control control, AlephDoc doc,
                         Hol hol,
                         String strDocNum,
                         long nAdm,
                         HolItem holItem,
                         Vector vBuckets,
                         boolean bDefaultHol) {
    Item item = new Item();

    String strItem = "";

    item.doc_number = nAdm;
    item.barcode = holItem.strBarcode;
    item.sub_library = hol.strSfldb;
    item.collection = hol.strSfldc;
    item.material = holItem.strMaterialType;
    item.item_status = holItem.strItemStatus;
    item.item_process_status = holItem.strIPS;
    item.copy_id = holItem.strCopyId;
    item.note_internal = holItem.strNonPublicNote;
    item.note_opac = holItem.strPublicNote;
    // $$h and then $$i are appended to the existing call_no as subfields. The call-number type
    // comes from the 852 first indicator only when $$h is present. Both checks expect non-null
    // strings.
    if (!hol.strSfldh.equals("")) {
      String strCallNo = item.call_no;
      item.call_no = strCallNo + "$$h" + hol.strSfldh;
      item.call_no_type = String.valueOf(hol.chInd1);
    }
    if (!hol.strSfldi.equals("")) {
      String strCallNo = item.call_no;
      item.call_no = strCallNo + "$$i" + hol.strSfldi;
    }

    // vBuckets is the [labels, values] pair that getBuckets stored under this item's full $$8.
    // Slots 0-10 map in order to subfields a, b, c, d, g, h, i, j, k, l and o, and a slot is used
    // only when both its label and its value are present.
    if (vBuckets != null) {
      String[] labels = (String[]) vBuckets.elementAt(0);
      String[] values = (String[]) vBuckets.elementAt(1);
      String strDesc = "";
      for (int i = 0; i < 11; i++) {
        if (labels[i] == null || values[i] == null) {
          continue;
        }

        switch (i) {
          case 0:
            item.enumeration_a = values[i];
            break;
          case 1:
            item.enumeration_b = values[i];
            break;
          case 2:
            item.enumeration_c = values[i];
            break;
          case 3:
            item.enumeration_d = values[i];
            break;
          case 4:
            item.enumeration_g = values[i];
            break;
          case 5:
            item.enumeration_h = values[i];
            break;
          case 6:
            item.chronological_i = values[i];
            break;
          case 7:
            item.chronological_j = values[i];
            break;
          case 8:
            item.chronological_k = values[i];
            break;
          case 9:
            item.chronological_l = values[i];
            break;
          case 10:
            item.supp_index_o = values[i];
            break;
        }
        // Parts are joined with single spaces. A label starting with "(" wraps the value in
        // parentheses instead of prefixing it; labels "v." and "(month)" with values "12" and
        // "Jan" give "v.12 (Jan)".
        if (!strDesc.equals("")) {
          strDesc += ' ';
        }
        if (labels[i].startsWith("(")) {
          strDesc += '(' + values[i] + ')';
        }
        else {
          strDesc += labels[i] + values[i];
        }
      }
      item.description = strDesc;
    }

    strItem = getItemString(item);

    // getAdm returns 0 when it cannot settle on exactly one ADM, and then no item can be created;
    // the text built above serves only the report line.
    if (nAdm == 0) {
      cati.debug("Unable to create new item: " +
                strItem + "\nNo ADM to attach to");
      control.rpt.report("itemnotcreated", "No ADM to attach to: " + strItem);
      control.stats.nItemsRejected++;
      return;
    }

    try {
      // One counter per recoverable error type. A default holding starts every counter at 1, so
      // its first error of any type raises the counter to 2 and ends the attempt. Otherwise the
      // first error of a type substitutes the control default and retries; a second error of the
      // same type, or a missing default, ends the attempt.
      final int SUBLIB = 0, COLL = 1, MAT = 2, STAT = 3;
      int[] retry = new int[4];
      if (bDefaultHol) {
        Arrays.fill(retry, 1);
      }
      else {
        Arrays.fill(retry, 0);
      }

      while (true) {
        try {
          // doItem returns the created item, whose item_sequence is needed for the link below.
          item = control.aLoadToAdm.doItem(JAlephApi.ITEM_NEW, item);
          strItem = getItemString(item);
          cati.debug("Item created: " + strItem);
          control.rpt.report("itemcreated", strItem);
          control.stats.nItemsWritten++;
          if (bDefaultHol) {
            control.rpt.report("defitemcreated", strItem);
            control.stats.nDefItemsWritten++;
          }
          control.stats.nRecItemsWritten++;
          break;
        }
        catch (AlephApplicationException e) {
          String strErr = e.getMessage();
          cati.debug(
              "Unable to create new item: " + strItem + '\n' +
              strErr);
          // Every failed attempt is reported and counted as rejected, even one a retry later
          // fixes, so one item can add a rejection and then a write.
          control.rpt.report("itemnotcreated", strErr + ": " + strItem);
          control.stats.nItemsRejected++;

          int errType;

          // The error type is chosen from the start of Aleph's message text.
          if (strErr.startsWith("Sub-library does not exist")) {
            errType = SUBLIB;
          }
          else if (strErr.startsWith("Invalid Collection")) {
            errType = COLL;
          }
          else if (strErr.startsWith("Material Type does not exist")) {
            errType = MAT;
          }
          else if (strErr.startsWith("Invalid Item Status")) {
            errType = STAT;
          }
          else {
            return; // Unrecoverable Aleph error
          }

          // Example for a non-default holding: "Invalid Collection" raises retry[COLL] from 0 to
          // 1, the collection becomes strDefCollection, and the loop tries again. A second
          // "Invalid Collection" raises it to 2 and the method returns. Without a default
          // collection, the else branch raises it straight to 2.
          retry[errType]++;
          if (retry[errType] == 1) {
            if (errType == SUBLIB && control.strDefSublib != null) {
              item.sub_library = control.strDefSublib;
            }
            else if (errType == COLL && control.strDefCollection != null) {
              item.collection = control.strDefCollection;
            }
            else if (errType == MAT && control.strDefMaterial != null) {
              item.material = control.strDefMaterial;
            }
            else if (errType == STAT && control.strDefItemStatus != null) {
              item.item_status = control.strDefItemStatus;
            }
            else {
              retry[errType]++;
            }
          }
          if (retry[errType] > 1) {
            return; // No default left to try, give up
          }

          strItem = getItemString(item);
        }
      }
    }
    catch (Exception ex) {
      // Any exception other than an Aleph application error ends item creation with a report and a
      // rejection count.
      cati.debug(
          "Unable to create new item: " + strItem + '\n' +
          ex.getMessage());
      control.rpt.report("itemnotcreated", ex.getMessage() + ": " + strItem);
      control.stats.nItemsRejected++;
      return;
    }

    // An item whose holding has no HOL number, because holdings are off or none was created, stays
    // unlinked without a report.
    if (strDocNum == null || strDocNum.equals("")) {
      return;
    }

    boolean bLinked = false;
    // Up to ten link attempts, sleeping 2, 4, ... 20 seconds after each failure, the last one
    // included. An item that cannot be linked can delay the load by up to 110 seconds before
    // itemnotlinked is reported.
    for (int i = 1; i < 11 && !bLinked; ++i) {
      try {
        control.aLoadToAdm.doLinkItemToHol(nAdm, item.item_sequence,
                                           AlephDoc.getLongDocNum(strDocNum));
        cati.debug("Item linked to Hol");
        bLinked = true;
      }
      catch (Exception e) {
        cati.debug("Item not linked to Hol: " + e.getMessage());
      }
      if (!bLinked) {
        try {
          int nTime = 2 * i;
          cati.debug("Sleeping " + nTime + " seconds");
          Thread.sleep(nTime * 1000);
        }
        catch (Exception e) {
        }
      }
    } // for each retry
    if (!bLinked) {
      cati.error("Item not linked to Hol");
      control.rpt.report("itemnotlinked", strItem);
    }
  }

  /**
   * createItems
   *
   * @param control Control
   * @param doc AlephDoc
   * @param hol Hol
   * @param strDocNum String
   * @param nAdm long
   * @param bDefaultHol boolean
   */
  public void createItems(Control control, AlephDoc doc,
                          Hol hol,
                          String strDocNum, long nAdm,
                          boolean bDefaultHol, Hashtable htBuckets) {

    // Get all items from 876-878 for the incoming 852

    doc.pushState();
    // Each 876-878 field is one candidate item. Its $$8 is read only when it is the first
    // subfield. The full value, e.g. "1.2", is kept in strNum for the bucket lookup, and the part
    // before the dot, "1", is compared with the holding's $$8.
    while (doc.nextFld("876|877|878")) {
      String strId8 = "";
      String strNum = "";
      if (doc.nextSfld()) {
        if (doc.getId() == '8') {
          strId8 = doc.getSfld();
          strNum = strId8;
          int nDot = strId8.indexOf('.');
          if (nDot > -1) {
            strId8 = strId8.substring(0, nDot);
          }
        }
      }

      // For a bib with a single 852, a missing item $$8 counts as "1", matching the "1" that
      // holding gives a single 852 without $$8.
      if (bDefaultHol && strId8.equals("")) {
        strId8 = "1";
      }

      if (strId8.equals(hol.strSfld8)) {

        HolItem holItem = new HolItem();
        holItem.strBarcode = null;
        holItem.strItemStatus = null;
        holItem.strMaterialType = null;

        // The cursor is reset because the $$8 check above already consumed the first subfield.
        doc.resetSfld();
        // $$j gives status, $$9 material type and $$t copy id. A $$x starting "MT:" sets the
        // material type from the rest ("MT: BOOK" gives "BOOK"). Other $$x and all $$z build the
        // non-public and public notes, space-separated. A later $$9 or MT: overrides an earlier
        // one.
        while (doc.nextSfld()) {
          char chId = doc.getId();
          switch (chId) {
            case 'j':
              holItem.strItemStatus = doc.getSfld();
              break;
            case 'p':
              holItem.strBarcode = doc.getSfld(); // HMM, not necessarily the barcode!
              break;
            case '9':
              holItem.strMaterialType = doc.getSfld();
              break;
            case 'x':
              String strValue = doc.getSfld();
              if (strValue.startsWith("MT:")) {
                holItem.strMaterialType = strValue.substring(3).trim();
              }
              else {
                if (!holItem.strNonPublicNote.equals("")) {
                  holItem.strNonPublicNote += ' ';
                }
                holItem.strNonPublicNote += doc.getSfld();
              }
              break;
            case 'z':
              if (!holItem.strPublicNote.equals("")) {
                holItem.strPublicNote += ' ';
              }
              holItem.strPublicNote += doc.getSfld();
              break;
            case 't':
              holItem.strCopyId = doc.getSfld();
          }
        } // while subfields remain

        // Validate Item attributes

        boolean bCreateItem = true;

        // All three checks run, so each missing attribute is reported. A barcode is required only
        // when fRequireBarcode is set; item status and material type are always required.
        if (control.conf.fRequireBarcode) {
          if (holItem.strBarcode == null) {
            cati.debug("Item missing barcode: " + doc.getFldDisp());
            control.rpt.report("itemnotcreated", "Missing barcode: " +
                               doc.getFldDisp());
            bCreateItem = false;
          }
        }

        if (holItem.strItemStatus == null) {
          cati.debug("Item missing item status: " + doc.getFldDisp());
          control.rpt.report("itemnotcreated", "Missing item status: " +
                             doc.getFldDisp());
          bCreateItem = false;
        }

        if (holItem.strMaterialType == null) {
          cati.debug("Item missing material type: " + doc.getFldDisp());
          control.rpt.report("itemnotcreated", "Missing material type: " +
                             doc.getFldDisp());
          bCreateItem = false;
        }

        if (bCreateItem) {
          Vector vBuckets = null;
          // Buckets are keyed by the item's full $$8, so "1.2" finds the values from the 863-865
          // field whose $$8 is "1.2". No entry means no description.
          if (htBuckets.containsKey(strNum)) {
            vBuckets = (Vector) htBuckets.get(strNum);
          }
          // The seven-argument form is used, so these items get default substitution on Aleph
          // errors even when their holding is a default one.
          createItem(control, doc, hol, strDocNum, nAdm, holItem, vBuckets);
        }
      } // if $$8 of item rec matches hol
    } // while more items exist for the given 852
    doc.popState();
  }

  /**
   * editDoc
   *
   * @param control Control
   * @param doc AlephDoc
   * @param docOld AlephDoc
   * @param params Hashtable
   */
  public void editDoc(Control control, AlephDoc doc, AlephDoc docOld,
                      Hashtable params) {

    // editDoc880 runs first and re-tags each 880 with its linked field's tag, so a vernacular 650
    // with second indicator 2 is then stripped like any other MeSH heading.
    editDoc880(control, doc, params);

    // Strip MESH fields from incoming rec for certain campi
    if (control.nCampus != Control.INST_HS &&
        control.nCampus != Control.INST_UN) {
      doc.pushState();
      while (doc.nextFld()) {
        String strTag = doc.getTag();
        if ( (strTag.equals("600") || strTag.equals("610") ||
              strTag.equals("611") || strTag.equals("630") ||
              strTag.equals("650") || strTag.equals("651")) &&
            doc.getInd2() == '2') {
          doc.deleteFld();
        }
        else if (strTag.equals("655")) {
          String strData = doc.strRawData.toLowerCase();
          if (strData.indexOf("$$2mesh") != -1) {
            doc.deleteFld();
          }
        }
      }
      doc.popState();
    }

    // With no existing record there is nothing to carry over.
    if (docOld == null) {
      return;
    }

    // Carry local and MESH fields of the original rec over to the incoming record

    docOld.pushState();
    while (docOld.nextFld()) {
      String strTag = docOld.getTag();
      // && binds tighter than ||, so the second-indicator test applies only to the six subject
      // tags. CAT, XPT, 035 with first indicator 9, 950, 956 and the MeSH fields are copied from
      // the existing record, each only if an identical field is absent, so MeSH fields stripped
      // above come back from the existing record.
      if (strTag.equals("CAT") || strTag.equals("XPT") ||
          (strTag.equals("035") && docOld.getInd1() == '9') ||
          strTag.equals("950") || strTag.equals("956") ||
          (strTag.equals("600") || strTag.equals("610") ||
           strTag.equals("611") || strTag.equals("630") ||
           strTag.equals("650") || strTag.equals("651")) &&
          docOld.getInd2() == '2' ||
          (strTag.equals("655") &&
           docOld.strRawData.toLowerCase().indexOf("$$2mesh") != -1)) {

        String strData = docOld.strRawData;
        if (!doc.fldExists(strData)) {
          doc.add(strData);
        }
      }
    }
    docOld.popState();
  }

  /**
   * editDoc880
   */
  public void editDoc880(Control control, AlephDoc doc, Hashtable params) {
    // First pass: each 880 whose $$6 has at least six characters is removed and stored under
    // characters 4-5 of $$6, e.g. "245-01" gives "01". A later 880 with the same key replaces the
    // earlier one in the table. 880s with a shorter $$6, or none, stay where they are.
    Hashtable ht880 = new Hashtable();
    String strData, strId6;
    doc.pushState();
    while (doc.nextFld("880")) {
      if (doc.nextSfld("6")) {
        strId6 = doc.getSfld();
        if (strId6.length() >= 6) {
          ht880.put(strId6.substring(4, 6), doc.strRawData);
          doc.deleteFld();
        }
      }
    }
    doc.popState();

    String strIndex;

    // Second pass: each stored 880 is inserted right after the first field whose $$6 has the same
    // key. It is re-tagged with that field's tag, keeping the 880 raw data after its first three
    // characters. With no such field, the 880 is appended unchanged. Hashtable order decides which
    // 880 is placed first.
    for (Enumeration enumer = ht880.keys(); enumer.hasMoreElements(); ) {
      strIndex = (String) enumer.nextElement();
      strData = (String) ht880.get(strIndex);

      boolean bFound = false;

      doc.pushState();
      while (doc.nextFld()) {
        if (!doc.nextSfld("6")) {
          continue;
        }
        strId6 = doc.getSfld();
        if (strId6.length() >= 6 && strIndex.equals(strId6.substring(4, 6))) {
          doc.add(doc.getIndex() + 1, doc.getTag() + strData.substring(3));
          bFound = true;
          break;
        }
      }
      doc.popState();
      if (!bFound) {
        doc.add(strData);
      }
    }
  }

  /**
   * expandChronologies
   *
   * @param arr String[]
   */
  public void expandChronologies(String[] arr) {
    // Only slots 6-9, chronology subfields i, j, k and l, are expanded; null slots stay null. The
    // tokenizer also returns the '-' separators, so "01-03" becomes "Jan-Mar" and "21" becomes
    // "Spring". Each piece is trimmed, and a piece not listed is kept as it is.
    for (int i = 6; i < 10; ++i) {
      if (arr[i] != null) {
        StringTokenizer st = new StringTokenizer(arr[i], "-", true);
        arr[i] = "";
        while (st.hasMoreTokens()) {
          String strPiece = st.nextToken().trim();

          if (strPiece.equals("01")) {
            strPiece = "Jan";
          }
          else if (strPiece.equals("02")) {
            strPiece = "Feb";
          }
          else if (strPiece.equals("03")) {
            strPiece = "Mar";
          }
          else if (strPiece.equals("04")) {
            strPiece = "Apr";
          }
          else if (strPiece.equals("05")) {
            strPiece = "May";
          }
          else if (strPiece.equals("06")) {
            strPiece = "Jun";
          }
          else if (strPiece.equals("07")) {
            strPiece = "Jul";
          }
          else if (strPiece.equals("08")) {
            strPiece = "Aug";
          }
          else if (strPiece.equals("09")) {
            strPiece = "Sep";
          }
          else if (strPiece.equals("10")) {
            strPiece = "Oct";
          }
          else if (strPiece.equals("11")) {
            strPiece = "Nov";
          }
          else if (strPiece.equals("12")) {
            strPiece = "Dec";
          }

          else if (strPiece.equals("21")) {
            strPiece = "Spring";
          }
          else if (strPiece.equals("22")) {
            strPiece = "Summer";
          }
          else if (strPiece.equals("23")) {
            strPiece = "Autumn";
          }
          else if (strPiece.equals("24")) {
            strPiece = "Winter";
          }

          arr[i] += strPiece;
        }
      }
    }
  }

  /**
   * getAdm
   *
   * @param control Control
   * @param doc AlephDoc
   * @param params Hashtable
   * @return long
   */
  public long getAdm(Control control, AlephDoc doc, Hashtable params) {
    long iADM = 0, adm[];

    try {
      // GET_ADM lists the ADM numbers of the bib. Only an answer with exactly one number is used;
      // otherwise iADM stays 0, which is returned and makes createItem refuse items.
      adm = control.aLoadToAdm.doGetHolAdm(JAlephApi.GET_ADM, control.aLoadTo.getLibrary(),
                                           doc.getDocNum());
      if (adm.length == 1) {
        iADM = adm[0];
      }

      String strDocNum = AlephDoc.getStringDocNum(iADM);
      cath.debug("ADM document number: " + control.aLoadToAdm.getLibrary() + ':' + strDocNum);

      try {
        AlephDoc docAdm = control.aLoadToAdm.doGetDoc(strDocNum);
        cath.debug("ADM record:\n" + docAdm);

        boolean bVerified = false;
        // The ADM counts as verified when its last CAT field's $$b equals the configured cataloger
        // level; otherwise it is rewritten through updateRecord with that level. A failure here is
        // logged, and the ADM number is still returned.
        if (docAdm.lastFld("CAT") && docAdm.nextSfld("b") &&
            docAdm.getSfld().equals(control.conf.strLoadtoCatLevel)) {

          bVerified = true;
        }
        if (!bVerified) {
          AlephDoc docUpdAdm =
              Loader.updateRecord(control, control.aLoadToAdm, docAdm,
                                  control.conf.strLoadtoCatLevel, false);
          cath.debug("Updated ADM cataloger level:\n" + docUpdAdm);
        }
      }
      catch (Exception e) {
        cath.error("Unable to verify ADM cataloger level: " + e.getMessage());
      }
    }
    catch (Exception e) {
      cath.error("Unable to get ADM document number: " + e.getMessage());
    }

    return iADM;
  }

  /**
   * getCampusBase
   *
   * @param nCampus int
   * @param strQuery String
   * @return String
   */
  public static String getCampusBase(int nCampus, String strQuery) {
    // Example: query "ABC01" with campus CP gives "ABC_CP", and campus SU gives "ABC_SS". The
    // query needs at least three characters.
    String strCampus = Control.getCampus(nCampus);
    if (strCampus.equals("SU")) { // SU uses the SS_ base
      strCampus = "SS";
    }
    return strQuery.substring(0, 3) + '_' + strCampus;
  }

  /**
   * getTextualHoldings
   *
   * @param control Control
   * @param doc AlephDoc
   * @param hol Hol
   * @return String
   */
  public String getTextualHoldings(Control control, AlephDoc doc, Hol hol) {
    String strId8;
    doc.pushState();
    try {
      // Returns the first 866, 867 or 868 whose $$8 matches the holding; a field without $$8
      // counts as "1". The result uses the same tag, indicators and 'L' layout as the 852 built in
      // createHol, without $$8. Later matching fields are ignored.
      while (doc.nextFld("866|867|868")) {
        strId8 = "1";
        if (doc.nextSfld("8")) {
          strId8 = doc.getSfld();
        }
        if (!strId8.equals(hol.strSfld8)) {
          continue;
        }
        StringBuffer sbTH = new StringBuffer();
        sbTH.append(doc.getTag() + doc.getInd1() + doc.getInd2() +
                    'L');
        doc.resetSfld();
        while (doc.nextSfld()) {
          if (doc.getId() == '8') {
            continue;
          }
          sbTH.append("$$" + doc.getId() + doc.getSfld());
        }
        return sbTH.toString();
      }
      return null;
    }
    finally {
      doc.popState();
    }
  }

  /**
   * getBuckets
   *
   * @param control Control
   * @param doc AlephDoc
   * @return Hashtable
   */
  public Hashtable getBuckets(Control control, AlephDoc doc) {

    // The bucket Hashtable is indexed by the $$8 of the 863|864|865

    Hashtable buckets = new Hashtable();

    doc.pushState();
    // For each 853-855 pattern field, $$8 becomes the bucket id, and the labels in subfields a, b,
    // c, d, g, h, i, j, k, l and o fill slots 0-10.
    while (doc.nextFld("853|854|855")) {
      String strBucketId = "";
      String[] labels = new String[11];
      Arrays.fill(labels, null);
      while (doc.nextSfld()) {
        switch (doc.getId()) {
          case '8':
            strBucketId = doc.getSfld();
            break;
          case 'a':
            labels[0] = doc.getSfld();
            break;
          case 'b':
            labels[1] = doc.getSfld();
            break;
          case 'c':
            labels[2] = doc.getSfld();
            break;
          case 'd':
            labels[3] = doc.getSfld();
            break;
          case 'g':
            labels[4] = doc.getSfld();
            break;
          case 'h':
            labels[5] = doc.getSfld();
            break;
          case 'i':
            labels[6] = doc.getSfld();
            break;
          case 'j':
            labels[7] = doc.getSfld();
            break;
          case 'k':
            labels[8] = doc.getSfld();
            break;
          case 'l':
            labels[9] = doc.getSfld();
            break;
          case 'o':
            labels[10] = doc.getSfld();
            break;
        }
      }

      // Capture the values from 863|864|865 field whose $$8 matches $8 in 853|854|855

      doc.pushState();
      // Each 863-865 field yields a values array in the same slots when its $$8 is its first
      // subfield and the part before the dot equals the pattern's $$8. Pattern $$8 "1" collects
      // "1.1" and "1.2".
      while (doc.nextFld("863|864|865")) {
        String strId8 = "";
        String strNum = "";
        if (doc.nextSfld()) {
          if (doc.getId() == '8') {
            strId8 = strNum = doc.getSfld();
            int nDot = strId8.indexOf('.');
            if (nDot > -1) {
              strId8 = strId8.substring(0, nDot);
            }
          }
        }

        if (!strBucketId.equals(strId8)) {
          continue;
        }

        String[] values = new String[11];
        Arrays.fill(values, null);

        doc.resetSfld();
        while (doc.nextSfld()) {
          switch (doc.getId()) {
            case 'a':
              values[0] = doc.getSfld();
              break;
            case 'b':
              values[1] = doc.getSfld();
              break;
            case 'c':
              values[2] = doc.getSfld();
              break;
            case 'd':
              values[3] = doc.getSfld();
              break;
            case 'g':
              values[4] = doc.getSfld();
              break;
            case 'h':
              values[5] = doc.getSfld();
              break;
            case 'i':
              values[6] = doc.getSfld();
              break;
            case 'j':
              values[7] = doc.getSfld();
              break;
            case 'k':
              values[8] = doc.getSfld();
              break;
            case 'l':
              values[9] = doc.getSfld();
              break;
            case 'o':
              values[10] = doc.getSfld();
              break;
          }
        }

        // Month and season codes in the chronology slots are expanded before storage, so item
        // descriptions show "Jan" rather than "01".
        expandChronologies(values);

        Vector bucketPair = new Vector();
        // A pair is kept only if some slot from 0 to 7 has both a label and a value; slots 8-10
        // alone never qualify. Pairs from one pattern share its labels array and are keyed by the
        // full $$8, such as "1.1". A later field with the same $$8 replaces the earlier pair.
        for (int i = 0; i < 8; i++) {
          if (labels[i] != null && values[i] != null) {
            bucketPair.add(labels);
            bucketPair.add(values);
            break;
          }
        }
        if (bucketPair.size() > 0) {
          buckets.put(strNum, bucketPair);
        }
      }
      doc.popState();
    }
    doc.popState();

    // Debug output lists each key followed by its labels array and its values array.
    if (cath.isDebugEnabled()) {
      // Traverse the buckets and present the contents

      StringBuffer sb = new StringBuffer();
      sb.append("Buckets: \n");
      for (Enumeration enumer = buckets.keys(); enumer.hasMoreElements(); ) {
        String strBucketId = (String) enumer.nextElement();
        sb.append("  " + strBucketId + '\n');
        Vector bucketPair = (Vector) buckets.get(strBucketId);
        for (int i = 0; i < 2; i++) {
          String[] labels = (String[]) bucketPair.elementAt(i);
          sb.append("    [");
          for (int j = 0; j < labels.length; j++) {
            sb.append(labels[j]);
            if (j < labels.length - 1) {
              sb.append(", ");
            }
          }
          sb.append("]\n");
        }
      }
      cath.debug(sb.toString());
      return buckets;
    }

    return buckets;
  }

  /**
   * getExistingHol
   *
   * @param control Control
   * @param doc AlephDoc - copy/original record from inguest file
   * @param hol Hol - incoming hol
   * @return String
   */
  public String getExistingHol(Control control, AlephDoc doc, Hol hol) {

    long[] adm = new long[0];
    try {
      // Same HOL lookup as in holding, for a single 852. It returns null on a lookup error, when
      // the bib has no HOLs, or when existing HOLs cannot be read; otherwise it returns the
      // matchHol result.
      adm =
          control.aLoadToHol.doGetHolAdm(JAlephApi.GET_HOL, control.aLoadTo.getLibrary(),
                                         doc.getDocNum());
      if (cath.isDebugEnabled()) {
        String strDocNums = makeDocList(adm, control.aLoadToHol.getLibrary());
        cath.debug("Existing Hols attached to bib: " + strDocNums);
      }
    }
    catch (Exception e) {
      cath.error("Error, unable to retrieve bib record's hol records: " +
                 e.getMessage());
      return null;
    }

    if (adm.length == 0) {
      return null;
    }

    Hol[] exHols = getExistingHols(control, adm);
    if (exHols == null) {
      return null;
    }

    return matchHol(control, doc, hol, exHols);
  }

  /**
   * getExistingHols
   *
   * @param control Control
   * @param arr long[]
   * @return Hol[]
   */
  public Hol[] getExistingHols(Control control, long[] arr) {
    Hol[] hols = new Hol[arr.length];
    try {
      for (int i = 0; i < arr.length; ++i) {
        // Record numbers are left-padded to nine digits; 1234 becomes "000001234".
        String strDocNum = new Long(arr[i]).toString();
        while (strDocNum.length() < 9) {
          strDocNum = "0" + strDocNum;
        }
        AlephDoc docEx = control.aLoadToHol.doGetDoc(strDocNum);
        docEx.pushState();
        Hol hol = null;
        // Only the first 852 of each existing HOL is read. A HOL with no 852 leaves a null slot,
        // which matchHol skips.
        while (docEx.nextFld("852")) {
          hol = new Hol(docEx);
          // Ignore unexpected extra 852s in existing records
          break;
        }
        docEx.popState();
        hols[i] = hol;
      }
    }
    catch (Exception e) {
      // Any failure discards all results and returns null, which makes holding stop processing
      // this bib's holdings.
      cath.error("Unable to get existing holding information: " + e.getMessage());
      return null;
    }

    if (cath.isDebugEnabled()) {
      StringBuffer sb = new StringBuffer();
      sb.append("Existing hol information:");
      for (int i = 0; i < hols.length; ++i) {
        sb.append("\n" + hols[i]);
      }
      cath.debug(sb.toString());
    }
    return hols;
  }

  /**
   * One-line summary of an item for logs and report messages; an unset string field prints as
   * "null".
   */
  public static String getItemString(Item item) {
    StringBuffer sb = new StringBuffer();
    sb.append("adm=" + item.doc_number);
    sb.append("; sequence=" + item.item_sequence);
    sb.append("; barcode=" + item.barcode);
    sb.append("; sublibrary=" + item.sub_library);
    sb.append("; collection=" + item.collection);
    sb.append("; callno=" + item.call_no);
    sb.append("; material-type=" + item.material);
    sb.append("; item-status=" + item.item_status);
    sb.append("; description=" + item.description);
    return sb.toString();
  }

  /**
   * holding
   *
   * @param control Control
   * @param doc AlephDoc
   * @param params Hashtable
   */
  public void holding(Control control, AlephDoc doc, Hashtable params) {
    // Entry point for the holdings and items of one bib.
    if (!control.conf.fHols && !control.conf.fItems) {
      // Nothing to do!
      return;
    }

    // Count numer of 852 fields in incoming bib
    doc.pushState();
    int tot852s = 0;
    // The 852 count sets two defaults below: with exactly one 852, a missing $$8 becomes "1" on
    // the holding and on its items.
    while (doc.nextFld("852")) {
      ++tot852s;
    }
    doc.popState();

    cath.debug("852 count: " + tot852s);

    long nAdm = 0;

    if (tot852s > 0) {
      Hol[] exHols = new Hol[0];

      // Get ADM rec and ensure cat level is correct -- only do this once

      nAdm = getAdm(control, doc, params);
      // The ADM number and the buckets are fetched once and shared by every 852 of this bib.
      Hashtable buckets = getBuckets(control, doc);

      if (control.conf.fHols) {

        // Get list of existing HOLs attached to bib

        long[] arr = new long[0];
        try {
          // A failure to list existing HOLs ends holdings processing for this bib before any 852
          // is handled, so no item is created either.
          arr =
              control.aLoadToHol.doGetHolAdm(JAlephApi.GET_HOL,
                                             control.aLoadTo.getLibrary(),
                                             doc.getDocNum());

          if (cath.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < arr.length; ++i) {
              if (sb.length() > 0) {
                sb.append(", ");
              }
              sb.append(control.aLoadToHol.getLibrary() + ':' +
                        AlephDoc.getStringDocNum(arr[i]));
            }
            cath.debug("Existing Hols attached to bib: [" + sb.toString() + ']');
          }
        }
        catch (Exception e) {
          cath.error("Error, unable to retrieve bib records' hol records: " +
                     e.getMessage());
          return;
        }

        // Gather info for existing HOL docs

        exHols = getExistingHols(control, arr);
        if (exHols == null) {
          return;
        }

      } // do hols

      // Process incoming 852s

      doc.pushState();
      while (doc.nextFld("852")) {
        String strFld = doc.getFld();

        cath.debug("Processing 852: " + strFld);

        boolean bDefaultHol = false;
        Hol hol = new Hol(doc);
        if (tot852s == 1 && hol.strSfld8.equals("")) {
          hol.strSfld8 = "1";
        }

        // Validate Hol attributes

        StringBuffer sbMsg = new StringBuffer();
        boolean[] abFlags;

        // false lets a missing $$b/$$c be filled from defaults when the campus allows default
        // holdings. The second returned flag is true when a default sublibrary/collection pair
        // replaced an invalid one.
        abFlags = validate852(control, hol, sbMsg, false);

        if (sbMsg.length() > 0) {
          control.rpt.report("x852message", sbMsg.toString());
        }
        if (!abFlags[0]) {
          cath.debug("Cancelling processing of 852");
          control.rpt.report("holnotcreated", hol.getLoc());
          control.stats.nHolsRejected++;
          continue;
        }

        // bDefaultHol decides only whether the created HOL counts as a default one; items below
        // get the single-852 flag instead.
        bDefaultHol = abFlags[1];

        String strDocNum = null;

        if (control.conf.fHols) {

          // Check if an existing HOL rec matches the incoming location
          if (exHols.length > 0) {
            // A HOL with the exact same location is merged into rather than duplicated.
            strDocNum = matchHol(control, doc, hol, exHols);
          }
          if (strDocNum == null) {
            // The new HOL joins exHols, so a later 852 of this bib with the same location merges
            // into it instead of creating a second HOL.
            strDocNum = createHol(control, doc, hol, bDefaultHol);
            Hol newHol = new Hol(hol);
            newHol.strDocNum = strDocNum;
            Hol[] newHols = new Hol[exHols.length + 1];
            int i = 0;
            while (i < exHols.length) {
              newHols[i] = exHols[i];
              ++i;
            }
            newHols[i] = newHol;
            exHols = newHols;
          }
          else {
            mergeHol(control, doc, hol, strDocNum);
          }
          cath.debug("852 matches Hol: " + strDocNum);
        }

        if (control.conf.fItems) {
          // With holdings disabled, strHolDoc is null and items are created without a link.
          String strHolDoc = strDocNum;
          boolean bSingle852 = false;
          if (tot852s == 1) {
            bSingle852 = true;
          }
          createItems(control, doc, hol, strHolDoc, nAdm, bSingle852, buckets);
        }
      } // foreach 852 field
      doc.popState();
    }

    else { // No 852
      // A bib without an 852 gets a default HOL and item only when it is new (control.bNew).
      if (control.bNew) {
        nAdm = getAdm(control, doc, params);
        createDefHolItem(control, doc, params, nAdm);
      }
    }
  }

  /**
   * init
   *
   * @param control Control
   * @param doc AlephDoc
   * @param params Hashtable
   */
  public void init(Control control, AlephDoc doc, Hashtable params) {
    cat.debug("init(): Initializing parameters for record");

    // These static tables are built once from the first params. There are INST_NUM slots, indexed
    // by campus code; slot INST_UN is never set true.
    if (bDefHols == null) {
      bDefHols = new boolean[Control.INST_NUM];
      Arrays.fill(bDefHols, false);
      // defhols and defitems are comma-separated campus names; a name that getCampusCode maps to
      // INST_UN is ignored.
      if (params.containsKey("defhols")) {
        String strList = (String) params.get("defhols");
        StringTokenizer st = new StringTokenizer(strList, ",");
        while (st.hasMoreTokens()) {
          String strCampus = st.nextToken();
          int nCampus = Control.getCampusCode(strCampus);
          if (nCampus != Control.INST_UN) {
            bDefHols[nCampus] = true;
          }
        }
      }

      if (cat.isDebugEnabled()) {
        StringBuffer sb = new StringBuffer();
        sb.append("init(): Do Default Hols?\n");
        for (int i = 0; i < bDefHols.length; i++) {
          sb.append("  " + Control.getCampus(i) + ": " + bDefHols[i] + '\n');
        }
        cat.debug(sb.toString());
      }
    }

    if (bDefItems == null) {
      bDefItems = new boolean[Control.INST_NUM];
      Arrays.fill(bDefItems, false);
      if (params.containsKey("defitems")) {
        String strList = (String) params.get("defitems");
        StringTokenizer st = new StringTokenizer(strList, ",");
        while (st.hasMoreTokens()) {
          String strCampus = st.nextToken();
          int nCampus = Control.getCampusCode(strCampus);
          if (nCampus != Control.INST_UN) {
            bDefItems[nCampus] = true;
          }
        }
      }

      if (cat.isDebugEnabled()) {
        StringBuffer sb = new StringBuffer();
        sb.append("init(): Do Default Items?\n");
        for (int i = 0; i < bDefItems.length; i++) {
          sb.append("  " + Control.getCampus(i) + ": " + bDefItems[i] + '\n');
        }
        cat.debug(sb.toString());
      }
    }

    // The flags for the campus chosen by assignCampus are copied into control for this record, so
    // init reads the control.nCampus that assignCampus set.
    control.bDefHols = bDefHols[control.nCampus];
    control.bDefItems = bDefItems[control.nCampus];
    cat.debug("init(): default hols=" + control.bDefHols +
              "; default items=" + control.bDefItems);
  }

  /**
   * makeDocList
   *
   * @param col Collection
   * @param strLibrary String
   * @return String
   */
  public static String makeDocList(Collection col, String strLibrary) {
    // Example: numbers "000001234" and "000005678" with library LIB give "[LIB:000001234,
    // LIB:000005678]"; an empty collection gives "[]".
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    boolean bFirst = true;
    for (Iterator iter = col.iterator(); iter.hasNext(); ) {
      if (bFirst) {
        bFirst = false;
      }
      else {
        sb.append(", ");
      }
      sb.append(strLibrary);
      sb.append(":");
      sb.append(iter.next());
    }
    sb.append("]");
    return sb.toString();
  }

  /**
    * makeDocList
    *
    * @param arr long[]
    * @return String
    */
   public static String makeDocList(long[] arr, String strLibrary) {
     // Each number is formatted with AlephDoc.getStringDocNum before the shared formatter runs.
     Vector vNums = new Vector();
     for (int i = 0; i < arr.length; i++) {
       vNums.add(AlephDoc.getStringDocNum(arr[i]));
     }
     return makeDocList(vNums, strLibrary);
   }

  /**
   * match
   *
   * @param control Control
   * @param doc AlephDoc
   * @param params Hashtable
   * @return Vector
   * @throws MatchException
   */
  public Vector match(Control control, AlephDoc doc, Hashtable params) throws
      MatchException {

    // Use HashSet to ensure no duplicate doc nums are retrieved
    HashSet hsDocNums = new HashSet();
    String strOCLC, strQuery;

    boolean bOCLC = false;

    doc.pushState();
    // Only 035 fields with two blank indicators whose first subfield is a $$a starting with "ocm"
    // are searched. Each such number gets its own query; "ocm12345" gives "035=ocm12345?".
    while (doc.nextFld("035")) {
      if (doc.getInd1() == ' ' && doc.getInd2() == ' ') {
        if (doc.nextSfld()) {
          if (doc.getId() == 'a') {
            strOCLC = doc.getSfld().trim();
            if (strOCLC.startsWith("ocm")) {
              bOCLC = true;
              cat.debug("match(): Incoming record: " + strOCLC);
              strQuery = "035=" + strOCLC.trim() + '?';
              cat.debug("match(): Searching for matches: " + strQuery);
              matchSearch(control, doc, params, strQuery, hsDocNums);
            }
          }
        }
      }
    }
    doc.popState();

    // Get the matching document numbers

    Vector vMatch = new Vector();
    // Results from all searches are merged without duplicates; their order follows the HashSet,
    // not the search order.
    for (Iterator iter = hsDocNums.iterator(); iter.hasNext(); ) {
      vMatch.add(iter.next());
    }

    // With no usable number no search ran, so the report is filed and an empty vector is returned.
    if (!bOCLC) {
      control.rpt.report("missingoclcnum");
    }

    if (cat.isDebugEnabled()) {
      cat.debug("match(): Matching docs: " + vMatch);
    }

    return vMatch;
  }

  public void matchSearch(Control control, AlephDoc doc, Hashtable params,
                          String strQuery, HashSet hsDocNums) {
    // The cap applies to the shared hsDocNums, so all searches for one record together add at most
    // ten distinct numbers.
    final int cMaxDataNums = 10;
    int nTrial = 1;

    while (nTrial < 11) {
      try {
        // doFind returns the hit count in slot 0 and the result set number in slot 1.
        long[] arr = control.aLoadTo.doFind(strQuery);
        long nHits = arr[0];
        long nResultSet = arr[1];
        cat.debug("match(): Hits=" + nHits + "; ResultSet=" + nResultSet);
        if (nHits > 0) {
          BriefList[] bufs = control.aLoadTo.doBriefList(nResultSet);
          for (int i = 0; i < bufs.length && hsDocNums.size() < cMaxDataNums; ++i) {
            hsDocNums.add(bufs[i].strDocNum);
          }
        }
        return;
      }
      catch (Exception e) {
        cat.error("Error, unable to retrieve matching records:\n" +
                  ErrorHandling.getStackTrace(e));
        // Up to ten tries; each failure sleeps 2, 4, ... 20 seconds, growing with the try number.
        int ms = nTrial * 2000;
        cat.debug("Sleeping " + ms / 1000 + " seconds");
        try {
          Thread.sleep(ms);
        }
        catch (Exception ign) {}
      }
      nTrial++;
    }

    // After 10 failed searches, add a pseudo-match to force a rejection.

    cat.error("Giving up, unable to search for matches; forcing a rejection.");
    hsDocNums.add("012345678");
    hsDocNums.add("012345678");
  }

  /**
   * matchHol
   *
   * @param control Control
   * @param doc AlephDoc
   * @param hol Hol
   * @param exHols Hol[]
   * @return String
   */
  public String matchHol(Control control, AlephDoc doc, Hol hol, Hol[] exHols) {
    String strDocNum = null;
    int nMatches = 0;
    // Null slots, from HOLs with no 852, are skipped. When several HOLs share the location, the
    // last one in exHols wins and the case is reported. With no match, null tells the caller to
    // create a HOL.
    for (int i = 0; i < exHols.length; ++i) {
      Hol exHol = exHols[i];
      if (exHol == null) {
        continue;
      }
      if (exHol.isSameLoc(hol)) {
        strDocNum = exHol.strDocNum;
        ++nMatches;
      }
    }
    if (nMatches > 1) {
      cath.debug("852 matches multiple existing HOLs");
      control.rpt.report("x852matchesmultiple", hol.getLoc());
    }
    return strDocNum;
  }

  /**
   * merge853
   *
   * @param control Control
   * @param doc AlephDoc
   * @param docMerged AlephDoc
   * @param hol Hol
   * @return boolean
   */
  public boolean merge853(Control control, AlephDoc doc, AlephDoc docMerged,
                          Hol hol) {
    String strId8;
    doc.pushState();
    try {
      // Only the first 853-855 whose $$8 matches (default "1") is considered. It is rebuilt like
      // the output of getTextualHoldings and added unless an identical field exists. true means
      // docMerged changed, which mergeHol uses to decide whether to write back.
      while (doc.nextFld("853|854|855")) {
        strId8 = "1";
        if (doc.nextSfld("8")) {
          strId8 = doc.getSfld();
        }
        if (!strId8.equals(hol.strSfld8)) {
          continue;
        }

        StringBuffer sb853 = new StringBuffer();
        sb853.append(doc.getTag() + doc.getInd1() + doc.getInd2() +
                    'L');
        doc.resetSfld();
        while (doc.nextSfld()) {
          if (doc.getId() == '8') {
            continue;
          }
          sb853.append("$$" + doc.getId() + doc.getSfld());
        }
        String str853 = sb853.toString();

        // Only add new 853 if the holding rec doesn't already have it
        if (!docMerged.fldExists(str853)) {
          docMerged.add(str853);
          return true;
        }
        return false;
      }
      return false;
    }
    finally {
      doc.popState();
    }
  }

  /**
   * mergeHol
   *
   * @param control Control
   * @param doc AlephDoc
   * @param hol Hol
   * @param strDocNum String
   */
  public void mergeHol(Control control, AlephDoc doc, Hol hol,
                       String strDocNum) {
    AlephDoc exDoc;
    try {
      boolean bUpdtRec = false;
      // Adds the incoming textual holdings and pattern field to the existing HOL when they are not
      // already there. The record is written back only if something was added, using the
      // updateRecord form without a cataloger level. The 852 itself is left unchanged, and errors
      // are only logged.
      exDoc = control.aLoadToHol.doGetDoc(strDocNum);

      String strTH = getTextualHoldings(control, doc, hol);
      if (strTH != null && !exDoc.fldExists(strTH)) {
        exDoc.add(strTH);
        bUpdtRec = true;
      }

      if (merge853(control, doc, exDoc, hol)) {
        bUpdtRec = true;
      }

      if (bUpdtRec) {
        AlephDoc updtExDoc =
            Loader.updateRecord(control, control.aLoadToHol, exDoc, false);
        cath.debug("Incoming 852 merged with existing Hol:\n" + updtExDoc);
      }
      else {
        cath.debug("Existing Hol was not updated by incoming 852.");
      }
    }
    catch (Exception e) {
      cath.error("Error merging incoming 852 with existing Hol: " +
                 e.getMessage());
    }
  }

  /**
   * overlay
   *
   * @param control Control
   * @param doc AlephDoc
   * @param docOld AlephDoc
   * @param params Hashtable
   * @throws OverlayException
   */
  public void overlay(Control control, AlephDoc doc, AlephDoc docOld,
                      Hashtable params) throws OverlayException {
    final int ORIG = 0, INC = 1;
    int[] score = new int[2];
    char[] encLvls = new char[2];
    char[] desc = new char[2];

    // Slot 0 scores the existing record and slot 1 the incoming one, from their LDR: position 17,
    // uppercased, is the encoding level and position 18, lowercased, the descriptive form. A
    // record without an LDR keeps '?' for both and scores 1.
    for (int i = 0; i < 2; ++i) {
      String strData;
      AlephDoc doc1;
      if (i == ORIG) {
        doc1 = docOld;
      }
      else {
        doc1 = doc;
      }

      encLvls[i] = desc[i] = '?';
      doc1.pushState();
      while (doc1.nextFld()) {
        if (!doc1.getTag().equals("LDR")) {
          continue;
        }
        strData = doc1.getFld();
        cat.debug("strData=" + strData);

        encLvls[i] = Character.toUpperCase(strData.charAt(17));
        desc[i] = Character.toLowerCase(strData.charAt(18));
        break;
      }
      doc1.popState();

      // Encoding-level points: '^' 16, '4' 13, 'L' or 'I' 10, '8' 7, '7', 'K' or 'M' 4, anything
      // else 1. Descriptive form 'a' adds 2 and 'i' adds 1.
      switch (encLvls[i]) {
        case '4':
          score[i] = 13;
          break;
        case 'L':
        case 'I':
          score[i] = 10;
          break;
        case '8':
          score[i] = 7;
          break;
        case '7':
        case 'K':
        case 'M':
          score[i] = 4;
          break;
        case '^':
          score[i] = 16;
          break;
        default:
          score[i] = 1;
      } // switch(encLvls[i])

      switch (desc[i]) {
        case 'a':
          score[i] += 2;
          break;
        case 'i':
          score[i] += 1;
      }
    } // for each record

    if (cat.isDebugEnabled()) {
      StringBuffer sb = new StringBuffer();
      sb.append("overlay():\noriginal record: score=" + score[ORIG] +
                " (enclvl='" + encLvls[ORIG] + "',desc='" + desc[ORIG] +
                "')\n");
      sb.append("new record:      score=" + score[INC] + " (enclvl='" +
                encLvls[INC] + "',desc='" + desc[INC] + "')");
      cat.debug(sb.toString());
    }

    // Only allow overlay if incoming record is better than original

    if (score[INC] <= score[ORIG]) {
      // A tie also rejects. Example: existing 'I'/'a' scores 12. Incoming '4'/'i' scores 14 and
      // may overlay, while incoming 'L'/'a' also scores 12 and is rejected here.
      throw new OverlayException(
          "existing record=(enclvl='" + encLvls[ORIG] + "',desc='" +
          desc[ORIG] + "'); incoming record=(enclvl='" + encLvls[INC] +
          "',desc='" + desc[INC] + "')");
    }
  }

  /**
   * post
   *
   * @param control Control
   * @param doc AlephDoc
   * @param params Hashtable
   * @return boolean
   */
  public boolean post(Control control, AlephDoc doc, Hashtable params) {
    // No post-processing step; always returns false.
    return false;
  }

  /**
   * validate852
   *
   * @param control Control
   * @param hol Hol
   * @param sbMsg StringBuffer
   * @param bDefaultHol boolean
   * @return boolean[]
   */
  public boolean[] validate852(Control control, Hol hol, StringBuffer sbMsg,
                               boolean bDefaultHol) {
    // Returns {bOk, bDefaultHol}. Problems are appended to sbMsg as "; ..." pieces, which the
    // caller reports as x852message.
    boolean bOk = true;
    int nFlaw = 0;

    // The location is captured before any default is filled in, so the message shows the 852 as it
    // was received.
    String strLocation = hol.getLoc();

    // $$8 is required
    if (hol.strSfld8.equals("")) {
      // $$8 cannot be defaulted here; holding has already set it to "1" for a single 852.
      sbMsg.append("; missing requisite $$8");
      bOk = false;
    }

    // If $$b is missing in 852 and we have a default in params, install default
    if (hol.strSfldb.equals("")) {
      // A missing $$b or $$c is replaced by the control default only for an incoming 852, not the
      // default holding, and only when this campus allows default holdings; otherwise the holding
      // is rejected.
      sbMsg.append("; missing $$b");
      if (bDefaultHol || !control.bDefHols) {
        bOk = false;
      }
      else {
        ++nFlaw;
        hol.strSfldb = control.strDefSublib;
        sbMsg.append(" (added default value " + hol.strSfldb + ')');
      }
    }

    // If $$c is missing in 852 and we have a default in params, install default
    if (hol.strSfldc.equals("")) {
      sbMsg.append("; missing $$c");
      if (bDefaultHol || !control.bDefHols) {
        bOk = false;
      }
      else {
        ++nFlaw;
        hol.strSfldc = control.strDefCollection;
        sbMsg.append(" (added default value " + hol.strSfldc + ')');
      }
    }

    // Validate $$b and $$c
    try {
      // The combination check runs only if nothing has failed so far.
      if (bOk && !JAlephApi.validSC(control.aLoadToAdm,
                                    hol.strSfldb, hol.strSfldc)) {
        sbMsg.append("; invalid sublibrary/collection combination");
        bOk = false;

        // If the default $$b/$$c combination is valid, use it instead
        if (!bDefaultHol && control.bDefHols && control.bNew &&
            control.strDefSublib != null && control.strDefCollection != null) {
          // The fallback to the default pair needs a new record, default holdings allowed, both
          // defaults set and the pair itself valid. When it applies, the holding is marked as
          // default.
          if (JAlephApi.validSC(control.aLoadToAdm,
                                control.strDefSublib, control.strDefCollection)) {
            hol.strSfldb = control.strDefSublib;
            hol.strSfldc = control.strDefCollection;
            ++nFlaw;
            bDefaultHol = true;
            bOk = true;
            sbMsg.append(" (added default value " + hol.strSfldb + '/' +
                         hol.strSfldc + ')');
          }
        }
      }
    }
    catch (Exception e) {
      // An exception from either check is only logged; bOk keeps the value it had when the
      // exception was thrown.
      cath.debug("Exception validating sublibrary/collection combination: " +
                 e.getMessage());
    }

    if (sbMsg.length() > 0) {
      // Example result: "852=$$b$$cSTACK; missing $$b (added default value MAIN)".
      sbMsg.insert(0, "852=" + strLocation);
    }
    return new boolean[] {bOk, bDefaultHol};
  }
}
