/*
 * Reads MARC holdings records from the file named by the first argument, turns each into a DataDir
 * tree, and collects them into buckets keyed by 852 location until the system id (characters 2–11
 * of the formatted 001) changes. At each change, and at end of input, processBid turns every
 * bucket into one record and writes it as text to the file named by the second argument.
 * Single-part items are merged by copying fields; other records are merged with renumbered 853–855
 * captions and linked 863–865/876–878 fields. Static counters tally items and summaries read and
 * written, and any mismatch stops the run. main must set dirutil and ioOut before the other
 * methods run.
 */
package edu.umd.lims.aleph;

import ORG.oclc.ber.DataDir;
import ORG.oclc.fmts.FormatBerUtil;

import edu.umd.lims.util.ErrorHandling;
import edu.umd.lims.util.MarcDecoder;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 *Merge holdings records that share a location key into
 *combined records.
 */
public class MergeHolds {
    /**
     * Shared formatter used by getKey and mergeMultiSerial; it stays null until main creates it.
     */
    public static FormatBerUtil dirutil;
    /**
     * Totals for the whole run; nHoldingsWritten also supplies the record number printed by
     * buildMarc.
     */
    public static long nHoldingsRead=0;
    public static long nHoldingsWritten=0;
    public static long nSummariesRead=0;
    public static long nSummariesWritten=0;
    public static long nItemsRead=0;
    public static long nItemsWritten=0;
    /**
     * Opened by main and written once per output record in processBid.
     */
    public static FileOutputStream ioOut;

    static Category cat = Category.getInstance(MergeHolds.class.getName());

    // Insert an item into a list in the correct order
    public static void addInOrder(DataDir holding, DataDir node) {
	// Inserts node before the first child with a higher tag, so an equal tag lands after the
	// existing ones; fld is that child's position. An 008 is dropped when an 008 comes first, so a
	// merged record keeps a single 008. Example: children 001,005,852 plus node 022 inserts at
	// position 2.
	DataDir marker=holding.child();
	int fld=0;
	while (marker != null) {
	    if (node.fldid()==8 && marker.fldid()==8) return;
	    if (marker.fldid()>node.fldid()) {
		holding.add(node,fld);
		return;
	    }
	    marker=marker.next();
	    fld++;
	}
	holding.add(node);
    }

    // Build marc from DataDir
    static String[] subfields = {"?","a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z","0","1","2","3","4","5","6","7","8","9"};
    public static String buildMarc(DataDir holding) {
	StringBuffer build = new StringBuffer();
	// Uses count+1 because processBid increments nHoldingsWritten only after writing; 42 becomes
	// "000000042".
	String recnum = Long.toString(nHoldingsWritten+1);
	while (recnum.length()<9) recnum="0"+recnum;
	for (DataDir marker=holding.child(); marker!=null; marker=marker.next()) {
	    if (marker.fldid()==0) build.append(recnum+" LDR");
	    else if (marker.fldid()==999) build.append("\n"+recnum+" STA");
	    else if (marker.fldid()==998) build.append("\n"+recnum+" SPL");
	    else {
		String tag = Integer.toString(marker.fldid());
		while (tag.length() < 3) tag="0"+tag;
		build.append("\n"+recnum+" "+tag);
	    }
	    // Form 1 fields hold subfields: id 0 carries the indicators, and ids 1–36 print as $$ plus
	    // the letter or digit at that table index (1→a, 27→0). Other ids are skipped.
	    if (marker.form()==1) {
		for (DataDir sub = marker.child(); sub!=null; sub=sub.next()) {
		    if (sub.fldid()==0) build.append(sub.stringData()+" L ");
		    else if (sub.fldid()<37) build.append("$$"+subfields[sub.fldid()]+sub.stringData());
		}
	    }
	    else {
		build.append("   L ");
		if (marker.fldid() != 0) build.append(marker.stringData());
		else {
		    String leader = marker.stringData();
		    // The leader keeps only data characters 0,1,5,6 inside a fixed pattern; data "abcdefg"
		    // gives "00000ab^^^2200000fg^4500".
		    build.append("00000"+leader.charAt(0)+leader.charAt(1)+"^^^2200000"+leader.charAt(5)+leader.charAt(6)+"^4500");
		}
	    }
	}
	build.append("\n");
	return(build.toString());
    }


