/*
 * Holds the shared state of one loadbib run: its status, start time, the Config, Stats, Comm and
 * Report objects, the API handles and the default values for holdings and items. It also offers
 * static lookups that turn an integer campus index into a two-letter code or an OCLC symbol, and a
 * code back into an index. It formats elapsed time, and getStatus combines status, times and stats
 * into one text report.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.aleph.JAlephApi;

import java.util.Date;

import org.apache.log4j.Category;

public class Control {

static Category cat = Category.getInstance(Control.class.getName());


    /**
     * nStatus holds one of these values, and getStatus shows any other value as "???".
     */
    public static final int STATUS_ACTIVE=0;
    public static final int STATUS_SUSPENDED=1;
    public static final int STATUS_STOPPED=2;
    
    /**
     * Campus indexes run from 0 to 16, and INST_UN marks an unknown campus; INST_NUM is one past
     * the last index, so it equals the number of indexes.
     */
    public static final int INST_BC= 0;
    public static final int INST_BL= 1;
    public static final int INST_BS= 2;
    public static final int INST_CE= 3;
    public static final int INST_CP= 4;
    public static final int INST_CS= 5;
    public static final int INST_ES= 6;
    public static final int INST_FS= 7;
    public static final int INST_HS= 8;
    public static final int INST_ML= 9;
    public static final int INST_MS=10;
    public static final int INST_SM=11;
    public static final int INST_SU=12;
    public static final int INST_TU=13;
    public static final int INST_UB=14;
    public static final int INST_UC=15;
    public static final int INST_UN=16;
    public static final int INST_NUM=17;


    
    public Config conf;
    public Stats stats;
	public Comm comm;
	public Report rpt;

	public AlephDoc docLoadtoFile=null;
	
	public int nStatus=Control.STATUS_ACTIVE;
	
    /**
     * Set once in the constructor, so every elapsed time getStatus reports is measured from when
     * this object was built.
     */
    private Date dStart=null;

	JAlephApi aLoadFrom=null;
	JAlephApi aLoadTo=null;
	JAlephApi aLoadToHol=null;
	JAlephApi aLoadToAdm=null;

	public int nCampus;

	String strDefSublib;
	String strDefCollection;
	String strDefItemStatus; 
	String strDefMaterial; 
	String strDefIPS;
	String strDefCnumh;
	String strDefCnumi;
	String strDefCnumj;
	char chDefCnumType;

	boolean bNew;
	boolean bOverlay;

	boolean bDefHols;
	boolean bDefItems;
	

	public Control() {
		this.dStart = new Date();
	}
	
	/**
	 * This is the inverse of getCampusCode for indexes 0 to 15, and INST_UN gives "Unknown", which
	 * getCampusCode maps back to INST_UN because it matches no code; any other integer gives "??".
	 */
	public static String getCampus(int nInst) {
		switch (nInst) {
			case INST_BC: return("BC");
			case INST_BL: return("BL");
			case INST_BS: return("BS");
			case INST_CE: return("CE");
			case INST_CP: return("CP");
			case INST_CS: return("CS");
			case INST_ES: return("ES");
			case INST_FS: return("FS");
			case INST_HS: return("HS");
			case INST_ML: return("ML");
			case INST_MS: return("MS");
			case INST_SM: return("SM");
			case INST_SU: return("SU");
			case INST_TU: return("TU");
			case INST_UB: return("UB");
			case INST_UC: return("UC");
			case INST_UN: return("Unknown");
			default: return("??");			
		}
	}
	/**
	 * Matching is exact and case-sensitive, so null, "bc" or any unlisted string gives INST_UN.
	 */
	public static int getCampusCode(String strCampus) {
	    if (strCampus==null) return(INST_UN);
		if (strCampus.equals("BC")) return(INST_BC);
		if (strCampus.equals("BL")) return(INST_BL);
		if (strCampus.equals("BS")) return(INST_BS);
		if (strCampus.equals("CE")) return(INST_CE);
		if (strCampus.equals("CP")) return(INST_CP);
		if (strCampus.equals("CS")) return(INST_CS);
		if (strCampus.equals("ES")) return(INST_ES);
		if (strCampus.equals("FS")) return(INST_FS);
		if (strCampus.equals("HS")) return(INST_HS);
		if (strCampus.equals("ML")) return(INST_ML);
		if (strCampus.equals("MS")) return(INST_MS);
		if (strCampus.equals("SM")) return(INST_SM);
		if (strCampus.equals("SU")) return(INST_SU);
		if (strCampus.equals("TU")) return(INST_TU);
		if (strCampus.equals("UB")) return(INST_UB);
		if (strCampus.equals("UC")) return(INST_UC);
		return(INST_UN);
	}

	// Campuses without a known OCLC symbol get "???"
	public static String getCampusOCLC(int nInst) {
		switch (nInst) {
			case INST_BC: return("MUB");
			case INST_BL: return("MDL");
			case INST_CP: return("UMC");
			case INST_FS: return("MFS");
			case INST_ML: return("LUM");
			case INST_SU: return("SSC");
			case INST_UB: return("BAL");
			default: return("???");			
		}
	}

    /**
     * Splits a span in milliseconds into days, hours, minutes and seconds. For example, 90061000
     * ms is 90061 s, which gives 1 day with 3661 s left, then 1 hour with 61 s left, then 1 minute
     * and 1 s, so the result is "1 day + 01:01:01"; the days part appears only when it is above
     * zero.
     */
    public static String getElapsed(long nSpan) {
        long nSeconds = nSpan/1000;
        int nDays = (int)nSeconds/86400;
        nSeconds=nSeconds%86400;
        int nHours = (int)nSeconds/3600;
        nSeconds=nSeconds%3600;
        int nMinutes = (int)nSeconds/60;
        nSeconds=nSeconds%60;
        // nSeconds is already below 60 here, so the extra modulo changes nothing.
        int nSeconds2 = (int)nSeconds%60;
        StringBuffer sbElapsed = new StringBuffer();
        if (nDays>0) {
            sbElapsed.append(nDays);
            if (nDays>1) sbElapsed.append(" days + ");
            else sbElapsed.append(" day + ");
        }
        // Each field is zero-padded to two digits, and hours stay below 24 because whole days were
        // split off first.
        sbElapsed.append(nHours<10?"0"+nHours:new Integer(nHours).toString())
                 .append(":")
                 .append(nMinutes<10?"0"+nMinutes:new Integer(nMinutes).toString())
                 .append(":")
                 .append(nSeconds2<10?"0"+nSeconds2:new Integer(nSeconds2).toString());
        return(sbElapsed.toString());
    }

    /**
     * stats must be set before this is called, or appending it fails; Current and Elapsed each
     * read a fresh Date, so they can differ by a few milliseconds.
     */
    public String getStatus() {
        StringBuffer sbStatus = new StringBuffer();
        String strStatus=null;
        switch (nStatus) {
            case STATUS_ACTIVE: strStatus="Active"; break;
            case STATUS_SUSPENDED: strStatus="Suspended"; break;
            case STATUS_STOPPED: strStatus="Stopped"; break;
            default: strStatus="???"; break;
        }
        sbStatus.append("Status:  "+strStatus+"\n\n");
        sbStatus.append("Started: "+dStart+"\n");
        sbStatus.append("Current: "+new Date()+"\n");
        sbStatus.append("Elapsed: "+getElapsed((new Date()).getTime()-dStart.getTime())+"\n");
        sbStatus.append("\n");
        sbStatus.append(stats.toString());
        return(sbStatus.toString());
    }

}
