package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;
import fedora.server.types.gen.ObjectMethodsDef;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * An asset of type UMD_TEI whose only content is the "tei" datastream. It cannot be edited through
 * the UMAM form and has no preview URL.
 */
public class UMDTeiUMAMObject extends UMAMObjectImpl implements UMAMObject {
  static private Logger log = Logger.getLogger(UMDTeiUMAMObject.class);

  public boolean isUMAMEditable() {
    return false;
  }
  
  public Document getTEI() throws FedoraAPIException {
    return getXMLDissemination("umd-bdef:tei", "getTEI", null);
  }
  
  public void uploadContentItem(InputStream inStream, String strContextId) throws FedoraAPIException {
    // upload the CONTENT datastream, which is the tei datastream for this object.  This
    // should be the only datastream that is uploaded in this object
    // TODO: this should only be used when no content items exist; else it should be an error
    Object obj = null;
    Document doc = null;
    
    try {
      SAXReader reader = new SAXReader();
      // do not resolve external entities in uploaded XML
      try {
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (SAXException se) {
        log.warn("could not disable external entities");
      }
      doc = reader.read(inStream);
    } catch (DocumentException de) {
      // thrown if the xml is invalid
      String error = "Error parsing object XML.";
      throw new FedoraAPIException(error,de);
    }
    
    // Parsing finishes before any datastream is touched, so invalid XML leaves the object
    // unchanged.
    setTEI(doc);
  }
  
  public void setTEI(Document doc) throws FedoraAPIException {
    // The first call adds the datastream and both disseminators. Later calls only modify the
    // datastream, so the disseminators are added once. hasTEI looks for the disseminator method,
    // not the datastream, so the two have to stay in step.
    if (hasTEI()) {
      // For now, call modify datastream explicitly
      modifyDatastream("tei", "TEI - Essay", false, "text/xml", "X", doc, null);
    } else {
      addDatastream("tei", "TEI - Essay", false, "text/xml", "X", doc, null);
      
      // add the disseminator to the object definition mechanism
      HashMap<String, String> hmDissem = new HashMap<String, String>();
      hmDissem.put("DATASTREAM", "tei");
      // This disseminator supplies getTEI, which both getTEI() and hasTEI() depend on.
      addDisseminator("umd-bdef:tei", "umd-bmech:tei", hmDissem);
      
      // add the dissemination to the Umam behaviors
      hmDissem = new HashMap<String, String>();
      hmDissem.put("DATASTREAM", "tei");
      addDisseminator("umd-bdef:umam", "umd-bmech:umam.tei", hmDissem);
    }
  }
  
  public boolean hasTEI() throws FedoraAPIException {
    // check if a disseminator named "umd-bdef:tei" exists in the list
    // of disseminators returned from api-a/listMethods
    ObjectMethodsDef[] objMeths = null;
    try {
      // The RemoteException is wrapped so that callers only deal with FedoraAPIException.
      objMeths = APIA.listMethods(pid, null);
    } catch (RemoteException re) {
      // exception thrown by listMethods
      String error = "Error checking for tei";
      throw new FedoraAPIException(error,re);
    }
    // Both the bdef PID and the method name must match. A getTEI method under another bdef does
    // not count.
    for (int i=0; i<objMeths.length; i++) {
      if (objMeths[i].getBDefPID().equals("umd-bdef:tei") && 
          objMeths[i].getMethodName().equals("getTEI")) {
        return true;
      }
    }
    return false;
  } // hasTEI
  
  /**
   * Uses the same type string, UMD_TEI, as createAMInfo.
   */
  void createFoxml() throws FedoraAPIException {
    log.debug("In UMDTeiUMAMObject.createFoxml");
    createNewFoxml(pid, "UMAM Object", "UMD_TEI");
  }
  
  AMInfo createAMInfo() {
    return new AMInfo("UMD_TEI", "Incomplete");
  }
  
  public String toString() {
    return super.toString();
  }
  
  public Document getMapReqs() {
    Document mapDoc = DocumentHelper.createDocument();
    // Both fields are hidden and have fixed defaults, so a TEI asset is always mapped into section
    // "rels" with relation "hasPart".
    Element oMapElem = mapDoc.addElement("objectMap");
    
    Element secElem = oMapElem.addElement("SECTION")
      .addAttribute("required", "true")
      .addAttribute("label", "Section")
      .addAttribute("type", "hidden");      

    Element defElem = secElem.addElement("defaultValue");
    defElem.addText("rels");
    
    Element relationElem = oMapElem.addElement("RELATION")
      .addAttribute("required", "true")
      .addAttribute("label", "Relation type")
      .addAttribute("type", "hidden");
    
    Element relationElemDefault = relationElem.addElement("defaultValue");
    relationElemDefault.addText("hasPart");
    
    return mapDoc;
  }
  
  protected Document getTypeSpecificUMAMRules() {
    Document rulesDoc = null;
    SAXReader reader = new SAXReader();
    InputStream in = getClass().getClassLoader().getResourceAsStream("templates/umdTeiUMAMRules.xml");
    
    try {
      // If the template cannot be parsed, the error is only logged and null is returned.
      rulesDoc = reader.read(in);
    } catch (DocumentException de) {
      log.error("error reading document");
    }
    return rulesDoc;
  }
  
  public String getPreviewURL() {
    // preview url is null by default
    return null;
  }
  
  public String getTypeText() {
    return "TEI Essay";
  }
  
  public UMDTeiUMAMObject(FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader) {
    super(APIM, APIA, uploader);
  }
  
  public UMDTeiUMAMObject(String pid, String label, FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader) {
    super(pid, label, APIM, APIA, uploader);
  }
  
  public UMDTeiUMAMObject(FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader, String pid) {
    super(APIM, APIA, uploader, pid);
  }
  
  public UMDTeiUMAMObject(String pid, String label, FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader, String fileStr) {
    super(pid, label, APIM, APIA, uploader, fileStr);
  }
} // UMDTeiUMAMObject
