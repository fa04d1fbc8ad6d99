/*
 * Loads bibliographic records from a file or from an Aleph server search, and writes them either
 * to a numbered output file or back into Aleph server libraries. main reads the logging and config
 * paths, parses Config, and optionally starts a remote command channel and a report file before
 * calling processRecords. processRecords opens the destination and the source, then feeds each
 * record to processRecord and answers commands through checkComm between records. On the server
 * path, processRecordToServer runs the configured match, overlay, edit, holding, auxiliary and
 * post hooks, and writes through updateRecord and fixRecord. All state passes through one Control
 * object: status, statistics, report, connections and per-record defaults.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephApplicationException;
import edu.umd.lims.aleph.AlephConnectionException;
import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.aleph.BatchException;
import edu.umd.lims.aleph.BriefList;
import edu.umd.lims.aleph.JAlephApi;
import edu.umd.lims.aleph.JAlephBatch;
import edu.umd.lims.util.ErrorHandling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.NullEnumeration;

/**
 * Every method is static and works only on the Control passed in, so one run shares a single
 * Control across all calls.
 */
public class Loader {
    static Category cat = Category.getInstance(Loader.class.getName());

    
    /**
     * Checks for remote command, and executes if present.
     * If there are no more records to process, will sleep
     * and reexamine for commands periodically (to handle the
     * PAUSE case).
     */
    public static void checkComm (Control myC) {
	// With no control channel there are no requests to answer and no way to pause, so the method
	// returns at once.
	if (myC.comm == null) return;
	// Answers every pending request, then returns unless paused. While paused it blocks the
	// caller, polling every five seconds until a run or stop request clears STATUS_SUSPENDED.
	for (;;) {
	    if (myC.comm.isRequestAvailable()) {
		String strR;
		// Each request gets exactly one reply, and the commands that change status reply with the
		// new status.
		switch (myC.comm.getRequest()) {
		case Comm.CMD_STATUS:	// status
		    strR = myC.getStatus();
		    break;
		case Comm.CMD_SUSPEND:	// pause
		    myC.nStatus = Control.STATUS_SUSPENDED;
		    strR = myC.getStatus();
		    break;
		case Comm.CMD_STOP:	// stop
		    myC.nStatus = Control.STATUS_STOPPED;
		    strR = myC.getStatus();
		    break;
		case Comm.CMD_STATS:	// statistics
		    strR = myC.stats.toString();
		    break;
		case Comm.CMD_ACTIVATE:	// run
		    myC.nStatus = Control.STATUS_ACTIVE;
		    strR = myC.getStatus();
		    break;
		case Comm.CMD_CONFIG:	// configuration
		    strR = myC.conf.toString();
		    break;
		default:
		    // An unknown request code still gets a reply, here the fixed text "???".
		    strR = "???";
		    break;
		}
		myC.comm.reply(strR);
	    } else if (myC.nStatus != Control.STATUS_SUSPENDED) {
		break;
	    } else {
		try {Thread.sleep(5000);} catch (Exception e) {}
	    }
	}
    }

    
    /**
     * Uses the 049 and the configured call number fields
     * to set default values for processing.
     */
    public static void getDefaults (Control myC, AlephDoc myD) {
	// Every default is cleared first, so a record with no 049 or no mapping match never inherits
	// the previous record's values.
	myC.strDefSublib = null;
	myC.strDefCollection = null;
	myC.strDefItemStatus = null;
	myC.strDefMaterial = null;
	myC.strDefIPS = null;
	
	myC.strDefCnumh = null;
	myC.strDefCnumi = null;
	myC.strDefCnumj = null;
	myC.chDefCnumType = ' ';

	// Saves the document cursor; the popState after both lookups puts it back for the caller.
	myD.pushState();
	// Only the first 049 field and its first $a are examined.
	if (myD.nextFld("049") && myD.nextSfld("a")) {
	    String strF = myD.getSfld();
	    cat.debug("049="+strF);
	    String strStamp = ""; // collect and strip out any [...] input stamp
	    // Example: '$a MDUU[X1]' leaves strF 'MDUU' and strStamp '[X1]'; several bracket groups
	    // join in order, and an unclosed '[' ends the loop and stays in the symbol.
	    while (true) {
		int nStart = strF.indexOf('[');
		if (nStart <= -1) break;
		int nEnd = strF.indexOf(']',nStart);
		if (nEnd <= -1) break;

		strStamp += strF.substring(nStart, nEnd+1);
		strF = strF.substring(0, nStart) + strF.substring(nEnd+1);
	    }
	    String strSymbol = strF;
	    cat.debug("OCLC symbol="+strSymbol+"; input stamp="+strStamp);
	    // Keys run from most to least specific; for 'MDUU' with stamp '[X1]' they are
	    // 'MDUU--[X1]', 'MDUU', 'MDU--[X1]', 'MDU', '*'. The symbol needs at least three
	    // characters, or substring throws StringIndexOutOfBoundsException.
	    String[] strKeys = {
		strSymbol+"--"+strStamp,
		strSymbol,
		strSymbol.substring(0, 3)+"--"+strStamp,
		strSymbol.substring(0, 3),
		"*"
	    };
	    // The first key found wins; its Vector holds five strings in the order sublibrary,
	    // collection, item status, material type, IPS.
	    for (int i=0; i<strKeys.length; i+=1) {
		if (myC.conf.hMap049.containsKey(strKeys[i])) {
		    cat.debug("049 matched mapping entry: "+strKeys[i]);
		    Vector aM = (Vector) myC.conf.hMap049.get(strKeys[i]);

		    myC.strDefSublib = (String) aM.elementAt(0);
		    myC.strDefCollection = (String) aM.elementAt(1);
		    myC.strDefItemStatus = (String) aM.elementAt(2);
		    myC.strDefMaterial = (String) aM.elementAt(3);
		    myC.strDefIPS = (String) aM.elementAt(4);

		    break;
		}
	    }

	    // Call number sources use the same fallback order but ignore the input stamp.
	    String[] strKeysCnum = {
		strSymbol,
		strSymbol.substring(0, 3),
		"*"
	    };
	    for (int i=0; i<strKeysCnum.length; i+=1) {
		if (myC.conf.hMapCnum.containsKey(strKeysCnum[i])) {
		    cat.debug("049 matched cnum entry: "+strKeysCnum[i]);
		    // The entry lists candidate tags in priority order; the first tag present in the
		    // record supplies the call number and ends the search.
		    String[] astrF = (String[]) myC.conf.hMapCnum.get(strKeysCnum[i]);
		    
		    for (int j=0; j<astrF.length; j+=1) {
			String strField = astrF[j];
			cat.debug("checking for cnum tag: "+strField);
			// Each probe saves the cursor and restores it in finally, even if a read throws, so
			// every probe starts from the same position.
			myD.pushState();
			try {
			    if (myD.lastFld(strField)) {
				// The type code depends only on the tag: 090 or 050 give '0', 092 or 082 give '1',
				// 086 gives '3', and any other tag gives ' '.
				if (strField.equals("090") ||
				    strField.equals("050")) {
				    myC.chDefCnumType = '0';
				} else if (strField.equals("092") || 
					   strField.equals("082")) {
				    myC.chDefCnumType = '1';
				} else if (strField.equals("086")) {
				    myC.chDefCnumType = '3';
				} else {
				    myC.chDefCnumType = ' ';
				}
				if (strField.equals("090") ||
				    strField.equals("050") || 
				    strField.equals("092") ||  
				    strField.equals("082")) {
				    // For class-number tags, $a fills the h part and $b the i part; resetSfld
				    // comes between the two reads.
				    if (myD.nextSfld("a")) myC.strDefCnumh = myD.getSfld();
				    myD.resetSfld();
				    if (myD.nextSfld("b")) myC.strDefCnumi = myD.getSfld();
				} else if (strField.equals("086")) {
				    if (myD.nextSfld("a")) myC.strDefCnumh = myD.getSfld();
				} else if (strField.equals("099")) {
				    // For 099, every $a is joined with single spaces, so $a 'Q' and $a '123' give
				    // 'Q 123'; with no $a the j part stays null.
				    StringBuffer sbJ = new StringBuffer();
				    while (myD.nextSfld("a")) {
					if (sbJ.length() > 0) sbJ.append(" ");
					sbJ.append(myD.getSfld());
				    }
				    if (sbJ.length() > 0) myC.strDefCnumj = sbJ.toString();
				}
				break;
			    }
			} finally {
			    myD.popState();
			}
		    }
		    // Stops at the first key present in the map even if none of its tags occur, so '*' is
		    // not tried as a fallback in that case.
		    break;
		}
	    }

	}
	myD.popState();

	if (cat.isDebugEnabled()) cat.debug("Default values:"+
					    "\n  sublibrary:    "+myC.strDefSublib+
					    "\n  collection:    "+myC.strDefCollection+
					    "\n  item status:   "+myC.strDefItemStatus+
					    "\n  material type: "+myC.strDefMaterial+
					    "\n  ips:           "+myC.strDefIPS+
					    "\n  callnum h:     "+myC.strDefCnumh+
					    "\n  callnum i:     "+myC.strDefCnumi+
					    "\n  callnum j:     "+myC.strDefCnumj+
					    "\n  callnum type:  "+myC.chDefCnumType);
    }
    