    // Marc functions
    public static String getKey(DataDir holding) {
	// The key is built only from a record with exactly one 852; otherwise it is "//". Subfields 2
	// and 3 are right-padded to five characters, and spaces are removed from 8,9: "AB", "CD", "x
	// y" give "AB   /CD   /xy".
	String   s = "", t = "", u = "";
	Vector f = FormatBerUtil.fieldVector(holding,"852");
	if (f.size() == 1) {
	    DataDir loc = (DataDir)f.elementAt(0);
	    s = dirutil.getFormattedFields(loc.child(),"2");
	    while (s.length()<5) s+=" ";
	    t = dirutil.getFormattedFields(loc.child(),"3");
	    while (t.length()<5) t+=" ";
	    String x = dirutil.getFormattedFields(loc.child(),"8,9");
	    StringBuffer b = new StringBuffer();
	    for (int i=0; i<x.length(); i++) if (x.charAt(i) != ' ') b.append(x.charAt(i));
	    u = b.toString();
	}
	return s+"/"+t+"/"+u;
    }
    public static char getRectype(DataDir holding) {
	// Second character of the sole leader field, or '?' when there isn't exactly one; processBid
	// treats 'x' as a single-part item.
	char   c = '?';
	Vector f = FormatBerUtil.fieldVector(holding,"0");
	if (f.size() == 1) {
	    DataDir dir=(DataDir)f.elementAt(0);
	    c = dir.stringData().charAt(1);
	}
	return c;
    }

