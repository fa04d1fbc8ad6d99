/*
 * Represents the UMAM object that holds the EAD XML itself, in a managed datastream named "ead".
 * Uploaded content is parsed with dom4j and passed to setEAD. setEAD either modifies the
 * datastream or, on first write, adds it along with the ead and umam disseminators, depending on
 * whether hasEAD finds the getEAD method. The class also supplies fixed mapping requirements that
 * place the object in the "rels" section as "hasPart", and type-specific UMAM rules loaded from a
 * classpath template.
 */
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

/** This object represents a UMAM object which contains the EAD.
 */
public class UMDEadUMAMObject 
      extends UMAMObjectImpl implements UMAMObject {

   private static Logger log
      = Logger.getLogger(UMDEadUMAMObject.class);

   /** Accessor that does not consider eadfile UMAMEditable */
   public boolean isUMAMEditable(){
      return false;
   }
   public Document getEAD() 
      throws FedoraAPIException {

      return getXMLDissemination("umd-bdef:ead",
                                 "getEAD", null);
   }
       
   public void uploadContentItem(InputStream istream, String userFileName) 
      throws FedoraAPIException {

      String datastreamLabel = null;
      Document ead = null;
      SAXReader reader = new SAXReader();
      try {
         // External general and parameter entities are switched off before reading, so a DOCTYPE
         // in the upload cannot make the parser fetch other files or URLs.
         reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         ead = reader.read(istream);
      } catch (SAXException se) {
         // Both parse failures become FedoraAPIException, and setEAD is not reached, so nothing is
         // stored when the XML is malformed.
         throw new FedoraAPIException("Error parsing object XML.", se);
      } catch (DocumentException de) {
         throw new FedoraAPIException("Error parsing object XML.", de);
      }
      setEAD(ead);
   }
   public void setEAD(Document ead)
      throws FedoraAPIException {

      if(this.hasEAD()) {
         // Control group "M" stores the EAD as managed content, where the collection datastream
         // uses inline "X".
         this.modifyDatastream("ead", "EAD",
                               false, "text/xml", "M", ead, null);
      } else {
         this.addDatastream("ead", "EAD", false, "text/xml", 
                            "M", ead, null);
         // On first write two disseminators are bound to the same "ead" datastream: one serves
         // getEAD, the other the generic umam behavior.
         HashMap dissMap = new HashMap();
         dissMap.put("DATASTREAM", "ead");
         addDisseminator("umd-bdef:ead", "umd-bmech:ead", dissMap);
         dissMap = new HashMap();
         dissMap.put("DATASTREAM", "ead");
         addDisseminator("umd-bdef:umam", "umd-bmech:umam.ead", dissMap);
      }
   }

   public boolean hasEAD() 
      throws FedoraAPIException {
      boolean hasEAD = false;
     
      ObjectMethodsDef[] methods;
      try { 
         methods = APIA.listMethods(this.pid, null);
      } catch (RemoteException re) { 
         throw new FedoraAPIException("Error checking for ead", re);
      }
      // The rule is the same as hasCollection: true only when both the behavior definition and the
      // method name match, and false for an empty list.
      for (int i=0; i<methods.length; i++) {
        String bDefPid = methods[i].getBDefPID();
        String methodName = methods[i].getMethodName();
        if (bDefPid.equals("umd-bdef:ead") &&
            methodName.equals("getEAD")) { 
           hasEAD = true; 
           return hasEAD;
        }
      }
      return hasEAD;
   }

   void createFoxml() 
      throws FedoraAPIException {
      
      log.debug("In UMDEadUMAMObject.createFoxml");
      this.createNewFoxml(this.pid, "UMAM Object", "UMD_EAD");  
   }
   AMInfo createAMInfo() {
      return new AMInfo("UMD_EAD", "Incomplete");
   }
   public String toString() {

      return super.toString();
   }
   public Document getMapReqs () {
      // The result has the form objectMap > SECTION and RELATION. Each is required and hidden,
      // with defaultValue "rels" and "hasPart" respectively, so the user is never asked for them.
      Document mapReqs = DocumentHelper.createDocument();
      Element mapRoot = mapReqs.addElement("objectMap");

      Element sectionElem = mapRoot.addElement("SECTION");
      sectionElem.addAttribute("required", "true");
      sectionElem.addAttribute("label", "Section");
      sectionElem.addAttribute("type", "hidden");
      Element sectionDefaultValue = sectionElem.addElement("defaultValue");
      sectionDefaultValue.addText("rels");

      Element relationElem = mapRoot.addElement("RELATION");
      relationElem.addAttribute("required", "true");
      relationElem.addAttribute("label", "Relation type");
      relationElem.addAttribute("type", "hidden");
      Element relationValue = relationElem.addElement("defaultValue");
      relationValue.addText("hasPart");

      return mapReqs;
   }
   protected Document getTypeSpecificUMAMRules() {

      SAXReader reader = new SAXReader();
      Document doc = null;
      ClassLoader loader = this.getClass().getClassLoader();
      // The rules template is read from the classpath. A parse failure is only logged and null is
      // returned, so callers must handle a null document.
      InputStream rulestream = loader.getResourceAsStream("templates/umdEadUMAMRules.xml");
      try { 
         doc = reader.read(rulestream);
      } catch (DocumentException d) { 
         log.error("error reading document");
      }
      
     return doc; 
   }
   public String getPreviewURL() {
      // EAD objects offer no preview, so callers get null.
      return null;
   }
   public String getTypeText() {
      return "EAD";
   }
   public void setUMAM(Document doc)
         throws FedoraAPIException {

      // This adds the same umam disseminator that setEAD adds on first write, so calling both on
      // one object binds it twice.
      HashMap dissoMap = new HashMap();
      dissoMap.put("DATASTREAM", "ead");
      this.addDisseminator("umd-bdef:umam",
                           "umd-bmech:umam.ead", dissoMap);
   }
   public UMDEadUMAMObject(FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                          Uploader updClient) {
      super(afAPIM, afAPIA, updClient);
   }
   public UMDEadUMAMObject(String host, String port, FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                          Uploader updClient) {
      super(host, port, afAPIM, afAPIA, updClient);
   }
   public UMDEadUMAMObject(FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                          Uploader updClient, String pid) {
      super(afAPIM, afAPIA, updClient, pid);
   }
   public UMDEadUMAMObject(String host, String port, FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                          Uploader updClient, String pid) {
      super(host, port, afAPIM, afAPIA, updClient, pid);
   }
}
