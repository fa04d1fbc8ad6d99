package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.util.ErrorHandling;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Configuration class.
 */
public class Config
	extends DocumentUtil
	implements ErrorHandler {

	// constants

	/** Debug logger */
	static Category cat = Category.getInstance(
		Config.class.getName());


	/** Loadfrom: from server */
	public static final int LOADFROM_SERVER = 0;

	/** Loadfrom: from file */
	public static final int LOADFROM_FILE = 1;

	/** Loadto: to server */
	public static final int LOADTO_SERVER = 0;

	/** Loadto: to file */
	public static final int LOADTO_FILE = 1;

	/** File type: Marc */
	public static final int FILETYPE_MARC = 0;

	/** File type: Aleph sequential */
	public static final int FILETYPE_ALEPHSEQ = 1;


	// members

	/** Number of errors encountered, if > 0 then abort */
	public long lErrors;

	/** Number of warnings encountered */
	public long lWarnings;

	/** Control file name */
	public String strControlFile;

	/**
	 * Loadfrom mode, from server or file
	 * Valid values: LOADFROM_SERVER, LOADFROM_FILE
	 */
	public int nLoadfrom;


	/** Loadfrom server name */
	public String strLoadfromServer;

	/** Loadfrom match string */
	public String strLoadfromMatch;

	/** Loadfrom default Aleph library */
	public String strLoadfromLibrary;

	/** Loadfrom Aleph user */
	public String strLoadfromUser;

	/** Loadfrom Aleph password */
	public String strLoadfromPassword;

	/** Loadfrom catlevel (2 characters) */
	public String strLoadfromCatLevel;

	/** Loadfrom delay */
	public int nLoadfromDelay;


	/** Loadfrom filename */
	public String strLoadfromFile;

	/** Loadfrom default library */
	public String strLoadfromFileLibrary;

	/**
	 * Loadfrom file type. Aleph Sequential or Marc.
	 * Valid values: FILETYPE_ALEPHSEQ, FILETYPE_MARC
	 */
	public int nLoadfromFileType;


	/**
	 * Loadto mode, to server or file
	 * Valid values: LOADTO_SERVER, LOADTO_FILE
	 */
	public int nLoadto;


	/** Loadto server name */
	public String strLoadtoServer;

	/** Loadto match string */
	public String strLoadtoMatch;

	/** Loadto default Aleph library */
	public String strLoadtoLibrary;

	/** Loadto Hol Library */
	public String strLoadtoHolLibrary;

	/** Loadto Adm Library */
	public String strLoadtoAdmLibrary;

	/** Loadto Aleph user */
	public String strLoadtoUser;

	/** Loadto Aleph password */
	public String strLoadtoPassword;

	/** Loadto catlevel (2 characters) */
	public String strLoadtoCatLevel;

	/** Loadto 950 field text */
	public String strLoadto950;

	/** Filename of file to write records out to */
	public String strLoadtoFile;

	/** 
	 * Loadto file type. Aleph sequential or Marc. 
	 * Valid values: FILETYPE_ALEPHSEQ, FILETYPE_MARC
	 */
	public int nLoadtoFileType;

	/** Immediate indexing (true or false) */
	public boolean fImmediateIndexing;

	/** Require barcode for creation of holding/item entry */
	public boolean fRequireBarcode;

	/** Should hols be created or attached */
	public boolean fHols;

	/** Should items be created or attached */
	public boolean fItems;

	/** Filename of hol/item configuration file */
	public String strLoadtoHolFile;



	/** Report XML base file name */
	public String strRepBase;

	/** Report XML extension, placed before the .xml */
	public String strRepExt;



	/** Assign Campus Module */
	public AssignCampus oAssignCampus;

	/** Assign Campus Parameters */
	public Hashtable hAssignCampus;



	/** match Module */
	public Match oMatch;

	/** match Parameters */
	public Hashtable hMatch;



	/** overlay Module */
	public Overlay oOverlay;

	/** overlay Parameters */
	public Hashtable hOverlay;



	/** Editdoc Module */
	public EditDoc oEditDoc;

	/** Editdoc Parameters */
	public Hashtable hEditDoc;



	/** Hol Module */
	public Holding oHolding;

	/** Hol Parameters */
	public Hashtable hHolding;



	/** Record Module */
	public Record oRecord;

	/** Record Parameters */
	public Hashtable hRecord;



	/** Post Module */
	public Post oPost;

	/** Post Parameters */
	public Hashtable hPost;



	/** Auxiliary Module */
	public Auxiliary oAuxiliary;

	/** Auxiliary Parameters */
	public Hashtable hAuxiliary;

	/** translate from (co) + (st) to (sl,cl,is,ma,ip) */
	Hashtable hMap049;

	/** translate from (co) to the comma separated list (no) */
	Hashtable hMapCnum;



	/**
	 * Parse control file
	 */
	public Document parse(String strFilename)
		throws Exception {

		// reset
		Document doc = null;
		lErrors = 0;
		lWarnings = 0;

		try {
			// configuration
			DOMParser p = new DOMParser();
			p.setFeature( "http://xml.org/sax/features/validation", true);
			p.setErrorHandler(this);
			cat.info("Parsing configuration file: " + strFilename);
			p.parse(strFilename);
			doc = p.getDocument();
			// Recoverable validation errors only increment lErrors and let parsing run to the end,
			// so all of them get logged. The count is checked afterwards to stop before setConfig
			// reads a document that failed validation.
			if ( lErrors > 0 ) {
				// error has already been presented to user
				throw new Exception();
			}

			// read configuration
			setConfig(doc);
			return doc;

		} catch ( Exception e ) {
			// already talked to user if from errorhandler
			cat.error(ErrorHandling.getStackTrace(e));
			// Every failure is logged with its stack trace and replaced by one generic message.
			// This includes fatal parse errors, the bare Exception thrown for counted errors, and
			// configuration errors from setConfig or parseHol.
			throw new Exception("Error configuring loadbib");
		}
	}


	/**
	 * Parse holdings configuration file.
	 * @param strFilename Filename.
	 * @return Document.
	 * @throws Exception if something goes wrong with configuration.
	 */
	public Document parseHol(String strFilename)
		throws Exception {

		// configuration
		DOMParser p = new DOMParser();
		p.setFeature("http://xml.org/sax/features/validation", true);
		p.setErrorHandler(this);
		cat.info("Parsing configuration file: " + strFilename);
		p.parse(strFilename);
		Document doc = p.getDocument();

		// if parsing error
		if ( lErrors > 0 ) {
			throw new Exception();
		}

		// read configuration
		setConfigHol(doc);
		return doc;

	}
	

	/*

	 **********************
	 *  Error handling *                                
	 **********************
	 
	 */

	/**
	 * SAX Error handling mechanism.
	 */
	public void warning(SAXParseException exception)	{
		lWarnings++;
		cat.warn(getLocationString(exception) + ": " +
						 exception.getMessage());
	}

	/**
	 * SAX Error handling mechanism.
	 */
	public void error(SAXParseException exception) {
		lErrors++;
		cat.error(getLocationString(exception) + ": " +
						 exception.getMessage());
	}

	/**
	 * SAX Error handling mechanism.
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
		cat.error(getLocationString(exception) + ": " +
							exception.getMessage());
		// Rethrowing stops the parser at the first fatal error. Unlike error(), nothing is
		// counted; the exception itself aborts parse.
		throw exception;
	}

	/**
	 * SAX Error handling mechanism.
	 */
	private static final String getLocationString(SAXParseException ex) {
		StringBuffer str = new StringBuffer();
		String systemId = ex.getSystemId();
		if ( systemId != null ) {
			// Only the last path segment of the system id is kept. For example,
			// "file:/a/b/loadbib.xml" at line 12 becomes "loadbib.xml [line 12]".
			int index = systemId.lastIndexOf('/');
			if ( index != -1 ) {
				systemId = systemId.substring(index + 1);
			}
			str.append(systemId + ' ');
		}
		str.append('[');
		str.append("line ");
		str.append(ex.getLineNumber());
		str.append(']');
		return str.toString();

	}
	

	// getting parameters

	/**
	 * Read module parameters from a list of param nodes.
	 */
	private static final Hashtable getParams(Vector vNodes) {

		// reset
		Hashtable hParams = new Hashtable();

		// read configuration
		for ( int i = 0; i < vNodes.size(); i++ ) {
			Node node = (Node)vNodes.elementAt(i);

			// parameter is <#text>[=<value>]
			String strParam = getNodeValue(node, "param/#text");
			// Only the first '=' separates name from value, so "a=b=c" gives name "a" and value
			// "b=c". Both sides are trimmed, e.g. " limit = 5 " gives "limit" and "5". A repeated
			// name keeps the last value.
			int nPos = strParam.indexOf('=');
			if ( nPos == -1 ) {
				// just a flag
				hParams.put(strParam, "");
			} else {
				// extract param name and value
				hParams.put(
					strParam.substring(0, nPos).trim(),
					strParam.substring(nPos + 1).trim());
			}
		}

		return hParams;
	}


	/**
	 * List parameters sorted by name, one name=value per line.
	 */
	public static String listParams(
		String strMargin,
		Hashtable hParams) {

		// An empty table adds nothing, so a module with no parameters prints just its class line.
		if  ( hParams.size() == 0 ) {
			return "";
		}

		StringBuffer s = new StringBuffer();
		// Copying the keys into a TreeSet gives a stable alphabetical order, since Hashtable
		// iteration order is unspecified. Keys must be Strings for the cast below.
		Set ss = new TreeSet(hParams.keySet());
		Iterator it = ss.iterator();
		while ( it.hasNext() ) {
			String strName = (String)it.next();
			s.append(strMargin + strName + '=' +
							 hParams.get(strName) + '\n');
		}
		return s.toString();
		
	}


	/**
	 * load up module class based on classname in configuration.
	 */
	private static final Object loadModule(String strClass)
		throws Exception {
		
		try {
			// The class needs a public no-argument constructor. Only ClassNotFoundException is
			// reworded; instantiation and access failures propagate unchanged. Callers cast the
			// result and turn a ClassCastException into a "does not implement" message.
			return Class.forName(strClass).newInstance();
		} catch ( ClassNotFoundException e ) {
			throw new Exception("Class not found: " +
													e.getMessage());
		}

	}


	/**
	 * Set configuration values from Document content
	 */
	private final void setConfig(Document doc)
		throws Exception {

		// loadfrom
		String strFileMode = null;
		strControlFile =
			DocumentUtil.getNodeValue(doc, "loadbib/controlfile/#text");
		Node nodeLoadfrom =
			DocumentUtil.getNode(doc, "loadbib/loadfrom");
		Node nodeS =
			DocumentUtil.getNode(nodeLoadfrom, "loadfrom/server");
		// The presence of a server element alone selects server mode; without it the loadfrom
		// element is read as file mode.
		if ( nodeS != null ) {
			// remote server mode
			nLoadfrom = LOADFROM_SERVER;
			strLoadfromServer =
				DocumentUtil.getNodeValue(nodeS, "server/#attr/server");
			strLoadfromLibrary =
				DocumentUtil.getNodeValue(nodeS, "server/#attr/library");
			strLoadfromMatch =
				DocumentUtil.getNodeValue(nodeS, "server/#attr/match");
			strLoadfromUser =
				DocumentUtil.getNodeValue(nodeS, "server/#attr/user");
			strLoadfromPassword =
				DocumentUtil.getNodeValue(nodeS, "server/#attr/password");

			String strInt =
				DocumentUtil.getNodeValue(nodeS, "server/#attr/delay");
			// Delay defaults to 0 when the attribute is absent. A value that is not an integer
			// aborts configuration rather than falling back to 0.
			nLoadfromDelay = 0;
			if ( strInt != null ) {
				try {
					nLoadfromDelay = new Integer(strInt).intValue();
				} catch ( Exception e ) {
					throw new Exception(
						"Invalid integer for 'delay': "+ strInt);
				}
			}
			
			// optional cat level
			strLoadfromCatLevel = null;
			Node nodeCatLevel =
				DocumentUtil.getNode(nodeS, "server/catlevel");
			if ( nodeCatLevel != null ) {
				strLoadfromCatLevel =
					DocumentUtil.getNodeValue(
						nodeCatLevel, "catlevel/#text");
				// The cat level must be exactly two characters; any other length aborts
				// configuration.
				if ( strLoadfromCatLevel.length() != 2 ) {
					throw new Exception("<catlevel> must be 2 characters.");
				}

			}

		} else {
			// file mode
			nLoadfrom = LOADFROM_FILE;
			Node nodeF =
				DocumentUtil.getNode(nodeLoadfrom, "loadfrom/file");
			strLoadfromFile =
				DocumentUtil.getNodeValue(nodeF, "file/#attr/name");
			strFileMode = "file/#attr/type";
			String strFileType =
				DocumentUtil.getNodeValue(nodeF, strFileMode);
			// The match is exact and case-sensitive; any type other than "marc" is treated as
			// Aleph sequential.
			if ( strFileType.equals("marc") ) {
				nLoadfromFileType = FILETYPE_MARC;
				strLoadfromFileLibrary =
					DocumentUtil.getNodeValue(nodeF, "file/#attr/library");
				// The marc type carries no default library, so the attribute is required in that
				// case only.
				if ( strLoadfromFileLibrary == null ) {
					throw new Exception (
						"Attribute 'library' for < file> is required when type=\"marc\"");
				}

			} else {
				nLoadfromFileType = FILETYPE_ALEPHSEQ;
			}
		}

		Node nodeToServer =
			DocumentUtil.getNode(doc, "loadbib/loadto");
		Node nodeTS =
			DocumentUtil.getNode(nodeToServer, "loadto/toserver");
		if ( nodeTS != null ) {
			// remote server mode
			nLoadto = LOADTO_SERVER;
			strLoadtoServer =
				DocumentUtil.getNodeValue(nodeTS, "toserver/#attr/server");
			strLoadtoLibrary =
				DocumentUtil.getNodeValue(nodeTS, "toserver/#attr/library");
			strLoadtoHolLibrary =
				DocumentUtil.getNodeValue(nodeTS, "toserver/#attr/hollibrary");
			strLoadtoAdmLibrary =
				DocumentUtil.getNodeValue(nodeTS, "toserver/#attr/admlibrary");
			strLoadtoMatch =
				DocumentUtil.getNodeValue(nodeTS, "toserver/#attr/match");
			strLoadtoUser =
				DocumentUtil.getNodeValue(nodeTS, "toserver/#attr/user");
			strLoadtoPassword =
				DocumentUtil.getNodeValue(nodeTS, "toserver/#attr/password");
			// optional cat level
			strLoadtoCatLevel = null;
			Node nodeCatLevel =
				DocumentUtil.getNode(nodeTS, "toserver/catlevel");
			if ( nodeCatLevel != null ) {
				strLoadtoCatLevel =
					DocumentUtil.getNodeValue(
						nodeCatLevel, "catlevel/#text");
				if ( strLoadtoCatLevel.length() != 2 ) {
					throw new Exception("<catlevel> must be 2 characters.");
				}
			}

			// optional add 950
			strLoadto950 = null;
			Node nodeTer =
				DocumentUtil.getNode(nodeTS, "toserver/add950");
			if ( nodeTer != null ) {
				strLoadto950 =
					DocumentUtil.getNodeValue(
						nodeTer, "add950/#text");
			}

			// immediate indexing
			fImmediateIndexing = true;
			Node nodeII =
				DocumentUtil.getNode(nodeTS, "toserver/noimmediateindexing");
			if ( nodeII != null ) {
				// no immediate indexing
				fImmediateIndexing = false;
			}

			// require barcode
			fRequireBarcode = true;
			Node nodeRB =
				DocumentUtil.getNode(nodeTS, "toserver/norequirebarcode");
			if ( nodeRB != null ) {
				// no barcode required
				fRequireBarcode = false;
			}

			// Hols
			fHols = true;
			Node nodeNH =
				DocumentUtil.getNode(nodeTS, "toserver/nohols");
			if ( nodeNH != null ) {
				// no hols
				fHols = false;
			}

			// Items
			fItems = true;
			Node nodeNI =
				DocumentUtil.getNode(nodeTS, "toserver/noitems");
			if ( nodeNI != null ) {
				// no items
				fItems = false;
			}

			// Hol configuration file
			strLoadtoHolFile = "toserver/hol-file/#text";
			// The value is null when hol-file is absent, which skips parseHol and the holdings
			// section of toString.
			strLoadtoHolFile =
				DocumentUtil.getNodeValue(nodeTS, strLoadtoHolFile);
			if ( strLoadtoHolFile != null ) {
				// The holdings file is parsed during setConfig, so hMap049 and hMapCnum are filled
				// before parse returns. Any error in it aborts the whole configuration.
				parseHol(strLoadtoHolFile);
			}
			
		} else {
			// file mode
			nLoadto = LOADTO_FILE;
			Node nodeF =
				DocumentUtil.getNode(nodeToServer, "loadto/file");
			strLoadtoFile =
				DocumentUtil.getNodeValue(nodeF, "file/#attr/name");
			strFileMode = "file/#attr/type";
			String strFileType =
				DocumentUtil.getNodeValue(nodeF, strFileMode);
			if ( strFileType.equals("marc") ) {
				nLoadtoFileType = FILETYPE_MARC;
			} else {
				nLoadtoFileType = FILETYPE_ALEPHSEQ;
			}
		}

		// report file
		strRepBase = "loadbib/report/#attr/base";
		strRepBase =
			DocumentUtil.getNodeValue(doc, strRepBase);

		// report ext
		strRepExt = "loadbib/report/#attr/ext";
		strRepExt =
			DocumentUtil.getNodeValue(doc, strRepExt);


		// main modules
		Node nodeModules;
		// The path is read from the document root regardless of loadto mode. This has an effect
		// only when a toserver element exists.
		Node nodeM = getNode(doc, "loadbib/loadto/toserver/tomodules");

		// defaults
		oMatch = new Ongoing();
		hMatch = new Hashtable();
		oOverlay = new Ongoing();
		hOverlay = new Hashtable();
		oEditDoc = new Ongoing();
		hEditDoc = new Hashtable();
		oHolding = new Ongoing();
		hHolding = new Hashtable();
		oRecord = new Ongoing();
		hRecord = new Hashtable();
		oPost = new Ongoing();
		hPost = new Hashtable();
		oAuxiliary = new Ongoing();
		hAuxiliary = new Hashtable();
		
		if ( nodeM != null ) {

			// match
			nodeModules = getNode(nodeM, "tomodules/match");
			if ( nodeModules != null ) {
				String strClass = "match/#attr/class";
				strClass = getNodeValue(nodeModules, strClass);
				try {
					oMatch = (Match)loadModule(strClass);
				} catch ( ClassCastException e ) {
					throw new Exception(
						strClass + " does not implement " +
						"edu.umd.lims.aleph.loadbib.Match");
				}
				Vector vNodes =
					getNodes(nodeModules, "match/param");
				hMatch = getParams(vNodes);
			}

			// overlay
			nodeModules = getNode(nodeM, "tomodules/overlay");
			if ( nodeModules != null ) {
				String strClass = "overlay/#attr/class";
				strClass = getNodeValue(nodeModules, strClass);
				try {
					oOverlay = (Overlay)loadModule(strClass);
				} catch ( ClassCastException e ) {
					throw new Exception(
						strClass + " does not implement " +
						"edu.umd.lims.aleph.loadbib.Overlay");
				}
				Vector vNodes =
					getNodes(nodeModules, "overlay/param");
				hOverlay = getParams(vNodes);
			}

			// editdoc
			nodeModules = getNode(nodeM, "tomodules/editdoc");
			if ( nodeModules != null ) {
				String strClass = "editdoc/#attr/class";
				strClass = getNodeValue(nodeModules, strClass);
				try {
					oEditDoc = (EditDoc)loadModule(strClass);
				} catch ( ClassCastException e ) {
					throw new Exception(
						strClass + " does not implement " +
						"edu.umd.lims.aleph.loadbib.Editdoc");
				}
				Vector vNodes =
					getNodes(nodeModules, "editdoc/param");
				hEditDoc = getParams(vNodes);
			}

			// holding
			nodeModules = getNode(nodeM, "tomodules/holding");
			if ( nodeModules != null ) {
				String strClass = "holding/#attr/class";
				strClass = getNodeValue(nodeModules, strClass);
				try {
					oHolding = (Holding)loadModule(strClass);
				} catch ( ClassCastException e ) {
					throw new Exception(
						strClass + " does not implement " +
						"edu.umd.lims.aleph.loadbib.Holding");
				}
				Vector vNodes =
					getNodes(nodeModules, "holding/param");
				hHolding = getParams(vNodes);
			}

			// record
			nodeModules = getNode(nodeM, "tomodules/record");
			if ( nodeModules != null ) {
				String strClass = "record/#attr/class";
				strClass = getNodeValue(nodeModules, strClass);
				try {
					oRecord = (Record)loadModule(strClass);
				} catch ( ClassCastException e ) {
					throw new Exception(
						strClass + " does not implement " +
						"edu.umd.lims.aleph.loadbib.Record");
				}
				Vector vNodes =
					getNodes(nodeModules, "record/param");
				hRecord = getParams(vNodes);
			}

			// post
			nodeModules = getNode(nodeM, "tomodules/post");
			if ( nodeModules != null ) {
				String strClass = "post/#attr/class";
				strClass = getNodeValue(nodeModules, strClass);
				try {
					oPost = (Post)loadModule(strClass);
				} catch ( ClassCastException e ) {
					throw new Exception(
						strClass + " does not implement " +
						"edu.umd.lims.aleph.loadbib.Post");
				}
				Vector vNodes =
					getNodes(nodeModules, "post/param");
				hPost = getParams(vNodes);
			}

			// auxiliary
			nodeModules = getNode(nodeM, "tomodules/auxiliary");
			if ( nodeModules != null ) {
				String strClass = "auxiliary/#attr/class";
				strClass = getNodeValue(nodeModules, strClass);
				try {
					oAuxiliary = (Auxiliary)loadModule(strClass);
				} catch ( ClassCastException e ) {
					throw new Exception(
						strClass + " does not implement " +
						"edu.umd.lims.aleph.loadbib.Auxiliary");
				}
				Vector vNodes =
					getNodes(nodeModules, "auxiliary/param");
				hAuxiliary = getParams(vNodes);
			}			
		}

		// general modules

		nodeModules = getNode(doc, "loadbib/modules");

		// defaults
		oAssignCampus = new Ongoing();
		hAssignCampus = new Hashtable();

		if ( nodeModules != null ) {
			
			// assigncampus
			nodeModules = getNode(nodeModules, "modules/acampus");
			if ( nodeModules != null ) {
				String strClass = "acampus/#attr/class";
				strClass = getNodeValue(nodeModules, strClass);
				try {
					oAssignCampus = (AssignCampus)loadModule(strClass);
				} catch ( ClassCastException e ) {
					throw new Exception(
						strClass + " does not implement " +
						"edu.umd.lims.aleph.loadbib.AssignCampus");
				}
				Vector vNodes =
					getNodes(nodeModules, "acampus/param");
				hAssignCampus = getParams(vNodes);
			}

		}
	}
		

	/**
	 * Set configuration values from Document content for
	 * holdings configuration.
	 * @param doc Document.
	 * @throws Exception if something goes wrong.
	 */
	private final void setConfigHol(Document doc)
		throws Exception {
		
		// load 049 -> location instructions
		Vector vMap049 = getNodes(doc, "loadbib-hol/map049");
		for ( int i = 0; i < vMap049.size(); i++ ) {
			Node node = (Node)vMap049.elementAt(i);
			String co = getNodeValue(node, "map049/#attr/co");
			String st = getNodeValue(node, "map049/#attr/st");
			String sl = getNodeValue(node, "map049/#attr/sl");
			String cl = getNodeValue(node, "map049/#attr/cl");
			String is = getNodeValue(node, "map049/#attr/is");
			String ma = getNodeValue(node, "map049/#attr/ma");
			String ip = getNodeValue(node, "map049/#attr/ip");

			// store key as co + st (if st exists)
			String key = co + ( st == null ? "" : "--" + st );

			// and sl, cl, is, ma, and ip as value in hashtable
			Vector values = new Vector();
			values.add(sl);
			values.add(cl);
			values.add(is);
			values.add(ma);
			values.add(ip == null ? "" : ip);

			// hash table
			hMap049.put(key, values);
		}

		// load mapcnum co -> list of no values
		Vector vMapCnum = getNodes(doc, "loadbib-hol/mapcnum");
		for ( int i = 0; i < vMapCnum.size(); i++ ) {
			Node node = (Node)vMapCnum.elementAt(i);
			String co = getNodeValue(node, "mapcnum/#attr/co");
			String no = getNodeValue(node, "mapcnum/#attr/no");

			// split no as comma separated list
			StringTokenizer st = new StringTokenizer(no, ",");
			String sa[] = new String[st.countTokens()];
			int j = 0;
			while ( st.hasMoreTokens() ) {
				sa[j] = st.nextToken();
				j++;
			}
			
			// hash table
			hMapCnum.put(co, sa);
		}
	}
	

	/**
	 * Readable listing of the configuration.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer();

		// all entries
		str.append("==========================\n");
		str.append("Loadfrom:\n");
		if ( nLoadfrom == LOADFROM_SERVER ) {
			str.append("  Server:    " + strLoadfromServer + '\n');
			str.append("  Library:   " + strLoadfromLibrary + '\n');
			str.append("  User:      " + strLoadfromUser + '\n');
			// The password is masked whenever it is set; when unset, "null" is printed.
			str.append("  Password:  " + ( strLoadfromPassword != null ? "********" : null ) + '\n');
			str.append("  Match:     " + strLoadfromMatch + '\n');
			str.append("  Delay:     " + nLoadfromDelay + '\n');
			if ( strLoadfromCatLevel != null ) {
				str.append("  Cat Level: " + strLoadfromCatLevel + '\n');
			}
		} else {
			str.append("  File:    " + strLoadfromFile + '\n');
			str.append("  Type:    " +
				( nLoadfromFileType == FILETYPE_MARC ?
					"Marc" : "Aleph Sequential") + '\n');
			if ( nLoadfromFileType == FILETYPE_MARC ) {
				str.append("  Library: " + strLoadfromFileLibrary + '\n');
			}
		}
		str.append("\n");

		str.append("Loadto:\n");
		if ( nLoadto == LOADTO_SERVER ) {
			str.append("  Server:      " + strLoadtoServer + '\n');
			str.append("  Bib Library: " + strLoadtoLibrary + '\n');
			str.append("  Hol Library: " + strLoadtoHolLibrary + '\n');
			str.append("  Adm Library: " + strLoadtoAdmLibrary + '\n');
			str.append("  User:        " + strLoadtoUser + '\n');
			str.append("  Password:    " + ( strLoadtoPassword != null ? "********" : null ) + '\n');
			str.append("  Modules:\n");
			// Modules are listed only in server mode, though they are loaded in both modes.
			str.append("    match:     " + oMatch.getClass().getName() + '\n');
			str.append(listParams("      ", hMatch));
			str.append("    overlay:   " + oOverlay.getClass().getName() + '\n');
			str.append(listParams("      ", hOverlay));
			str.append("    editdoc:   " + oEditDoc.getClass().getName() + '\n');
			str.append(listParams("      ", hEditDoc));
			str.append("    holding:   " + oHolding.getClass().getName() + '\n');
			str.append(listParams("      ", hHolding));
			str.append("    record:    " + oRecord.getClass().getName() + '\n');
			str.append(listParams("      ", hRecord));
			str.append("    post:      " + oPost.getClass().getName() + '\n');
			str.append(listParams("      ", hPost));
			str.append("    auxiliary: " + oAuxiliary.getClass().getName() + '\n');
			str.append(listParams("      ", hAuxiliary));
			if ( strLoadtoCatLevel != null ) {
				str.append("  Cat Level:   " + strLoadtoCatLevel + '\n');
			}
			if ( strLoadto950 != null ) {
				str.append("  950:         " + strLoadto950 + '\n');
			}
			if ( ! fImmediateIndexing ) {
				str.append("  No immediate indexing\n");
			}
			if ( ! fRequireBarcode ) {
				str.append("  Don't require a barcode\n");
			}
			if ( ! fHols ) {
				str.append("  No Hol creation or attachment\n");
			}
			if ( ! fItems ) {
				str.append("  No Item creation\n");
			}
			if ( strLoadtoHolFile != null ) {
				str.append("  Default HOL/Item values:\n");
				str.append("    File:          " + strLoadtoHolFile + '\n');
				str.append("    049 mappings:  " + hMap049.size() + '\n');
				str.append("    Cnum mappings: " + hMapCnum.size() + '\n');
				str.append("\n");
			}
		} else {
			str.append("  File:  " + strLoadtoFile + '\n');
			str.append("  Type:  " +
				( nLoadtoFileType == FILETYPE_MARC ?
					"Marc" : "Aleph Sequential") + '\n');
		}
		str.append("\n");
		if ( strRepBase != null ) {
			// The file name is base + ext + ".xml". For example, base "rep" and ext "-1" give
			// "rep-1.xml"; a missing ext adds nothing.
			str.append("Report File:  " + strRepBase +
				( strRepExt != null ? strRepExt : "" ) + ".xml" + '\n');
		}
		if ( strControlFile != null ) {
			str.append("Control File: " + strControlFile + '\n');
		}

		// general modules
		str.append("\n");
		str.append("Modules:\n");
		str.append("  acampus: " + oAssignCampus.getClass().getName() + '\n');
		str.append(listParams("    ", hAssignCampus));

		str.append("==========================\n");
		return str.toString();
	}

	
	/**
	 * Parse the control file given as first argument and log the result.
	 */
	public static void main(String args[]) {

		// store all logging messages
		ErrorHandling.setDefaultLogging();
		cat.info("Using default logging");

		try {
			Config config = new Config();
			// A missing argument raises ArrayIndexOutOfBoundsException, which the general handler
			// below prints.
			config.parse(args[0]);
			cat.info(config);

		} catch ( SAXException e ) {
			// fatalError already told user
			if ( e.getException() != null ) {
				e.getException().printStackTrace(System.err);
			} else {
				e.printStackTrace(System.err);
			}

		} catch( Exception e ) {
			// parse already logged the cause
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Reset the configuration
	 */
	private final void reset() {
		strControlFile = null;
		
		// -1 marks the mode and type fields as unset, distinct from the valid values 0 and 1.
		nLoadfrom = -1;
		
		strLoadfromServer = null;
		strLoadfromMatch = null;
		strLoadfromLibrary = null;
		strLoadfromUser = null;
		strLoadfromPassword = null;
		strLoadfromCatLevel = null;
		nLoadfromDelay = -1;
		
		strLoadfromFile = null;
		strLoadfromFileLibrary = null;
		nLoadfromFileType = -1;
		
		nLoadto = -1;
		
		strLoadtoServer = null;
		strLoadtoMatch = null;
		strLoadtoLibrary = null;
		strLoadtoHolLibrary = null;
		strLoadtoAdmLibrary = null;
		strLoadtoUser = null;
		strLoadtoPassword = null;
		strLoadtoCatLevel = null;
		strLoadto950 = null;
		
		strLoadtoFile = null;
		nLoadtoFileType = -1;

		fImmediateIndexing = true;
		fRequireBarcode = true;
		fHols = true;
		fItems = true;

		strLoadtoHolFile = null;
		
		strRepBase = null;
		strRepExt = null;

		oAssignCampus = null;
		hAssignCampus = null;

		oMatch = null;
		hMatch = null;
		oOverlay = null;
		hOverlay = null;
		oEditDoc = null;
		hEditDoc = null;
		oHolding = null;
		hHolding = null;
		oRecord = null;
		hRecord = null;
		oPost = null;
		hPost = null;
		oAuxiliary = null;
		hAuxiliary = null;

		// These tables are created here rather than nulled, because setConfigHol adds entries
		// without creating them and toString reads their sizes. Only the constructor calls reset;
		// parse clears just the two counters.
		hMap049 = new Hashtable();
		hMapCnum = new Hashtable();
	}


	/**
	 * Configuration constructor
	 */
	public Config() {
		reset();
	}

	
}