    /**
     * Gets timestamp for processing.
     * Input stamps look like $$cYYYYMMDD$$hHHMM
     */
    public static String getTimeStamp () {
	// Quoted literals wrap the date and time, so 14:05 gives a time part of '$$h1405'; seconds are
	// dropped, and two calls in the same minute return the same stamp.
	SimpleDateFormat df = new SimpleDateFormat("'$$c'yyyyMMdd'$$h'HHmm");
	return df.format(new Date());
    }

    
    /**
     * Renames 001 to 035 $$a(ctrlnum).
     */
    public static void moveControlNum (Control myC, AlephDoc myD)
	throws IOException, BatchException {

	// The cursor is saved and restored around the loop, so the caller's position is unchanged.
	myD.pushState();
	// Every 001 field is converted, not only the first.
	while (myD.nextFld("001")) {
	    String strCntrl = myD.getFld();
	    
	    // A trailing '^' and everything from the first space on are dropped: '12345 abc^' becomes
	    // '12345'.
	    if (strCntrl.endsWith("^")) strCntrl = strCntrl.substring(0, strCntrl.length() - 1);

	    int nPos = strCntrl.indexOf(' ');
	    if (nPos != -1) strCntrl = strCntrl.substring(0, nPos);

	    myD.deleteFld();
	    // The 035 is added as one preformatted line string, not through the tag-and-indicator form
	    // of add used elsewhere.
	    myD.add("035  L$$a"+strCntrl);
	}
	myD.popState();

	if (cat.isDebugEnabled()) cat.debug("Moved 001 to 035:\n"+myD);
    }
	

