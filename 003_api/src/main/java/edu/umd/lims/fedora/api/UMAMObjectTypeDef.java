/*
 * Holds a type-definition XML document in the UMAMObjectTypeDef namespace, with validation rules
 * under umamValidation and display rules under umamDisplay. It converts between those rule
 * elements and ValidationRule and DisplayRule objects. Getters walk each rule's children by name,
 * and setters clear all rules of one kind before appending the given ones. merge appends another
 * document's rules after the current ones; getUMAMRules uses it to layer type rules over a base
 * template. Constructors run initFields then init, so the namespace map exists before any XPath is
 * compiled.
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
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleNamespaceContext;

/**
 * <p>This class provides an abstraction to a UMAMObjectTypeDef.</p>
 */
public class UMAMObjectTypeDef {
    private static Logger log = Logger.getLogger(UMAMObjectTypeDef.class.getName());

    /**
     * The definition document; it is null if the default template could not be parsed.
     */
    private Document doc;
    private DocumentFactory documentFactory;
    private HashMap uriMap;

    public Document getUMAMObjectTypeDef() {
	return doc;
    }

    public void setUMAMObjectTypeDef(Document d) {
	if (d == null) {
	    doc = createUMAMObjectTypeDef();
	} else {
	    doc = d;
	}
    }

    /**
     * Loads templates/umamObjectTypeDef.xml; on a parse error it logs and returns null instead of
     * throwing.
     */
    public Document createUMAMObjectTypeDef() {
	Document d = null;
	SAXReader reader = new SAXReader();
	InputStream inputStream =
	    this.getClass().getClassLoader().getResourceAsStream("templates/umamObjectTypeDef.xml");
	try {
	    d = reader.read(inputStream);
	} catch (DocumentException e) {
	    log.error("error reading document");
	}
	return d;
    }

    /**
     * Unlike createUMAMObjectTypeDef, this throws on a parse error. doc is replaced only after a
     * successful read, so a failure leaves the previous definition in place.
     */
    public void setToBaseUMAMObjectTypeDef() throws FedoraAPIException {
	Document d;
	d = null;
	SAXReader reader = new SAXReader();
	InputStream inputStream =
	    this.getClass().getClassLoader().getResourceAsStream("templates/baseUMAMObjectTypeDef.xml");
	try {
	    d = reader.read(inputStream);
	} catch (DocumentException e) {
	    throw new FedoraAPIException("Unable to set to base UMAMObjectTypeDef", e);
	}
	doc = d;
    }

    /**
     * Returns one ValidationRule per rule element, in document order. Children named test, error,
     * formElement and formTab fill the matching fields, and other children are ignored. A rule
     * with none of these children still yields a ValidationRule, with none of its setters called.
     */
    public List getValidationRules() {
	List l;
	ValidationRule b;
	Element e;
	String childName;

	l = new ArrayList();
	/* Note that this returns elements, not the attributes. */
	XPath xp = getXPath("/UMAMObjectTypeDef:umamobjecttypedef/UMAMObjectTypeDef:umamValidation/UMAMObjectTypeDef:rule");
	Iterator i = xp.selectNodes(doc).iterator();
	while (i.hasNext()) {
	    b = new ValidationRule();
	    Iterator j = ((Element)i.next()).elementIterator();
	    while(j.hasNext()) {
		e = ((Element)j.next());
		childName = e.getName();
		if (childName.equals("test")) {
		    b.setRule(e.getText());
		} else if (childName.equals("error")) {
		    b.setError(e.getText());
		} else if (childName.equals("formElement")) {
		    b.setFormElement(e.getText());
		} else if (childName.equals("formTab")) {
		    b.setFormTab(e.getText());
		}
	    }
	    l.add(b);
	}

	return l;
    }

    public void removeAllValidationRules() {
	/* Note that this returns elements, not the attributes. */
	XPath xp = getXPath("/UMAMObjectTypeDef:umamobjecttypedef/UMAMObjectTypeDef:umamValidation/UMAMObjectTypeDef:rule");
	Iterator i = xp.selectNodes(doc).iterator();
	while (i.hasNext()) {
	    ((Element)i.next()).detach();
	}
    }

    /**
     * Detaches every rule whose test text equals rule exactly, not just the first. The matches are
     * collected before any detach, so removing one does not disturb the loop. rule must not be
     * null.
     */
    public void removeValidationRule(String rule) {
	/* What happens if there's more than one of a certain rule */
	XPath xp = getXPath("/UMAMObjectTypeDef:umamobjecttypedef/UMAMObjectTypeDef:umamValidation/UMAMObjectTypeDef:rule/UMAMObjectTypeDef:test");
	Iterator i = xp.selectNodes(doc).iterator();
	while (i.hasNext()) {
	    Element e = (Element)i.next();
	    if (rule.equals(e.getText())) {
		e.getParent().detach();
	    }
	}
    }


