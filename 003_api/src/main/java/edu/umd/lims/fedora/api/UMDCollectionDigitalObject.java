/*
 * Represents a collection object whose settings live in an XML datastream named "collection" and
 * are read back through the "umd-bdef:collection" dissemination. Each getter fetches that
 * document, wraps it in a Collection and reads one field. Each setter does the same, changes the
 * field and writes the whole document back through setCollection. setCollection modifies the
 * datastream if the object already lists the getCollection method; otherwise it creates the
 * datastream together with its disseminator. New objects are tagged UMD_COLLECTION, and
 * createDigitalObjectExtended seeds a default collection document.
 */
package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;
import fedora.server.types.gen.ObjectMethodsDef;

import java.rmi.RemoteException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;

public class UMDCollectionDigitalObject 
      extends DigitalObjectImpl
      implements DigitalObject  {

   private static Logger log
      = Logger.getLogger(UMDCollectionDigitalObject.class.getName());
   /** Accessor that considers collections to be 
    * UMDM editable */
   public boolean isUMDMEditable() {
      return true;    
   }

   public Document getCollection()
         throws FedoraAPIException {
      return getXMLDissemination("umd-bdef:collection",
                                 "getCollection", null);
   }
   /** This mutator creates the collection document, or updates it if it already exists */
   public void setCollection(Document aColDoc)
         throws FedoraAPIException {
 
      // hasCollection asks the access service for the object's method list, so every write costs a
      // remote round trip before the datastream call.
      if(this.hasCollection()) {
         this.modifyDatastream("collection", "Collection Information",
                               false, "text/xml", "X", aColDoc, null);
      } else {
         // First write: the datastream is added as inline XML (control group "X"), then a
         // disseminator is added whose "DATASTREAM" binding names the id just created, so
         // getCollection can be served.
         this.addDatastream("collection", 
                            "Collection Information", false, 
                            "text/xml", "X", aColDoc, null);
         HashMap dissMap = new HashMap();
         dissMap.put("DATASTREAM", "collection");
         addDisseminator("umd-bdef:collection", "umd-bmech:collection", dissMap);
      }
   }
   
   /* Checks whether the object offers the getCollection dissemination */
   public boolean hasCollection() 
      throws FedoraAPIException {
      boolean hasCollection = false;
     
      ObjectMethodsDef[] methods;
      try { 
         // A RemoteException from the access service is wrapped, so callers only ever see
         // FedoraAPIException.
         methods = APIA.listMethods(this.pid, null);
      } catch (RemoteException re) { 
         throw new FedoraAPIException("Error checking for collection", re);
      }
      // Returns true on the first entry that matches both the behavior definition and the method
      // name, and false for an empty list. A getCollection method under any other behavior
      // definition does not count.
      for (int i=0; i<methods.length; i++) {
        String bDefPid = methods[i].getBDefPID();
        String methodName = methods[i].getMethodName();
        if (bDefPid.equals("umd-bdef:collection") &&
            methodName.equals("getCollection")) { 
           hasCollection = true; 
           return hasCollection;
        }
      }
      return hasCollection;
   }

   void createFoxml() 
      throws FedoraAPIException {

      log.debug("In UMDCollectionDigitalObject.createFoxml");
      this.createNewFoxml(this.pid, "UMDM Object", "UMD_COLLECTION");  
   }
   
   DOInfo createDOInfo() {
      // Collections start as "Complete", unlike the EAD and image objects, which start
      // "Incomplete".
      return new DOInfo("UMD_COLLECTION", "Complete");
   }
   
   public String getTypeText()
         throws FedoraAPIException {
      
      return "Collection";
   }
   
   /* Collection Specific Methods */
   public boolean getFeatured() 
      throws FedoraAPIException {
      // Every getter makes a fresh dissemination call, so reading three flags means three round
      // trips.
      Collection col = new Collection(getCollection());
      return col.getFeatured();
   }
   public void setFeatured(boolean featured)
      throws FedoraAPIException {
       // Read-modify-write of the whole collection document: the current one is fetched, one flag
       // is changed, and the full document is stored again through setCollection.
       Collection col = new Collection(getCollection());
       col.setFeatured(featured);
       this.setCollection(col.getCollection());
   }
   public boolean getSearchable()
      throws FedoraAPIException  { 
        Collection col = new Collection(getCollection());
        return col.getSearchable();
  }
   public void setSearchable(boolean searchable) 
      throws FedoraAPIException {
        Collection col = new Collection(getCollection());
        col.setSearchable(searchable);
        this.setCollection(col.getCollection());
   }

   public String getCollectionType(  ) 
      throws FedoraAPIException {
     
       Collection col = new Collection(getCollection());
       return col.getType();
   }
   public void setCollectionType(String type) 
      throws FedoraAPIException {
       Collection col = new Collection(getCollection());
       col.setType(type);
       this.setCollection(col.getCollection());
   }

   public void createDigitalObjectExtended() 
      throws FedoraAPIException {

      log.debug("In UMDCollectionDigitalObject.createDigitalObjectExtended");
      // A no-argument Collection supplies the default document. On a new object hasCollection
      // finds no method, so setCollection takes the add branch and also creates the disseminator.
      Collection col = new Collection();
      this.setCollection(col.getCollection());
   } 
   /**
    * The four constructors cover the combinations of with or without host and port and with or
    * without pid, and each hands everything to the superclass.
    */
   public UMDCollectionDigitalObject(FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient) {
      super(afAPIM, afAPIA, updClient);
      log.debug("In UMDCollectionDigitalObject constructor");
   }
   public UMDCollectionDigitalObject(String host, String port, FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient) {
      super(host, port, afAPIM, afAPIA, updClient);
      log.debug("In UMDCollectionDigitalObject constructor");
   }
   public UMDCollectionDigitalObject(FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient, String pid) {
      super(afAPIM, afAPIA, updClient, pid);
      log.debug("In UMDCollectionDigitalObject constructor");
   }
   public UMDCollectionDigitalObject(String host, String port, FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient, String pid) {
      super(host, port, afAPIM, afAPIA, updClient, pid);
      log.debug("In UMDCollectionDigitalObject constructor");
   }
}