    /**
     * Process the record.
     */
    public static void processRecord (Control myC, AlephDoc docO) {
	cat.debug("processRecord(): "+docO.strDocNum);

	// Per-record counters are cleared here; processRecordToServer later reads nRecHolsWritten and
	// nRecItemsWritten to flag new records without holdings or items.
	myC.stats.resetRecStats();
	// All edits below go to the document returned by copy(), not to docO.
	AlephDoc myD = docO.copy();

 	// reporting

	myC.rpt.startRecord();

	myC.rpt.reportTime();
	myC.rpt.report ("title", myD.getTitle());

	// The value 1 labels the input number 'file:'; any other value prefixes it with the source
	// server's library.
	if (myC.conf.nLoadfrom == 1) {
	    myC.rpt.report("docnum-in", "file:"+myD.strDocNum);
	} else {
	    myC.rpt.report("docnum-in", myC.aLoadFrom.getLibrary()+":"+myD.strDocNum);
	}
	
	myC.rpt.report("doc-in", new String[] {
	    "<pre>", 
	    myD.toString(), 
	    "</pre>"
	});
	    

	// Clear LST packets

	myD.resetFld();
	while (myD.nextFld("LST")) myD.deleteFld();

 	// campus
	
	myC.conf.oAssignCampus.assignCampus(myC, myD, myC.conf.hAssignCampus);
	// Reports the campus for myC.nCampus as it stands after the configured assignCampus hook has
	// run.
	myC.rpt.report("institution", Control.getCampus(myC.nCampus));

	// serial bibliographic level

	myD.resetFld();
	// Only the first LDR is checked. Position 7 holds the MARC bibliographic level, where 's'
	// means serial, and the length test keeps charAt in range.
	if (myD.nextFld("LDR")) {
	    String strL = myD.getFld();
	    if ((strL.length() > 7) && (strL.charAt(7) == 's')) myC.rpt.report ("biblvls");
	}
	
	// Write to Aleph or file?

	if (myC.conf.nLoadto != 0) {
	    
	    // Generate new number in format "000000nnn"

	    String strDocNum = Long.toString (myC.stats.nRecordsWritten + 1);
	    while (strDocNum.length() < 9) strDocNum = "0" + strDocNum;
	    // The output number is one more than the records written so far, left-padded to nine
	    // digits: after 41 writes it is '000000042'. A failed write leaves the count unchanged, so
	    // the next record reuses that number.
	    myC.docLoadtoFile.strDocNum = strDocNum;
	    
	    try {
		// A write failure is only logged; the record is counted neither as written nor as
		// rejected.
		myC.docLoadtoFile.writeRecord (myD);
		myC.rpt.report ("docnum-out", "file:"+strDocNum);
		
		myC.stats.nRecordsWritten += 1;
	    } catch (Exception e) {
		cat.error("Error writing record:\n"+
			  myD.toString() + "\n"
			  +ErrorHandling.getStackTrace(e));
	    }
	} else {
	    // On the server path, myD has already lost its LST fields.
	    processRecordToServer (myC, myD);
	} // end if to pc server
	
	myC.rpt.finishRecord();
    }
    
