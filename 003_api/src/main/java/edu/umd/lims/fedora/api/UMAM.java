/*
 * Wraps an administrative-metadata XML document and checks it against XPath rules loaded from a
 * classpath template. Every constructor runs initFields, then init, then installs a document, so
 * the factory and the namespace map exist before any XPath is built. A null document is replaced
 * by a fresh one holding only an empty pid. validate reads its rules from templates/umamRules.xml
 * on each call and tests each one against the held document.
 */
package edu.umd.lims.fedora.api;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleNamespaceContext;

/**
 * <p>This class provides an abstraction to a UMAM object.</p>
 */
public class UMAM {
    private static Logger log = Logger.getLogger(UMAM.class);

    /**
     * The metadata being wrapped; the constructors and setUMAM never leave it null.
     */
    private Document doc;
    private DocumentFactory documentFactory;
    /**
     * Prefix-to-URI map shared by every XPath this class builds; init fills it.
     */
    private HashMap uriMap;

    public Document getUMAM() {
	return doc;
    }

    public void setUMAM(Document doc) {
	if (doc == null) {
	    this.doc = createUMAM(null);
	} else {
	    this.doc = doc;
	}
    }

    /**
     * Builds adminMeta with one pid child; a null pid becomes empty text, so createUMAM(null)
     * gives a pid element with no text.
     */
    public Document createUMAM(String pid) {
	Document doc;
        doc = DocumentHelper.createDocument();
        doc.addElement("adminMeta").addElement("pid").addText(pid == null ? "" : pid);
	return doc;
    }

    /**
     * Returns the text of each rule whose XPath is false on the held document, in template order;
     * an empty list means every rule held.
     */
    public List validate() {
	List l;
	XPath xp;

	String rule;

	Document rules = null;

	l = new ArrayList();

	SAXReader reader = new SAXReader();
	InputStream inputStream =
	    this.getClass().getClassLoader().getResourceAsStream("templates/umamRules.xml");
	try {
	    rules = reader.read(inputStream);
	} catch (DocumentException e) {
	    log.error("error reading document");
	}

	xp = getXPath("/umam:umam/umam:umamValidation/umam:rule");
	Iterator i = xp.selectNodes(rules).iterator();
	while (i.hasNext()) {
	    rule = ((Element)i.next()).getText();
	    // Each rule's text is itself an XPath expression, compiled with the same namespace map so
	    // it may use the umam prefix.
	    xp = getXPath(rule);
	    if (! xp.booleanValueOf(doc)) {
		l.add(rule);
	    }
	}

	return l;
    }

    private final void init() {
	// add the namespaces
	uriMap.put("umam",
		   "http://www.itd.umd.edu/fedora/umam");
    }

    /**
     * Binds prefixes through uriMap, so init must already have run.
     */
    private final XPath getXPath(String pathExpr) {
        XPath xpath = documentFactory.createXPath(pathExpr);
        xpath.setNamespaceContext(new SimpleNamespaceContext(uriMap));
        return xpath;
    }

    private final void initFields() {
	documentFactory = DocumentFactory.getInstance();
	uriMap = new HashMap();
    }

    public UMAM() {
        this.initFields();
	this.init();
	doc = createUMAM(null);
    }

    public UMAM(String pid) {
        this.initFields();
	this.init();
	doc = createUMAM(pid);
    }

    public UMAM(Document d) {
	this.initFields();
	this.init();
	if (d == null) {
	    doc = createUMAM(null);
	} else {
	    doc = d;
	}
    }
}