    /**
     * Merge holdings of type 'single-part item'
     */
    public static DataDir mergeSingle(Vector holdings) {
	cat.debug("mergeSingle(): merge holdings of type 'single-part item'");
	// The first holding is the base. Fields that the loop below copies from every holding are
	// stripped from it first, so the first holding's copies are not added twice.
	DataDir merged = (DataDir)((DataDir)holdings.elementAt(0)).clone();
	DataDir node = merged.child();
	while (node!=null) {
	    DataDir x=node; node=node.next();
	    if (x.fldid()>852 || x.fldid()==8 || x.fldid()==22 || (x.fldid()==1 && x.stringData().length()>12)) x.delete();
	}
	Vector<String> 	   umkeys = new Vector<String>();
	for (int i=0; i<holdings.size(); i++) {
	    node=((DataDir)holdings.elementAt(i)).child();
	    while (node!=null) {
		switch (node.fldid()) {
		case 001:
		    // Only 001s longer than 12 characters are copied, one per holding.
		    if (node.stringData().length()>12) {
			DataDir x = (DataDir)node.clone();
			x.resetParent(); x.resetPrev(); x.resetNext();
			addInOrder(merged,x);
		    }
		    break;
		case 8: // copy creation-date
		case 22: // copy ISSN
		case 866: // copy summary data
		case 876: // copy item data
		case 877:
		case 878:
		case 999: // copy status
		    {
			DataDir x = (DataDir)node.clone();
			x.resetParent(); x.resetPrev(); x.resetNext();
			addInOrder(merged,x);
		    }
		    break;
		}
		node=node.next();
	    }
	}
	return(merged);
    }
    /**
     * Merge holdings of type 'multi-part' or 'serial'
     */
    public static DataDir mergeMultiSerial(Vector holdings) {
	cat.debug("mergeMultiSerial(): merge holdings of type 'multi-part' or 'serial'");
	DataDir merged = (DataDir)((DataDir)holdings.elementAt(0)).clone();
	DataDir node = merged.child();
	while (node!=null) {
	    DataDir x=node; node=node.next();
	    // Same stripping as mergeSingle, plus 005.
	    if (x.fldid()>852 || x.fldid()==005 || x.fldid()==8 || x.fldid()==22 || (x.fldid()==1 && x.stringData().length()>12)) x.delete();
	}
	Vector<String> 	   keys = new Vector<String>();
	Vector<DataDir> 	   before = new Vector<DataDir>();
	Vector<DataDir> 	   after  = new Vector<DataDir>();
	// Indexed by caption number; index 0 collects linked fields that appear before any caption in
	// their holding.
	int[] counters = new int[202];
	Arrays.fill(counters,0);
	for (int i=0; i<holdings.size(); i++) {
	    DataDir current=(DataDir)holdings.elementAt(i);
	    // Resets for each holding, so a linked field is tied to the latest caption seen in its own
	    // holding.
	    int    n_holding=0;
	    node=current.child();
	    while (node!=null) {
		switch (node.fldid()) {
		case 001:
		    if (node.stringData().length()>12) {
			DataDir x = (DataDir)node.clone();
			x.resetParent(); x.resetPrev(); x.resetNext();
			addInOrder(merged,x);
		    }
		    break;
		case 8: // copy creation-date
		case 22: // copy ISSN
		case 866: // copy summary data
		case 999: // copy status
		    {
			DataDir x = (DataDir)node.clone();
			x.resetParent(); x.resetPrev(); x.resetNext();
			addInOrder(merged,x);
		    }
		    break;
		case 853:
		case 854:
		case 855:
		    {
		    // Captions from different holdings that match in tag and in subfields 1–4 and 9–12
		    // share one number. Only the first of them is copied, with subfield 35 set to its
		    // position: a second distinct caption gets "2".
		    String key = Integer.toString(node.fldid())+" "+dirutil.getFormattedFields(node.child(),"1,2,3,4,9,10,11,12");
		    int k, matched=0;
		    for (k=0; matched==0 && k<keys.size(); k++) {
			if (keys.elementAt(k).equals(key)) {
			    matched=1;
			    n_holding=k+1;
			}
		    }
		    if (matched==0) {
			keys.add(key);
			n_holding=k+1;
			DataDir x = (DataDir)node.clone();
			x.resetParent(); x.resetPrev(); x.resetNext();
			x.findNode(35).replaceData(Integer.toString(n_holding));
			addInOrder(merged,x);
		    }
		    }
		    break;
		case 863:
		case 864:
		case 865:
		case 876:
		case 877:
		case 878:
		    {
		    // Only 863–865 advance the sequence. An 876–878 reuses the current value, so after two
		    // 863s under caption 1 an 877 gets link "1.2".
		    if (node.fldid()<866) counters[n_holding]++;
		    DataDir dup = (DataDir)node.clone();
		    dup.resetParent(); dup.resetPrev(); dup.resetNext();
		    dup.findNode(35).replaceData(Integer.toString(n_holding)+"."+Integer.toString(counters[n_holding]));
		    if (node.fldid()<866) before.add(dup);
		    else after.add(dup);
		    }
		    break;
		}
		node=node.next();
	    }
	}
	// Appended after the ordered fields rather than through addInOrder: all 863–865 come first,
	// then 876–878.
	for (int i=0; i<before.size(); i++) merged.add(before.elementAt(i));
	for (int i=0; i<after.size(); i++)  merged.add(after.elementAt(i));
	return(merged);
    }
    public static void processBid(Vector holdings, String system) throws IOException {
	String   key=null;
	int      nKey=1;
	String   lastKey="";
	cat.debug("processBid(): #keys="+holdings.size());
	String[] keys = new String[holdings.size()];
	// Each element of holdings is a [key, list of DataDir] pair, in creation order.
	for (int i=0; i<keys.length; i++) keys[i]=(String)((Vector)holdings.elementAt(i)).elementAt(0);
	for (int i=0; i<keys.length; i++) {
	    key=keys[i];
	    Vector candidates = (Vector)((Vector)holdings.elementAt(i)).elementAt(1);
	    boolean bSplit=false;
	    // A key equal to the previous or next bucket's key marks a split. nKey counts the position
	    // in that run, so keys A,A,B give primary 1, secondary 2, and no marker for B.
	    if (key.equals(lastKey)) {
		bSplit=true; nKey++;
	    }
	    else {
		if (i<keys.length-1 && key.equals(keys[i+1])) bSplit=true;
		nKey=1;
	    }
	    lastKey=key;
	    cat.debug("processBid(): key="+key+"; bSplit="+bSplit+"; nKey="+nKey+"; #holdings= "+candidates.size());
	    DataDir output=null;
	    if (candidates.size()==1) {
		output = (DataDir)candidates.elementAt(0);
	    }
	    else if (getRectype((DataDir)candidates.elementAt(0)) == 'x') { // single-part item
		output = mergeSingle(candidates);
	    }
	    else {
		output = mergeMultiSerial(candidates);
	    }

	    // trim parent-system-id
	    DataDir node=output.child();
	    while (node!=null) {
		if (node.fldid()==001) {
		    String id=node.stringData();
		    if (id.length()>12) node.insertBefore(new DataDir(1,2,id.substring(0,12)));
		    break;
		}
		node=node.next();
	    }

	    // Split indicator
	    if (bSplit) {
		DataDir marker = new DataDir(998,2);
		marker.add(new DataDir(0,2,"  "));
		marker.add(new DataDir(1,2,"split"));
		marker.add(new DataDir(2,2,(nKey==1?"primary":"secondary")));
		marker.add(new DataDir(3,2,Integer.toString(nKey)));
		output.add(marker);
	    }

	    // Counted after merging, so the totals reflect what is actually written.
	    for (node=output.child(); node!=null; node=node.next()) {
		switch (node.fldid()) {
		case 866:
		    nSummariesWritten++;
		    break;
		case 876:
		case 877:
		case 878:
		    nItemsWritten++;
		    break;
		}
	    }

	    String data = buildMarc(output);
	    ioOut.write(data.getBytes());
	    nHoldingsWritten++;
	    cat.debug("processBid(): Output Record:\n"+data);
	}
	// Empties the buckets for the next system id.
	holdings.setSize(0);
	// Both counters are cumulative, so this compares whole-run totals; the message names the last
	// key processed.
	if (nItemsRead != nItemsWritten)
	    throw new Error("Items dropped: "+system+" "+key);
	if (nSummariesRead != nSummariesWritten)
	    throw new Error("Summaries dropped: "+system+" "+key);
    }
    public static void storeHolding(Vector holdings, String key, DataDir node) {
	// does this bib have a summary?
	boolean bHasSummary=false;
	DataDir field=node.child();
	while (field!=null) {
	    if (field.fldid()==866) {
		bHasSummary=true;
		break;
	    }
	    field=field.next();
	}
	for (int i=0; i<holdings.size(); i++) {
	    Vector v=(Vector)holdings.elementAt(i);
	    String k=(String)v.elementAt(0);
	    Vector lst=(Vector)v.elementAt(1);
	    if (k.equals(key)) {
		if (bHasSummary || lst.size() < 400) {
		    lst.add(node);
		    return;
		}
	    }
	}
	Vector x = new Vector();
	x.add(node);
	Vector z = new Vector();
	z.add(key);
	z.add(x);
	holdings.add(z);
    }
    public static void main(String []argv) {
	Vector holdings = new Vector();
        String system="";
        int exitCode=0;
	// The log configuration file comes from the MergeHolds.log4j system property, defaulting to
	// log4j.conf; if it is unreadable, default logging is used.
	String log4j =System.getProperties().getProperty("MergeHolds.log4j","log4j.conf");
	File   conf  =new File(log4j);
	if (conf.canRead()) {
	    PropertyConfigurator.configure(conf.getPath());
	    cat.info("Using log conf file: "+conf.getAbsolutePath());
	}
	else {
	    ErrorHandling.setDefaultLogging();
	    cat.info("Using default logging");
	}
	try {
	    MarcDecoder marc=null;
	    dirutil = new FormatBerUtil();
	    cat.info("Opening "+argv[0]+" for reading");
	    FileInputStream ioIn = new FileInputStream(argv[0]);
	    cat.info("Opening "+argv[1]+" for writing");
	    ioOut  = new FileOutputStream(argv[1]);
	    boolean bDone=false;
	    while (!bDone) {
		// A fresh decoder is created for each record; an EOFException from readRecord ends the
		// loop.
		marc=new MarcDecoder();
		try {
		    marc.readRecord(ioIn);
		    nHoldingsRead++;
		}
		catch (EOFException e) {
		    bDone=true;
		}
		if (!bDone) {
		if (cat.isDebugEnabled()) cat.debug("main(): Input record:\n"+marc.formatmarc(marc.stringData(),75));
			DataDir dir=new DataDir(9,2);
			if (!MarcDecoder.marc2dir(marc.stringData(),dir,false))
			    throw new Exception("Unable to convert to DataDir\n"+marc.formatmarc(marc.stringData(),80));
			// replace the first character of the 022 field with "$$"
			for (DataDir node=dir.child(); node!=null; node=node.next()) {
			    if (node.fldid()==22) {
				node.replaceData("$$"+node.stringData().substring(1));
				break;
			    }
			}
			// Flushes the previous system's buckets before this record's items and summaries are
			// counted as read. Because of that order, processBid's totals compare only records
			// that have already been written.
			String id=dirutil.getFormattedFields(dir,"1").substring(2,12);
                        if (!id.equals(system) && !system.equals("")) {
			    cat.debug("system: "+system);
			    processBid(holdings,system);
			}
			system=id;

			for (DataDir node=dir.child(); node!=null; node=node.next()) {
			    switch (node.fldid()) {
			    case 866:
				nSummariesRead++;
				break;
			    case 876:
			    case 877:
			    case 878:
				nItemsRead++;
				break;
			    }
			}

			String key = getKey(dir);
			cat.debug("#"+nHoldingsRead+"; key: "+key);
			storeHolding(holdings,key,dir);
			if (nHoldingsRead%1000 == 0) cat.debug("holdings read: "+nHoldingsRead);
		}
	    }
	    cat.debug("system: "+system);
	    // Flushes the final group. With no input, holdings is empty and nothing is written.
	    processBid(holdings,system);
	} catch (Throwable e) {
	    cat.fatal("Uncaught Exception:\n"+ErrorHandling.getStackTrace(e));
            exitCode=1;
	}
	cat.info("Processing Complete:\n"
		 +"*** Holdings Read:    "+nHoldingsRead+"\n"
		 +"***         Items:    "+nItemsRead+"\n"
		 +"***     Summaries:    "+nSummariesRead+"\n"
		 +"***\n"
		 +"*** Holdings Written: "+nHoldingsWritten+"\n"
		 +"***            Items: "+nItemsWritten+"\n"
		 +"***        Summaries: "+nSummariesWritten);
        System.exit(exitCode);
    }
} // end of MergeHolds class