    /**
     * Process the record against the pc server.
     */
    public static void processRecordToServer (Control myC, AlephDoc docO) {

	try { 
	    
	    // The flags are reset per record. bNew means no match was found; bOverlay starts true and
	    // is cleared only by an OverlayException; every later step branches on both.
	    myC.bNew = false;
	    myC.bOverlay = true;
	    myC.bDefHols = false;
	    myC.bDefItems = false;
	    
	    // The record hook runs before getDefaults and moveControlNum, so it sees the record with
	    // its 001 still present.
	    myC.conf.oRecord.init(myC, docO, myC.conf.hRecord);
	    
	    // Setup defaults

	    getDefaults (myC, docO);

	    // reformat 001 tag

	    moveControlNum(myC, docO);

	    // 950

	    if (myC.conf.strLoadto950 != null) {
		// The 950 $a is the configured text followed directly by the time stamp, for example
		// '$$aX$$c<date>$$h<time>' for configured text 'X'.
		String strF = "$$a" + myC.conf.strLoadto950 + getTimeStamp();
		cat.debug("Adding 950: "+strF);
		docO.add ("950", ' ', ' ', strF);
	    }

	    // match

	    Vector aM;
	    try {
		// The match hook returns the matching document numbers; a MatchException rejects the
		// record before anything is written.
		aM = myC.conf.oMatch.match (myC, docO, myC.conf.hMatch);
	    } catch (MatchException me) {
		cat.debug("Record rejected: "+me.getMessage());
		myC.rpt.report ("rejected", me.getMessage());
		myC.stats.nRecordsRejected ++;
		return;
	    }

	    // Zero matches means a new record and one means an overlay candidate; two or more fall to
	    // the rejection branch.
	    if ((aM.size () == 0) || (aM.size () == 1)) {

		if (aM.size () == 0) /* no match */ myC.bNew = true;
		    
		AlephDoc docE = null;

		if (myC.bNew) {
			
		    docO.strDocNum = "000000000";

		} else {

		    cat.debug("Checking overlay status");
		    try {
			// The existing record is fetched so the overlay hook can compare against it and so its
			// number becomes the update target.
			docE = myC.aLoadTo.doGetDoc((String) aM.elementAt(0));
			if (cat.isDebugEnabled()) cat.debug("original doc:\n"+docE);
		    } catch (Exception e) {
			cat.error("Error getting existing record for overlay decision: "+e.getMessage());
			myC.rpt.report ("rejected", "Unable to retrieve existing record: "+e.getMessage());
			myC.stats.nRecordsRejected ++;
			return;
		    }
		    docO.strDocNum = docE.strDocNum;
				
		    try {
			myC.conf.oOverlay.overlay (myC, docO, docE, myC.conf.hOverlay);
		    } catch (OverlayException oe) {
			cat.debug("Overlay rejected: "+oe.getMessage());
			myC.rpt.report ("rejected", "Overlay rejected: "+oe.getMessage());
			myC.stats.nRecordsRejected ++;
			// A refused overlay is counted as rejected and skips the update, yet the holding and
			// auxiliary hooks below still run and docnum-out is still reported.
			myC.bOverlay = false;
		    }
		}

		if (myC.bNew || myC.bOverlay) {
		    
		    // Any existing OWN fields are replaced by a single OWN $aSHARED.
		    docO.pushState();
		    while (docO.nextFld("OWN")) docO.deleteFld();
		    docO.popState();
		    docO.add ("OWN", ' ', ' ', "$$aSHARED");

		    if (myC.bNew) {
			// For a new record, editDoc receives null in place of an existing record.
			myC.conf.oEditDoc.editDoc (myC, docO, null, myC.conf.hEditDoc);
		    } else {
			myC.conf.oEditDoc.editDoc (myC, docO, docE, myC.conf.hEditDoc);
		    }

		    if (cat.isDebugEnabled()) cat.debug("After editDoc:\n"+docO);

		    // Three writes follow: an update without reindexing, the HOLD fix routine, then an
		    // update that reindexes when fImmediateIndexing is set. Each replaces docO with the
		    // returned document, and each of the two updates adds an LVL field to the document it
		    // is given.
		    try {

			// Update document without reindexing
			
			docO = updateRecord (myC, myC.aLoadTo, docO, 
					     myC.conf.strLoadtoCatLevel, false);

			// The existing record is reported only when an overlay actually went ahead.
			if (!myC.bNew && myC.bOverlay) 
			    myC.rpt.report("overlaid", 
					   new String[] { 
					       "<pre>", 
					       docE.toString(80), 
					       "</pre>"
					   });
			
			// Run the HOLD fix routine

			docO = fixRecord (myC, myC.aLoadTo, docO, "HOLD");

			// Update with the cataloger level, reindexing if configured

			docO = updateRecord (myC, myC.aLoadTo, docO, 
					     myC.conf.strLoadtoCatLevel, 
					     myC.conf.fImmediateIndexing);
			
		    } catch (Exception e) { // update, fix or reindex failed
			// A failure in any of the three writes rejects the record and returns, so the holding,
			// auxiliary and post hooks are skipped.
			cat.error("Error loading record:\n"
				  +ErrorHandling.getStackTrace(e));
			myC.rpt.report("rejected", e.getMessage());
			myC.stats.nRecordsRejected += 1;
			return;
		    }
			
		}

		myC.conf.oHolding.holding (myC, docO, myC.conf.hHolding);

		myC.conf.oAuxiliary.auxiliary (myC, docO, myC.conf.hAuxiliary);
		    
		// If post returns true, one more reindexing update is made; a failure there is only logged
		// and does not change the counts.
		if ((myC.bNew || myC.bOverlay) && myC.conf.oPost.post (myC, docO, myC.conf.hPost)) {
		    try {

			// Update document with cataloger level and indexes
			docO = updateRecord (myC, myC.aLoadTo, docO, 
					     myC.conf.strLoadtoCatLevel, 
					     myC.conf.fImmediateIndexing);

		    } catch (Exception e) { // update after post() failed
			cat.error ("Error updating record after post() processing:\n"
				   +ErrorHandling.getStackTrace(e));
		    }
		}

		cat.info("Finished loading "+myC.aLoadTo.getLibrary()+":"+docO.strDocNum);
		
		if (myC.bNew || myC.bOverlay) {
		    if (cat.isDebugEnabled()) {
			if (myC.bNew) {
			    cat.debug("New record:\n"+docO);
			} else {
			    cat.debug("overlay record:\n"+docO);
			}
		    }

		    if (myC.bNew) {
			myC.rpt.report("new");
			// Only new records count as written; overlays have their own counter.
			myC.stats.nRecordsWritten += 1;
			
			// These counters were cleared at the start of processRecord, so they reflect only this
			// record's holding and item hooks.
			if (myC.stats.nRecHolsWritten == 0) myC.rpt.report ("newnohol");
			if (myC.stats.nRecItemsWritten == 0) myC.rpt.report ("newnoitem");
		    } else {
			myC.rpt.report("overlay");
			myC.stats.nRecordsOverlaid += 1;
		    }
		}

		// Here, use the library specified in the present config

		myC.rpt.report ("docnum-out", myC.aLoadTo.getLibrary()+":"+docO.strDocNum);
		
	    } else {
		
		// The message includes the Vector's string form, listing every matching number.
		String strMsg = "Too many matching records in "+myC.aLoadTo.getLibrary()+": "+aM;

		cat.debug ("Record rejected: "+strMsg);
		myC.rpt.report ("rejected", strMsg);
		myC.stats.nRecordsRejected += 1;
	    }
	    
	} catch (Exception e) {
	    cat.error ("Error processing record:\n"
		       +docO.toString() + "\n"
		       +ErrorHandling.getStackTrace(e));
	} finally {
	    // Every fifth record read resets the server connection; being in finally, this also runs
	    // after a rejection or an exception.
	    if ((myC.stats.nRecordsRead %5) == 0) {
		cat.debug("Resetting connection to pc server (nRecordsRead="
			   +myC.stats.nRecordsRead+")");
		myC.aLoadTo.reset();
	    }
	}
    }
    
