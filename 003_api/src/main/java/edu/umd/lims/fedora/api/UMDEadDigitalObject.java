/*
 * Represents an EAD finding-aid object. Its descriptive metadata is served by a fixed EAD-specific
 * mechanism rather than an editable document, and it exposes the EAD through the "umd-bdef:ead"
 * dissemination. It accepts at most one UMAM child, which must be of type UMD_EAD. New objects are
 * tagged UMD_EAD with status "Incomplete".
 */
package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;

public class UMDEadDigitalObject 
      extends DigitalObjectImpl implements DigitalObject {

  private static Logger log
      = Logger.getLogger(UMDEadDigitalObject.class.getName());

   /** Accessor that does not consider eadfile UMDMEditable */
   public boolean isUMDMEditable() {
      return false;
   }
   public void setUMDM(Document doc) 
         throws FedoraAPIException {

      // The umdm behavior definition is bound to the EAD-specific mechanism, with the "NULLBIND"
      // key mapped to the DC datastream. Each call adds another disseminator.
      HashMap dissoMap = new HashMap();
      dissoMap.put("NULLBIND", "DC");
      this.addDisseminator("umd-bdef:umdm", "umd-bmech:umdm.ead", dissoMap);
      
   }
   public Document getEAD() 
      throws FedoraAPIException {

      return getXMLDissemination("umd-bdef:ead",
                                 "getEAD", null);
   }

   void createFoxml() 
      throws FedoraAPIException {
      
      log.debug("In UMDEadDigitalObject.createFoxml");
      this.createNewFoxml(this.pid, "UMDM Object", "UMD_EAD");  
   }
   
   DOInfo createDOInfo() {
      return new DOInfo("UMD_EAD", "Incomplete");
   }
   
   /** Only UMD_EAD is a valid UMAM type, and only while
    *  no UMD_EAD UMAM object is attached yet
    */
   public HashMap getValidUMAMTypes() 
      throws FedoraAPIException {
      // Worked cases: with no attached UMAM objects the result is {UMD_EAD=EAD}. With one image
      // child it is the same. With any UMD_EAD child the loop returns the empty map at once.
      List existingTypes = getUMAMObjects();
      HashMap validTypes = new HashMap();
      Iterator iter = existingTypes.iterator();
      while (iter.hasNext()) { 
         UMAMObject umamObject = (UMAMObject)iter.next();
         if (umamObject.getType().equals("UMD_EAD"))  {
            return validTypes;
         }
      }
      validTypes.put("UMD_EAD", "EAD");
      return validTypes;
   }  
   public String getTypeText()
         throws FedoraAPIException {
      
      // This label is shared with UMDEadUMAMObject.getTypeText.
      return "EAD";
   }
   public UMDEadDigitalObject(FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient) {
      super(afAPIM, afAPIA, updClient);
      log.debug("In UMDEadDigitalObject constructor");
   }
   public UMDEadDigitalObject(String host, String port, FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient) {
      super(host, port, afAPIM, afAPIA, updClient);
      log.debug("In UMDEadDigitalObject constructor");
   }
   public UMDEadDigitalObject(FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient, String pid) {
      super(afAPIM, afAPIA, updClient, pid);
      log.debug("In UMDEadDigitalObject constructor");
   }
   public UMDEadDigitalObject(String host, String port, FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient, String pid) {
      super(host, port, afAPIM, afAPIA, updClient, pid);
      log.debug("In UMDEadDigitalObject constructor");
   }
}
