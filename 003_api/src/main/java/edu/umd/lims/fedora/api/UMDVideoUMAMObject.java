/*
 * Describes a video child object: it creates FOXML typed "UMD_VIDEO", refuses uploads, and points
 * thumbnails at the "umd-bdef:video" behavior. getMapReqs states what a form must supply to map
 * this child into a parent, placing it in the "videos" section with an editable rank that defaults
 * to 1. getTypeSpecificUMAMRules loads the type's extra rules from a classpath template.
 */
package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class UMDVideoUMAMObject extends UMAMObjectImpl implements UMAMObject {
  static private Logger log = Logger.getLogger(UMDVideoUMAMObject.class);
  
  void createFoxml() throws FedoraAPIException {
    System.out.println("In UMDVideoUMAMObject.createFoxml");
    createNewFoxml(pid, "UMAM Object", "UMD_VIDEO");
  }
  
  AMInfo createAMInfo() {
    return new AMInfo("UMD_VIDEO", "Incomplete");
  }
  
  public String toString() {
    return super.toString();
  }
  
  /**
   * Returning false refuses content uploads for this type.
   */
  public boolean allowsUpload() {
    return false;
  }
  
  /**
   * Builds an objectMap document with a hidden, required SECTION that defaults to "videos" and a
   * required, user-editable ORDER text field that defaults to "1".
   */
  public Document getMapReqs() {
    Document mapDoc = DocumentHelper.createDocument();
    Element oMapElem = mapDoc.addElement("objectMap");
    
    Element secElem = oMapElem.addElement("SECTION")
      .addAttribute("required", "true")
      .addAttribute("label", "Section")
      .addAttribute("type", "hidden");      
    
    Element defElem = secElem.addElement("defaultValue");
    defElem.addText("videos");
    
    Element orderElem = oMapElem.addElement("ORDER")
      .addAttribute("required", "true")
      .addAttribute("label", "Rank (order)")
      .addAttribute("type", "text");
    
    Element orderElemDefault = orderElem.addElement("defaultValue");
    orderElemDefault.addText("1");
    
    return mapDoc;
  }
  
  /**
   * Reads templates/umdVideoUMAMRules.xml from the classpath. If the XML cannot be parsed, the
   * error is logged and null is returned, so callers must accept a null Document.
   */
  protected Document getTypeSpecificUMAMRules() {
    Document rulesDoc = null;
    SAXReader reader = new SAXReader();
    InputStream in = getClass().getClassLoader().getResourceAsStream("templates/umdVideoUMAMRules.xml");
    
    try {
      rulesDoc = reader.read(in);
    } catch (DocumentException de) {
      log.error("error reading document");
    }
    return rulesDoc;
  }
  
  /**
   * Names the behavior definition that thumbnails for this object are fetched through.
   */
  public String getThumbnailBehavior() {
    return "umd-bdef:video";
  }
  
  public String getPreviewURL() {
    // preview url is null by default
    return null;
  }
  
  public String getTypeText() {
    return "Video";
  }
  
  public UMDVideoUMAMObject(FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader) {
    super(APIM, APIA, uploader);
  }
  
  public UMDVideoUMAMObject(String pid, String label, FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader) {
    super(pid, label, APIM, APIA, uploader);
  }
  
  public UMDVideoUMAMObject(FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader, String pid) {
    super(APIM, APIA, uploader, pid);
  }
  
  public UMDVideoUMAMObject(String pid, String label, FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader, String fileStr) {
    super(pid, label, APIM, APIA, uploader, fileStr);
  }
} // UMDVideoUMAMObject