    /**
     * Batch process the records -- individually through JAlephApi.
     */
    public static void processRecords (Control myC) {
	AlephDoc docI;

	// A nonzero nLoadto writes to a file. Zero opens three connections that share server and
	// credentials and differ only in library: the main, Hol and Adm libraries from the
	// configuration.
	if (myC.conf.nLoadto != 0) {

	    // open file

	    cat.debug("Opening "+myC.conf.strLoadtoFile
		      +" for writing");
	    try {
		// If the output file cannot be opened, the method returns before any source is opened or
		// read.
		FileOutputStream fos = new FileOutputStream(myC.conf.strLoadtoFile);
		myC.docLoadtoFile = new AlephDoc();
		myC.docLoadtoFile.setOutputStream(fos);
	    } catch (Exception e) {
		cat.error("Error opening "
			  +myC.conf.strLoadtoFile+" for writing:\n"
			  +ErrorHandling.getStackTrace(e));
		return;
	    }

	} else {		// pc server

	    myC.aLoadTo = new JAlephApi(myC.conf.strLoadtoServer,
					myC.conf.strLoadtoLibrary,
					myC.conf.strLoadtoUser,
					myC.conf.strLoadtoPassword);

	    myC.aLoadToHol = new JAlephApi(myC.conf.strLoadtoServer,
					   myC.conf.strLoadtoHolLibrary,
					   myC.conf.strLoadtoUser,
					   myC.conf.strLoadtoPassword);

	    myC.aLoadToAdm = new JAlephApi(myC.conf.strLoadtoServer,
					   myC.conf.strLoadtoAdmLibrary,
					   myC.conf.strLoadtoUser,
					   myC.conf.strLoadtoPassword);

	}

	// An nLoadfrom of 0 polls a server search; any other value reads a single file.
	if (myC.conf.nLoadfrom == 0) {

	    cat.info("Entering Check loop");

	    myC.aLoadFrom = new JAlephApi(myC.conf.strLoadfromServer, 
					myC.conf.strLoadfromLibrary, 
					myC.conf.strLoadfromUser, 
					myC.conf.strLoadfromPassword);

	    // Each pass runs one search. A delay of 0 makes it a single pass; otherwise the loop waits
	    // that many seconds between searches until a stop request arrives.
	    for (;;) {
		if (myC.nStatus == Control.STATUS_STOPPED) break;

		searchNewRecords(myC);

		if (myC.conf.nLoadfromDelay == 0) break;

		Date d = new Date();
		// The delay is in seconds, so 300 puts the target 300000 ms ahead. It is checked after
		// each 5-second nap, so the wait can overrun by up to one nap.
		Date dTarget = new Date (d.getTime()+(myC.conf.nLoadfromDelay*1000));

		cat.debug("Sleeping until "+dTarget);
		while (d.before(dTarget)) {
		    if (myC.nStatus == Control.STATUS_STOPPED) break;
		    try {Thread.sleep(5000);} catch (Exception e) {}
		    // checkComm blocks here while the run is paused, which lengthens the wait.
		    checkComm(myC);
		    d = new Date();
		}
	    }

	} else {

	    String strF = null;

	    // open file

	    if (myC.conf.strLoadfromFile.toLowerCase().equals("[prompt]")) {
		BufferedReader stdin;
		try {
		    stdin = new BufferedReader(new InputStreamReader(System.in));
		    System.out.print("Enter input file name: ");
		    strF = stdin.readLine();
		} catch (IOException e) {
		    cat.fatal("Error prompting for input file name:\n"
			      +ErrorHandling.getStackTrace(e));
		    myC.nStatus = Control.STATUS_STOPPED;
		    return;
		}
	    } else if (myC.conf.strLoadfromFile.toLowerCase().equals("[infile]")) {
		strF = System.getProperty("loadbib.infile", "xxNOFILEyy");
	    } else {
		strF = myC.conf.strLoadfromFile;
	    }

	    cat.debug("Opening '"+strF+"' for reading");

	    FileInputStream fis;

	    docI = new AlephDoc();
	    try {
		try {
		    // An input file that cannot be opened stops the run by setting STATUS_STOPPED before
		    // returning.
		    fis = new FileInputStream(strF);
		} catch (IOException e) {
		    cat.fatal("Unable to open '"+strF+"' for reading:\n"
			      +ErrorHandling.getStackTrace(e));
			myC.nStatus = Control.STATUS_STOPPED;
		    return;
		}
		// MARC input needs the configured library name; other file types use the plain reader.
		if (myC.conf.nLoadfromFileType == Config.FILETYPE_MARC) {
		    docI.setInputStreamMarc(myC.conf.strLoadfromFileLibrary, fis);
		} else {
		    docI.setInputStream(fis);
		}
		// readRecord is called before the stop check, so after a stop one more record may be read
		// but not processed.
		while ((docI.readRecord()) && (myC.nStatus != Control.STATUS_STOPPED)) {
		    myC.stats.nRecordsRead += 1;
			
		    // The count is raised before processing, so the every-fifth-read connection reset in
		    // processRecordToServer sees this record.
		    processRecord (myC, docI);
		    
		    // Commands are handled between records, and a pause blocks here until a run or stop
		    // request arrives.
		    checkComm(myC);
		}
		// If reading throws, the catch only logs, and closeInputStream is not reached.
		docI.closeInputStream();
	    } catch (IOException e) {
		cat.error("Error reading " + myC.conf.strLoadfromFile +":\n"
			  +ErrorHandling.getStackTrace(e));
	    }

	}
    }


