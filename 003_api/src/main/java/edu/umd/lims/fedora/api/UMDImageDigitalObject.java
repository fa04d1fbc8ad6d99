/*
 * Represents an image object whose only allowed UMAM child type is UMD_IMAGE. The thumbnail lookup
 * and the content check both read the object's METS and filter its images with the same
 * FedoraObjectMap, built from the values "1" and "DISPLAY". New objects are tagged UMD_IMAGE with
 * status "Incomplete".
 */
package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class UMDImageDigitalObject 
      extends DigitalObjectImpl implements DigitalObject {

  private static Logger log
      = Logger.getLogger(UMDImageDigitalObject.class.getName());

   void createFoxml() 
      throws FedoraAPIException {
      
      log.debug("In UMDImageDigitalObject.createFoxml");
      this.createNewFoxml(this.pid, "UMDM Object", "UMD_IMAGE");  
   }
   
   DOInfo createDOInfo() {
      return new DOInfo("UMD_IMAGE", "Incomplete");
   }
   public HashMap getValidUMAMTypes() 
      throws FedoraAPIException {

      // A fresh one-entry map is returned on every call, whatever children already exist, so
      // images accept any number of UMD_IMAGE children.
      HashMap validTypes = new HashMap();
      validTypes.put("UMD_IMAGE", "Image");
      return validTypes;
   }  
   
   public String getThumbnailUMAMPid() 
      throws FedoraAPIException {

      log.debug("In UMDImageDigitalObject:getThumbnailUMAMPid");

      // get the image links 
      String pid = null;
      // This uses the same filter as hasEnoughContent, so an object passes that check exactly when
      // this method finds a pid.
      FedoraObjectMap omap = new FedoraObjectMap(null, null, null, "1", null, "DISPLAY");
      Mets mets = new Mets(getMets());
      List images = mets.getImages(omap);
      Iterator iter = images.iterator();
      // The loop overwrites pid on each match, so the result is the last matching image. For
      // matches [a, b] it returns b's pid, and null when nothing matches.
      while (iter.hasNext()) { 
         FedoraObjectMap currImage = (FedoraObjectMap)iter.next();
         log.debug("found "+currImage);
         pid = currImage.getPid();
         log.debug("pid = "+pid);
      }
      return pid;
   }

   public boolean hasEnoughContent() {

      boolean hasEnoughContent = false;
      // Any FedoraAPIException from fetching or reading the METS is swallowed, so this method
      // reports false instead of failing.
      try { 
         FedoraObjectMap omap = new FedoraObjectMap(null, null, null, "1", null, "DISPLAY");
         Mets mets = new Mets(getMets());
         List images = mets.getImages(omap);
         // One matching display image is enough to count as enough content.
         if (!images.isEmpty())  {
            hasEnoughContent = true;
          }
       } catch (FedoraAPIException fe) { 
       }
       return hasEnoughContent;      
   }

   public String getTypeText()
         throws FedoraAPIException {
      
      return "Image";
   }
   public UMDImageDigitalObject(FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient) {
      super(afAPIM, afAPIA, updClient);
      log.debug("In UMDImageDigitalObject constructor without host and port");
   }
   public UMDImageDigitalObject(String host, String port, FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient) {
      super(host, port, afAPIM, afAPIA, updClient);
      log.debug("In UMDImageDigitalObject constructor with host and port");
      // Host and port are logged only by the constructors that receive them.
      log.debug("host = "+host+", port = "+port);
   }
   public UMDImageDigitalObject(FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient, String pid) {
      super(afAPIM, afAPIA, updClient, pid);
      log.debug("In UMDImageDigitalObject constructor without a host and port");
   }
   public UMDImageDigitalObject(String host, String port, FedoraAPIM afAPIM, FedoraAPIA afAPIA,
                              Uploader updClient, String pid) {
      super(host, port, afAPIM, afAPIA, updClient, pid);
      log.debug("In UMDImageDigitalObject constructor with a host and port");
      log.debug("host = "+host+", port = "+port);
   }
}
