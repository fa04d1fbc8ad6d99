package edu.umd.lims.fedora.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jaxen.SimpleNamespaceContext;

/**
 * Wraps a UMDM descMeta document and checks it against collection rules.
 */
public class UMDM {
   //Static Variables
	private static Logger log = Logger.getLogger(UMDM.class.getName());

   //Instance Variables
   private Document doc;       //The UMDM xml document
   private DocumentFactory df; //Document factory to create xml elements
   private HashMap URImap;     //Map of namespaces to resolve xpaths     


   //Methods

   
   /**
    * Returns the UMDM XML Document
    *
    * @return The UMDM Document
    */
   public Document getUMDM() {
	return doc;
   }

   /**
    * Sets the UMDM document
    *
    * @param d The UMDM document
    */
   public void setUMDM(Document d) {
	// A null argument gets a fresh empty document, so doc is not null afterwards.
	if(d == null) {
	    doc = createUMDM(null);
	} else {
	   doc = d;
	}
   }

   /**
    * Sets the Fedora pid
    *
    * @param p The object's pid
    */
   public void setPid(String p) {

		// Only updates an existing pid node; createUMDM(pid, handle) adds one, createUMDM(pid) none.
		if (doc==null) return;
		Node n = doc.selectSingleNode("/descMeta/pid");
		if (n != null) n.setText(p);
   }

   /**
    * Sets the UMD Handle
    *
    * @param h The object's handle
    */
   public void setHandle(String h) {

		// Only updates an existing handle identifier node; none is created.
		if (doc==null) return;
		Node n = doc.selectSingleNode("/descMeta/identifier[@type='handle']");
		if (n != null) n.setText(h);
   }


   /**
    * Creates and returns an empty UMDM document
    */
   public Document createUMDM(String pid) {
	// Holds only the descMeta root with xml:lang="en".
	Document doc = DocumentHelper.createDocument();
	Element root = doc.addElement("descMeta");
	root.addAttribute("xml:lang", "en");
	return doc;
   }

   /**
    * Creates and returns a UMDM document holding only the pid and the handle
    */
   public Document createUMDM(String pid, String handle) {
	Document doc = DocumentHelper.createDocument();
	Element root = doc.addElement("descMeta");
	root.addAttribute("xml:lang", "en");
	root.addElement("pid").addText(pid);
	root.addElement("identifier").addAttribute("type", "handle").addText(handle);
	return doc;
   }


   /**                                                                                  
    * Validates this UMDM document against a list of rules.                       
    *                                                                                  
    * @param collection conatin the collection UMAM file with the
    * 		         validation rules to check against 
    * @return A List of ValidationRule objects that represent
    *         the valdition rules which were not satisfied.    
    */
   public List validate(Collection collection) {

	//List is empty, but not null, if all rules are
	//satisfied.
	List ruleList = new ArrayList();
      
	//Grab rules from the incoming collection object
	List rules = collection.getValidationRules();
	Iterator i = rules.iterator();
	while (i.hasNext()) {
	    ValidationRule rule = (ValidationRule)i.next();
	    XPath xPath = getXPath(rule.getRule());
	    // Each rule is an XPath taken as a boolean against the whole document.
	    boolean valid = xPath.booleanValueOf(doc);
	    if (!valid) ruleList.add(rule);
	}
	return ruleList;
   }

   //Private methods

   private final XPath getXPath(String s) {
	XPath xpath = df.createXPath(s);	
	// URImap is left empty by init, so rule XPaths get no prefix bindings.
	xpath.setNamespaceContext(new SimpleNamespaceContext(URImap));
	return xpath;
   }


   //Constructors

   private final void init() {
	df = DocumentFactory.getInstance();
	URImap = new HashMap();
   }

   public UMDM() {
	init();
	doc = createUMDM(null);
   }

	public UMDM(String pid) {
	   init();
	   doc = createUMDM(pid);
	}

	public UMDM(String pid, String handle) {
	   init();
	   doc = createUMDM(pid, handle);
	}

	public UMDM(Document d) {
	   init();
	   log.debug("creating umdm");
	   if(d == null) {
	       doc = createUMDM(null);
	   } else {
	       doc = d;
	   }
	}
}