    /**
     * Searches for new records to process on the pc.
     */
    public static void searchNewRecords (Control myC) {
	AlephDoc docI;

	cat.debug("Searching for new records");

	try {
	    // doFind returns the hit count at index 0 and a set number at index 1; doBriefList then
	    // expands that set.
	    long[] ld = myC.aLoadFrom.doFind(myC.conf.strLoadfromMatch);
	    long lCount = ld[0];
	    long lSet = ld[1];

	    BriefList[] abl;

	    if (lCount > 0) {
		abl = myC.aLoadFrom.doBriefList(lSet);
		// Status is checked before each hit, so a stop request ends the batch early.
		for (int i=0; 
		     (i < abl.length) && (myC.nStatus != Control.STATUS_STOPPED);
		     i+=1) {
		    
		    cat.debug("Found doc="+abl[i].strDocNum);
		    docI = myC.aLoadFrom.doGetDoc(abl[i].strDocNum);
		    if (cat.isDebugEnabled()) cat.debug(docI.toString());
		    // Locked records are logged and left unmarked.
		    if (docI.bLocked) {
			cat.error("Record is locked; not processed "+myC.aLoadFrom.getLibrary()+":"+docI.strDocNum+"\n"+docI);
		    } else {
			boolean bSkip = false;
			docI.pushState();
			// The first LST $a decides. 'PROCESSED' skips the record; any other value is
			// overwritten with 'PROCESSED' on docI itself, while processRecord deletes LST only
			// from its own copy.
			if (docI.nextFld("LST") && docI.nextSfld("a")) {
			    String strF = docI.getSfld();
			    if (strF.equals("PROCESSED")) {
				cat.error("Record already processed:\n"+docI);
				bSkip = true;
				if (docI.nextSfld("b")) {
				    // For a record already processed that has an LST $b, 'XXX' is appended to $b
				    // and the record is written back; any error from that write is ignored.
				    docI.setSfld(docI.getSfld()+"XXX"); // KLUDGE
				    try {
					myC.aLoadFrom.doUpdateDoc(JAlephApi.UPDATE_UPDATE, docI);
					cat.debug("Record updated (kludge):\n"+docI);
				    } catch (Exception e) {
				    }
				}
				
			    } else {
				docI.setSfld("PROCESSED");
			    }
			}
			docI.popState();
			
			if (!bSkip) {
			    // Counted before processRecord so the every-fifth-read reset in
			    // processRecordToServer includes this record.
			    myC.stats.nRecordsRead += 1;
			    
			    processRecord (myC, docI);
			    boolean bUpdated = false;

			    try {
				// Writes docI back to the source with the PROCESSED mark and the source cataloger
				// level, with reindexing. Unchecked exceptions skip both tries and end the whole
				// search in the outer catch.
				updateRecord (myC, myC.aLoadFrom, docI,
					      myC.conf.strLoadfromCatLevel, 
					      true);
				bUpdated = true;
			    } catch (AlephApplicationException e) {
				cat.error("Error updating doc="+myC.aLoadFrom.getLibrary()+":"+docI.strDocNum+"\n"
					  +e.getMessage());
			    } catch (AlephConnectionException e) {
				cat.error("Error updating doc="+myC.aLoadFrom.getLibrary()+":"+docI.strDocNum+"\n"
					  +e.getMessage());
			    }
			    if (!bUpdated) {
				// One retry after five seconds; a second failure is only logged.
				try {Thread.sleep(5000);} catch (Exception e) {}
				cat.debug("Trying again to update.");
				// the first try's cataloger level comes out, so that the retry adds it only once
				docI.pushState();
				while (docI.nextFld("LVL")) docI.deleteFld();
				docI.popState();
				try {
				    updateRecord (myC, myC.aLoadFrom, docI,
						  myC.conf.strLoadfromCatLevel, 
						  true);
				} catch (AlephApplicationException e) {
				    cat.error("Error updating doc="+myC.aLoadFrom.getLibrary()+":"+docI.strDocNum+"\n"
					      +e.getMessage());
				} catch (AlephConnectionException e) {
				    cat.error("Error updating doc="+myC.aLoadFrom.getLibrary()+":"+docI.strDocNum+"\n"
					      +e.getMessage());
				}
			    }
			}
		    } // end if locked
		}
	    }
		    
	} catch (Exception e) {
	    cat.error ("Error attempting to search for new records:\n"
		       +ErrorHandling.getStackTrace(e));
	}
    }

