/*
 * Wraps a dom4j document in the collection namespace and reads or edits it in place: its type
 * text, its validation and display rule lists, and its featured and searchable flags. Every
 * accessor builds its query through getXPath, which binds the "collection" prefix from URImap, so
 * initFields and then init must run before any other instance method, as both constructors do. The
 * document comes from a caller, from the templates/collection.xml classpath resource, or from
 * templates/baseCollection.xml through setToBaseCollection. Rules go in and out as ValidationRule
 * and DisplayRule objects: getters build them from child element names, adders write child
 * elements back, and the set methods replace a whole list by removing and then adding.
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

public class Collection {
	private static Logger log =
		Logger.getLogger(edu.umd.lims.fedora.api.Collection.class.getName());
	private Document doc;

	private DocumentFactory df;
	/**
	 * Maps prefix to namespace URI; after init it holds the single "collection" entry, read afresh
	 * on every getXPath call.
	 */
	private HashMap URImap;

	// returns the COLLECTION; note that you can make changes
	// directly to this document object
	public Document getCollection()
	{
		// The live document is returned, so a caller's edits are seen by every later call on this
		// object.
		return doc;
	}
	// sets the COLLECTION to given DOM doc
	// note: this does not verify that the COLLECTION is valid
	public void setCollection(Document toDoc)
	{
		// A null argument loads the template instead of storing null.
		if (toDoc == null) {
			doc = createCollection();
		} else {
			doc = toDoc;
		}
	}

	// create a COLLECTION DOM doc (template)
	// this template is stored as a template file
	// on the classpath
	public Document createCollection()
	{
		Document collection = null;
		SAXReader reader = new SAXReader();
		InputStream tempstream = this.getClass().getClassLoader()
			.getResourceAsStream("templates/collection.xml");

		// When the template can't be parsed, the error is only logged and null is returned.
		try
		{
			collection = reader.read(tempstream);
		}
		catch (DocumentException de)
		{
			// error reading the document
			log.error("error reading document");
		}

		return collection;
	}

	/**
	 * Unlike createCollection, a parse failure here throws FedoraAPIException; on success the
	 * current document is replaced whole, dropping its rules, type and flags.
	 */
	public void setToBaseCollection() throws FedoraAPIException {
		Document collection = null;
		SAXReader reader = new SAXReader();
		InputStream tempstream = this.getClass().getClassLoader()
			.getResourceAsStream("templates/baseCollection.xml");

		try
		{
			collection = reader.read(tempstream);
		}
		catch (DocumentException de)
		{
			// error reading the document
			throw new FedoraAPIException("Unable to set to base collection", de);
		}
		// Reached only after a successful read, so a failed read leaves doc unchanged.
		doc = collection;
	}
	
	public void setType(String type) {
		XPath typeXp = getXPath("/collection:collection/collection:type");
		// Expects the type element to exist already; its text is replaced, not appended.
		Element typeElm = (Element)typeXp.selectSingleNode(doc);
		typeElm.setText(type);
	}
	
	public String getType() {
		XPath typeXp = getXPath("/collection:collection/collection:type");
		// booleanValueOf of a node-set is true when at least one node matches, so a document
		// without a type element gives null here.
		if (typeXp.booleanValueOf(doc)) {
			Element typeElm = (Element)typeXp.selectSingleNode(doc);
			return typeElm.getText();
		}
		return null;
	}
	
	public List getValidationRules() {
		XPath ruleXp = getXPath("/collection:collection/collection:umdmValidation/collection:rule");
		List ruleEls = ruleXp.selectNodes(doc);
		List rules = new ArrayList();
		Iterator ruleIt = ruleEls.iterator();
		while (ruleIt.hasNext()) {
			ValidationRule rule = new ValidationRule();
			Element ruleEl = (Element)ruleIt.next();
			// Children are matched by local name; unknown children are skipped and absent ones
			// leave that field as the new ValidationRule set it.
			Iterator details = ruleEl.elementIterator();
			while (details.hasNext()) {
				Element detail = (Element)details.next();
				String detailName = detail.getName();
				// Example: a rule holding test "X" and error "Y" yields a ValidationRule with rule
				// X and error Y, other fields untouched.
				if (detailName.equals("test")) {
					rule.setRule(detail.getText());
				} else if (detailName.equals("error")) {
					rule.setError(detail.getText());
				} else if (detailName.equals("formElement")) {
					rule.setFormElement(detail.getText());
				} else if (detailName.equals("formTab")) {
					rule.setFormTab(detail.getText());
				} else if (detailName.equals("formDiv")) {
					rule.setFormDiv(detail.getText());
				}
			}
			rules.add(rule);
		}
		return rules;
	}
	
	public void removeAllValidationRules() {
		XPath ruleXp = getXPath("/collection:collection/collection:umdmValidation/collection:rule");
		List ruleEls = ruleXp.selectNodes(doc);
		// All matching rule elements are collected first, then detached one by one.
		Iterator ruleIt = ruleEls.iterator();
		while (ruleIt.hasNext()) {
			Element ruleEl = (Element)ruleIt.next();
			ruleEl.detach();
		}
	}
	
	public void removeValidationRule(String rule) {
		// Matches the exact text of each rule's test child, so every rule with an equal test is
		// removed, duplicates included, and rules without a test are never matched.
		XPath ruleXp = getXPath("/collection:collection/collection:umdmValidation/collection:rule/collection:test");
		List testEls = ruleXp.selectNodes(doc);
		Iterator testIt = testEls.iterator();
		while (testIt.hasNext()) {
			Element testEl = (Element)testIt.next();
			if (rule.equals(testEl.getText())) {
				// The whole rule element is detached, not only its test child.
				Element ruleEl = testEl.getParent();
				ruleEl.detach();
			}
		}
	}
	
	public void addValidationRule(ValidationRule rule) {
		XPath rulesXp = getXPath("/collection:collection/collection:umdmValidation");
		// Expects the umdmValidation element to exist.
		Element rules = (Element)rulesXp.selectSingleNode(doc);
		
		// A rule element is appended even when every field is null, giving an empty rule.
		Element ruleEl = rules.addElement("rule");
		String ruleTest = rule.getRule();
		// Null fields are omitted; present ones are written in the order test, error, formElement,
		// formTab, formDiv, the names getValidationRules reads back.
		if (ruleTest != null) {
			Element testEl = ruleEl.addElement("test");
			testEl.addText(ruleTest);
		}
		String ruleError = rule.getError();
		if (ruleError != null) {
			Element errorEl = ruleEl.addElement("error");
			errorEl.addText(ruleError);
		}
		String ruleFormElement = rule.getFormElement();
		if (ruleFormElement != null) {
			Element formElementEl = ruleEl.addElement("formElement");
			formElementEl.addText(ruleFormElement);
		}
		String ruleFormTab = rule.getFormTab();
		if (ruleFormTab != null) {
			Element formTabEl = ruleEl.addElement("formTab");
			formTabEl.addText(ruleFormTab);
		}
		String ruleFormDiv = rule.getFormDiv();
		if (ruleFormDiv != null) {
			Element formDivEl = ruleEl.addElement("formDiv");
			formDivEl.addText(ruleFormDiv);
		}
	}
	
	public void setValidationRules(List rules) {
		// Clearing first makes the list replace the stored rules rather than append to them.
		removeAllValidationRules();
		Iterator ruleIt = rules.iterator();
		while (ruleIt.hasNext()) {
			ValidationRule rule = (ValidationRule)ruleIt.next();
			addValidationRule(rule);
		}
	}
	
	public List getDisplayRules() {
		XPath ruleXp = getXPath("/collection:collection/collection:umdmDisplay/collection:rule");
		List ruleEls = ruleXp.selectNodes(doc);
		List rules = new ArrayList();
		Iterator ruleIt = ruleEls.iterator();
		while (ruleIt.hasNext()) {
			DisplayRule rule = new DisplayRule();
			Element ruleEl = (Element)ruleIt.next();
			Iterator details = ruleEl.elementIterator();
			while (details.hasNext()) {
				Element detail = (Element)details.next();
				String detailName = detail.getName();
				// Only div and style children are read; div fills the division field.
				if (detailName.equals("div")) {
					rule.setDivision(detail.getText());
				} else if (detailName.equals("style")) {
					rule.setStyle(detail.getText());
				}
			}
			rules.add(rule);
		}
		return rules;
	}
	
	public void removeAllDisplayRules() {
		XPath ruleXp = getXPath("/collection:collection/collection:umdmDisplay/collection:rule");
		List ruleEls = ruleXp.selectNodes(doc);
		Iterator ruleIt = ruleEls.iterator();
		while (ruleIt.hasNext()) {
			Element ruleEl = (Element)ruleIt.next();
			ruleEl.detach();
		}
	}
	
	public void removeDisplayRule(String division) {
		// Same removal as removeValidationRule, keyed on the div text instead.
		XPath divXp = getXPath("/collection:collection/collection:umdmDisplay/collection:rule/collection:div");
		List divEls = divXp.selectNodes(doc);
		Iterator divIt = divEls.iterator();
		while (divIt.hasNext()) {
			Element divEl = (Element)divIt.next();
			if (division.equals(divEl.getText())) {
				Element ruleEl = divEl.getParent();
				ruleEl.detach();
			}
		}
	}
	
	public void addDisplayRule(DisplayRule rule) {
		XPath rulesXp = getXPath("/collection:collection/collection:umdmDisplay");
		// Expects the umdmDisplay element to exist; div is written before style.
		Element rules = (Element)rulesXp.selectSingleNode(doc);
		
		Element ruleEl = rules.addElement("rule");
		String ruleDiv = rule.getDivision();
		if (ruleDiv != null) {
			Element testEl = ruleEl.addElement("div");
			testEl.addText(ruleDiv);
		}
		String ruleStyle = rule.getStyle();
		if (ruleStyle != null) {
			Element errorEl = ruleEl.addElement("style");
			errorEl.addText(ruleStyle);
		}
	}
	
	public void setDisplayRules(List rules) {
		// Clearing first makes the list replace the stored display rules.
		removeAllDisplayRules();
		Iterator ruleIt = rules.iterator();
		while (ruleIt.hasNext()) {
			DisplayRule rule = (DisplayRule)ruleIt.next();
			addDisplayRule(rule);
		}
	}
	
	// Determine whether or not the collection should be featured.
	public void setFeatured(boolean featured) {
		XPath featuredXp = getXPath("/collection:collection/collection:featured");
		Element featuredEl = (Element)featuredXp.selectSingleNode(doc);
		// The flag is the presence of the element: true adds it only when missing, so calling
		// setFeatured(true) twice still leaves one element.
		if (featured) {
			if (featuredEl == null) {
				// Add featured to the collection.
				XPath collectionXp = getXPath("/collection:collection");
				Element collectionEl = (Element)collectionXp.selectSingleNode(doc);
				// Appended as the last child of the root.
				Element featuredAdd = collectionEl.addElement("featured");
				featuredAdd.addText("true");
			}
		} else {
			if (featuredEl != null) {
				// Remove the featured string from the collection.
				featuredEl.detach();
			}
		}
	}
	
	// Determine whether or not this collection is featured.
	public boolean getFeatured() {
		XPath featuredXp = getXPath("/collection:collection/collection:featured");
		// Only presence is tested, so a featured element whose text is "false" still reads as
		// true.
		return featuredXp.booleanValueOf(doc);
	}
	
	// Determine whether or not the collection should be searchable.
	public void setSearchable(boolean searchable) {
		XPath searchableXp = getXPath("/collection:collection/collection:searchable");
		Element searchableEl = (Element)searchableXp.selectSingleNode(doc);
		// Same presence-based flag as featured, with a searchable element.
		if (searchable) {
			if (searchableEl == null) {
				// Add searchable to the collection.
				XPath collectionXp = getXPath("/collection:collection");
				Element collectionEl = (Element)collectionXp.selectSingleNode(doc);
				Element searchableAdd = collectionEl.addElement("searchable");
				searchableAdd.addText("true");
			}
		} else {
			if (searchableEl != null) {
				// Remove the searchable string from the collection.
				searchableEl.detach();
			}
		}
	}
	
	// Determine whether or not this collection is searchable.
	public boolean getSearchable() {
		XPath searchableXp = getXPath("/collection:collection/collection:searchable");
		return searchableXp.booleanValueOf(doc);
	}
	
	// append the validation and display rules of the given document
	public void merge(Document mergeDoc) {
		// Wrapping the document reuses the rule getters; a null mergeDoc loads the template and
		// merges its rules.
		Collection merge = new Collection(mergeDoc);
		List mergeRules = merge.getValidationRules();
		Iterator ruleIt = mergeRules.iterator();
		while (ruleIt.hasNext()) {
			ValidationRule mergeRule = (ValidationRule)ruleIt.next();
			// Rules are appended without checking for duplicates, and type and flags of mergeDoc
			// are not merged.
			addValidationRule(mergeRule);
		}
		mergeRules = merge.getDisplayRules();
		ruleIt = mergeRules.iterator();
		while (ruleIt.hasNext()) {
			DisplayRule mergeRule = (DisplayRule)ruleIt.next();
			addDisplayRule(mergeRule);
		}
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
		URImap.put("collection", "http://www.itd.umd.edu/fedora/collection");
	}

	private final XPath getXPath(String s)
	{
		// A new XPath and namespace context are built on each call; nothing is cached.
		XPath xp = df.createXPath(s);
		xp.setNamespaceContext(new SimpleNamespaceContext(URImap));

		return xp;
	}
	
	private final void initFields()
	{
		// The shared dom4j factory singleton is used to compile XPaths.
		df = DocumentFactory.getInstance();
		URImap = new HashMap();
	}


	// we create a Collection object 
	public Collection ()
	{
		//This must be run before any instance method is called
		initFields();
		// Must follow initFields, because init writes into the map that initFields creates.
		init();
		this.doc = createCollection();  // create a baseline collection document.
	}
	// we create one from a given document, or from
	// the template if none is given
	public Collection (Document toDoc)
	{
		//This must be run before any instance method is called
		initFields();
		init();
		
		if (toDoc == null) {
			doc = createCollection();  // create a baseline collection document.
		} else {
			doc = toDoc;
		}
	}

}
