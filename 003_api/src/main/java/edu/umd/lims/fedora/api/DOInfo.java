package edu.umd.lims.fedora.api;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleNamespaceContext;

/**
 * Wraps a doInfo document loaded from a classpath template. Every lookup goes through an XPath
 * that uses the doInfo prefix, so the document's elements must be in the namespace registered in
 * init.
 */
public class DOInfo {
	private static Logger log =
		Logger.getLogger(edu.umd.lims.fedora.api.DOInfo.class.getName());
	private Document doc;

	private DocumentFactory df;
	private HashMap URImap;

	// returns the DOINFO; note that you can make changes
	// directly to this document object
	public Document getDOInfo()
	{
		log.debug("inside getDOInfo");
		return doc;
	}
	// sets the DOINFO to the given document
	// note: this does not verify that the DOINFO is valid
	public void setDOInfo(Document toDoc)
	{
		if (toDoc == null) {
			// A null argument loads a fresh template instead of storing null, so the getters and
			// setters still have a document to query.
			doc = createDOInfo();
		} else {
			doc = toDoc;
		}
	}

	// create the DOINFO template
	// this template is stored as a template file
	// on the classpath
	public Document createDOInfo()
	{
		Document doinfo = null;
		SAXReader reader = new SAXReader();
		InputStream tempstream = this.getClass().getClassLoader()
			.getResourceAsStream("templates/doinfo.xml");

		try
		{
			// If parsing fails, only an error is logged and null is returned, so a caller such as
			// the constructor is left holding a null document.
			doinfo = reader.read(tempstream);
		}
		catch (DocumentException de)
		{
			// error reading the document
			log.error("error reading document");
		}

		return doinfo;
	}

	
	// update the status of this object
	// get the status and just set its string value
	// in an DOInfo this is the element which says doInfo:status
	public void updateStatus(String s)
	{
		log.debug("inside updateStatus");

		// selectSingleNode returns null when the document has no status element, and setText then
		// throws a NullPointerException. The template must contain this element.
		Element status = (Element)this.getXPath("/doInfo:doInfo/doInfo:status").selectSingleNode(doc);
		status.setText(s);
	}
	
	// getStatus: return the value of the statusNode
	public String getStatus()
	{
		Element status = (Element)this.getXPath("/doInfo:doInfo/doInfo:status").selectSingleNode(doc);

		return status.getText();
	}


	// update the type of this object
	// in an DOInfo this is the element which says doInfo:type
	public void updateType(String s)
	{
		Element type = (Element)this.getXPath("/doInfo:doInfo/doInfo:type").selectSingleNode(doc);
		type.setText(s);
	}
	
	// getType: return the value of the typeNode
	public String getType()
	{
		Element type = (Element)this.getXPath("/doInfo:doInfo/doInfo:type").selectSingleNode(doc);

		return type.getText();
	}
	

	// return the entire document AsXML
	public String toString()
	{
		return doc.asXML();
	}

	//
	// set up our hash map of namespaces
	// this is used to create our XPaths
	//
	
	private final void init()
	{
		// This prefix must match the one used in every XPath string in this class. The URI must
		// match the document's namespace, or every lookup finds nothing.
		URImap.put("doInfo", "http://www.itd.umd.edu/fedora/doInfo");
	}

	private final XPath getXPath(String s)
	{
		XPath xp = df.createXPath(s);
		xp.setNamespaceContext(new SimpleNamespaceContext(URImap));

		return xp;
	}
	
	private final void initFields()
	{
		df = DocumentFactory.getInstance();
		URImap = new HashMap();
	}

	// we create this object with the specified type and status
	public DOInfo (String typeName, String statusName)
	{
		//This must be run before any instance method is called
		initFields();
		// initFields must run before init, because it creates URImap. Both must run before any
		// XPath is built, since getXPath reads df and URImap.
		init();
		
		log.debug("creating DOInfo");
		doc = createDOInfo();  // create our doinfo template
		updateStatus(statusName); // set the new name and value
		updateType(typeName);     // set the new type and value
	}

	// we create a generic DOInfo object <Generic, UMD_GENERIC>
	public DOInfo ()
	{
		this("Generic", "UMD_GENERIC");
	}
	// we create one from a given document, or from
	// the template if none is given
	
	public DOInfo (Document toDoc)
	{
		//This must be run before any instance method is called
		initFields();
		init();
		
		if (toDoc == null) {
			doc = createDOInfo();  // create a boiler plate doinfo template
		} else {
			// The caller's document object is stored as is, so later changes on either side are
			// visible to the other.
			doc = toDoc;
		}
	}

}