    // API convenience

    /**
     * Runs a FIX routine (e.g. "HOLD") on the record.
     */
    public static AlephDoc fixRecord (Control myC, JAlephApi aAlephApi, AlephDoc docApi, String strF)
	throws AlephApplicationException, AlephConnectionException {

	// This form passes no cataloger level.
	return fixRecord (myC, aAlephApi, docApi, null, strF);
    }

    public static AlephDoc fixRecord (Control myC, JAlephApi aAlephApi, AlephDoc docApi, String strCat, String strF)
	throws AlephApplicationException, AlephConnectionException {

	// A fix is an update whose action is 'FIX  ' plus the routine name, two spaces included
	// ('HOLD' gives 'FIX  HOLD'), and it never reindexes.
	return updateRecord (myC, aAlephApi, docApi, strCat, false, "FIX  "+strF);
    }

    /**
     * Does UPDATE, with or without reindex.
     */
    public static AlephDoc updateRecord (Control myC, JAlephApi aAlephApi, 
					 AlephDoc docApi, boolean bReindex)
	throws AlephApplicationException, AlephConnectionException {

	// Clients can use the more specific form of updateRecord

	return updateRecord (myC, aAlephApi, docApi, bReindex, JAlephApi.UPDATE_UPDATE);
    }

    public static AlephDoc updateRecord (Control myC, JAlephApi aAlephApi, 
					 AlephDoc docApi, String strCat, boolean bReindex)
	throws AlephApplicationException, AlephConnectionException {

	// Clients can use the more specific form of updateRecord

	return updateRecord (myC, aAlephApi, docApi, strCat, bReindex, JAlephApi.UPDATE_UPDATE);
    }

    /**
     * Does UPDATE without a cataloger level; the action argument is not used.
     */
    public static AlephDoc updateRecord (Control myC, JAlephApi aAlephApi, 
					 AlephDoc docApi, boolean bReindex, String strAction)
	throws AlephApplicationException, AlephConnectionException {

	return updateRecord (myC, aAlephApi, docApi, null, bReindex, JAlephApi.UPDATE_UPDATE);
    }