    /**
     * Appends a rule element at the end of umamValidation, which must already exist. Null fields
     * are left out, so a rule with only a test and an error gets just those two children.
     */
    public void addValidationRule(ValidationRule rule) {
	Element unode;

	XPath xp = getXPath("/UMAMObjectTypeDef:umamobjecttypedef/UMAMObjectTypeDef:umamValidation");
	unode = (Element)xp.selectSingleNode(doc);
	Element e = unode.addElement("rule");

	String rl = rule.getRule();
	if (rl != null) {
	    e.addElement("test").addText(rl);
	}

	String error = rule.getError();
	if (error != null) {
	    e.addElement("error").addText(error);
	}

	String fe = rule.getFormElement();
	if (fe != null) {
	    e.addElement("formElement").addText(fe);
	}

	String ft = rule.getFormTab();
	if (ft != null) {
	    e.addElement("formTab").addText(ft);
	}
    }

    /**
     * Replaces rather than appends: all existing validation rules are removed first, so an empty
     * list clears them.
     */
    public void setValidationRules(List l) {
	removeAllValidationRules();
	Iterator i = l.iterator();
	while (i.hasNext()) {
	    addValidationRule((ValidationRule)i.next());
	}
    }

    /**
     * Reads display rules the same way getValidationRules does, mapping div to division and style
     * to style.
     */
    public List getDisplayRules() {
	List l;
	DisplayRule b;
	Element e;
	String childName;

	l = new ArrayList();
	/* Note that this returns elements, not the attributes. */
	XPath xp = getXPath("/UMAMObjectTypeDef:umamobjecttypedef/UMAMObjectTypeDef:umamDisplay/UMAMObjectTypeDef:rule");
	Iterator i = xp.selectNodes(doc).iterator();
	while (i.hasNext()) {
	    b = new DisplayRule();
	    Iterator j = ((Element)i.next()).elementIterator();
	    while(j.hasNext()) {
		e = ((Element)j.next());
		childName = e.getName();
		if (childName.equals("div")) {
		    b.setDivision(e.getText());
		} else if (childName.equals("style")) {
		    b.setStyle(e.getText());
		}
	    }
	    l.add(b);
	}

	return l;
    }

    public void removeAllDisplayRules() {
	/* Note that this returns elements, not the attributes. */
	XPath xp = getXPath("/UMAMObjectTypeDef:umamobjecttypedef/UMAMObjectTypeDef:umamDisplay/UMAMObjectTypeDef:rule");
	Iterator i = xp.selectNodes(doc).iterator();
	while (i.hasNext()) {
	    ((Element)i.next()).detach();
	}
    }

    /**
     * Detaches every display rule whose div text equals div; div must not be null.
     */
    public void removeDisplayRule(String div) {
	/* What happens if there's more than one of a certain rule */
	XPath xp = getXPath("/UMAMObjectTypeDef:umamobjecttypedef/UMAMObjectTypeDef:umamDisplay/UMAMObjectTypeDef:rule/UMAMObjectTypeDef:div");
	Iterator i = xp.selectNodes(doc).iterator();
	while (i.hasNext()) {
	    Element e = (Element)i.next();
	    if (div.equals(e.getText())) {
		e.getParent().detach();
	    }
	}
    }


    /**
     * Appends under umamDisplay, which must already exist; a null division or style is omitted.
     */
    public void addDisplayRule(DisplayRule rule) {
	Element unode;

	XPath xp = getXPath("/UMAMObjectTypeDef:umamobjecttypedef/UMAMObjectTypeDef:umamDisplay");
	unode = (Element)xp.selectSingleNode(doc);
	Element e = unode.addElement("rule");

	String r = rule.getDivision();
	if (r != null) {
	    e.addElement("div").addText(r);
	}

	String s = rule.getStyle();
	if (s != null) {
	    e.addElement("style").addText(s);
	}
    }

    public void setDisplayRules(List l) {
	removeAllDisplayRules();
	Iterator i = l.iterator();
	while (i.hasNext()) {
	    addDisplayRule((DisplayRule)i.next());
	}
    }

    /**
     * Appends td's validation and display rules after the existing ones without checking for
     * duplicates, so merging the same document twice lists each rule twice. A null td is read as
     * the default template.
     */
    public void merge(Document td) {
	UMAMObjectTypeDef typeDef = new UMAMObjectTypeDef(td);
	List l;
	Iterator i;

	l = typeDef.getValidationRules();
	i = l.iterator();
	while (i.hasNext()) {
	    addValidationRule((ValidationRule)i.next());
	}

	l = typeDef.getDisplayRules();
	i = l.iterator();
	while (i.hasNext()) {
	    addDisplayRule((DisplayRule)i.next());
	}
    }

    public String toString() {
	return doc.asXML();
    }

    private final void init() {
	// add the namespaces
	uriMap.put("UMAMObjectTypeDef",
		   "http://www.itd.umd.edu/fedora/UMAMObjectTypeDef");
    }

    /**
     * Compiles pathExpr with the prefix map built by init.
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

    public UMAMObjectTypeDef() {
        this.initFields();
	this.init();
	doc = createUMAMObjectTypeDef();
    }

    public UMAMObjectTypeDef(Document d) {
	this.initFields();
	this.init();
	if (d == null) {
	    doc = createUMAMObjectTypeDef();
	} else {
	    doc = d;
	}
    }
}