    /**
     * All other update forms end here: an optional LVL field, one doUpdateDoc call, then an
     * optional reindex.
     */
    public static AlephDoc updateRecord (Control myC, JAlephApi aAlephApi, 
					 AlephDoc docApi, String strCat, 
					 boolean bReindex, String strAction)
	throws AlephApplicationException, AlephConnectionException {

	if (cat.isDebugEnabled()) {
	    StringBuffer sbTrace = new StringBuffer();
	    sbTrace.append("Updating record\n");
	    sbTrace.append(aAlephApi.getLibrary()+":"+docApi.strDocNum+'\n');
	    sbTrace.append("Action:          "+strAction+'\n');
	    sbTrace.append("Reindex:         "+bReindex+'\n');
	    sbTrace.append("Cataloger Level: "+strCat+'\n');
	    cat.debug(sbTrace.toString());
	}
    
	// An LVL field with indicators 'X' 'X' is appended on every call; this is why the retry in
	// searchNewRecords deletes LVL fields before calling again.
	if (strCat != null) docApi.add ("LVL", 'X', 'X', strCat);

	AlephDoc docResult = aAlephApi.doUpdateDoc(strAction, docApi);
	if (bReindex) {
	    if (cat.isDebugEnabled()) cat.debug("Updating indexes for "+aAlephApi.getLibrary()+":"+docResult.strDocNum);
	    try {
		// The batch reindex for the library is keyed by docApi.strDocNum, while the log messages
		// use docResult's number.
		new JAlephBatch(aAlephApi.getLibrary()).util13a (docApi.strDocNum);
	    } catch (BatchException e) {
		// Index failures are logged and never thrown, so the caller still receives docResult as if
		// the update fully succeeded.
		cat.error ("Error updating indexes for "+aAlephApi.getLibrary()+":"+docResult.strDocNum+"\n"
			   +e.getMessage()+"\n"+e.strErr);
	    } catch (Exception e) {
		cat.error ("Error updating indexes for "+aAlephApi.getLibrary()+":"+docResult.strDocNum+"\n"
			   +e.getMessage());
	    }
	}
	return docResult;
    }

    /////////////////////////////////////////////
    // Main
    /////////////////////////////////////////////


    /**
     * Main entry point.
     */
    public static void main (String[] arg) {

	// Control and its Stats are created before any configuration is read.
	Control myC = new Control();
	myC.stats = new Stats();

	try {
	    // Check logging variables as soon as possible

	    Properties fProperties = System.getProperties();
	    // The loadbib.log4j and loadbib.config system properties choose the files; the defaults
	    // are log4j.conf and config.xml, resolved against the working directory.
	    String strLog = fProperties.getProperty("loadbib.log4j", "log4j.conf");
	    String strCfg = fProperties.getProperty("loadbib.config", "config.xml");
    
	    File fLog = new File(strLog);
	    if (fLog.canRead()) {
		PropertyConfigurator.configure(fLog.getPath());
		// A readable log config that leaves the root category with no appenders is treated as
		// failure: default logging is set up only to report it, then the process exits with status
		// 1.
		if (Category.getRoot().getAllAppenders() instanceof NullEnumeration) {
		    ErrorHandling.setDefaultLogging();
		    cat.fatal("Unable to setup logging using "+fLog.getAbsolutePath());
		    System.exit(1);
		}
		cat.info("Using log conf file: "+fLog.getAbsolutePath());
	    } else {
		ErrorHandling.setDefaultLogging();
		cat.info("Using default logging");
	    }

	    myC.conf = null;
	    try {
		// Any parse error is fatal before any connection, channel or report is opened.
		myC.conf = new Config();
		myC.conf.parse(strCfg);
	    } catch (Exception e) {
		cat.fatal(e.getMessage());
		System.exit(1);
	    }
	    cat.info("Loader configuration: \n"+myC.conf);

	    // Setup control channel

	    if (myC.conf.strControlFile != null) {
		try {
		    myC.comm = new Comm(myC.conf.strControlFile);
		    myC.comm.startListening();
		} catch (Exception ise) {
		    cat.fatal("Unable to setup remote control");
		    System.exit(1);
		}
	    }
	    
	    // Open report file

	    myC.rpt = new Report(myC);
	    if (myC.conf.strRepBase != null) {
		try {
		    if (myC.conf.strRepExt == null) {
			myC.rpt.open(myC.conf.strRepBase);
		    } else {
			myC.rpt.open(myC.conf.strRepBase, myC.conf.strRepExt);
		    }
		} catch (java.io.IOException ioe) {
		    cat.fatal("Unable to open report file");
		    System.exit(1);
		}
	    }

	    // Batch process records

	    processRecords (myC);
	    // Logs the final status once processing returns.
	    cat.info(myC.getStatus());
    	    
	} 
	catch (Throwable t) {
	    // Any Throwable from setup or processing is logged here, and the finally block still runs.
	    cat.fatal("Uncaught Exception:\n"
		      +ErrorHandling.getStackTrace(t));
	}
	finally {
	    // The output file and report are closed on the normal and exception paths; the
	    // System.exit(1) calls above end the JVM, and the block is skipped.
	    try {
		if (myC.docLoadtoFile != null)
		    myC.docLoadtoFile.closeOutputStream();

		if (myC.rpt != null) myC.rpt.close();
	    } catch (Exception e) {}
	    // The exit status is 0 even after an uncaught exception has been logged.
	    System.exit(0);
	}
    }
}
