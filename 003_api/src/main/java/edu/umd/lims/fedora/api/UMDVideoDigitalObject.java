/*
 * Specializes the digital-object base class for video, tying a parent object to the "UMD_VIDEO"
 * type when its FOXML and DOInfo are created. Its video children are found by reading the object's
 * METS through Mets.getVideos with one shared FedoraObjectMap filter, which both the thumbnail
 * lookup and the content check build the same way. getValidUMAMTypes lets the caller offer at most
 * one video child: once any child reports the "UMD_VIDEO" type, no further types are offered.
 */
package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class UMDVideoDigitalObject extends DigitalObjectImpl implements DigitalObject {
  static private Logger log = Logger.getLogger(UMDVideoDigitalObject.class);
  
  void createFoxml() throws FedoraAPIException {
    log.debug("In UMDVideoDigitalObject.createFoxml");
    
    // Creates the FOXML with the "UMDM Object" label and the "UMD_VIDEO" type, which matches the
    // type in createDOInfo.
    createNewFoxml(pid, "UMDM Object", "UMD_VIDEO");
  }
  
  DOInfo createDOInfo() {
    return new DOInfo("UMD_VIDEO", "Incomplete");
  }
  
  /**
   * Returns a map from type code to display text, checking every existing child. With no video
   * child it returns {"UMD_VIDEO": "Video"}; with one or more it returns an empty map.
   */
  public HashMap getValidUMAMTypes() throws FedoraAPIException {
    // only one video UMAM object is allowed per digital object
    List umamObjs = getUMAMObjects();
    HashMap<String, String> umamTypes = new HashMap<String, String>();
    for (Iterator<UMAMObject> iter = umamObjs.iterator(); iter.hasNext();) {
      UMAMObject curObj = iter.next();
      if (curObj.getType().equals("UMD_VIDEO")) {
        // a video already exists, so no more types can be added; return an empty list
        return umamTypes;
      }
    }
    umamTypes.put("UMD_VIDEO", "Video");

    return umamTypes;
  }
  
  public String getTypeText() throws FedoraAPIException {
    return "Video";
  }
  
  public String getThumbnailUMAMPid() throws FedoraAPIException {
    log.debug("In UMDVideoDigitalObject:getThumbnailUMAMPid");
    
    String thumbnailPid = null;
    // Same filter as in hasEnoughContent; change both together so the thumbnail and the content
    // check see the same video list.
    FedoraObjectMap fom = new FedoraObjectMap(null, null, null, "1", null, null);
    Mets mets = new Mets(getMets());
    List videoList = mets.getVideos(fom);
    
    // Each match overwrites thumbnailPid, so with several matches the last pid wins, and with none
    // null is returned.
    for (Iterator iter = videoList.iterator(); iter.hasNext(); ) {
      fom = (FedoraObjectMap) iter.next();
      // there should only be one map in here
      log.debug("found "+fom);
      thumbnailPid = fom.getPid();
      log.debug("pid = "+thumbnailPid);
    }
    
    return thumbnailPid;
  }
  
  
  
  /**
   * Reports true once the METS lists at least one matching video. A FedoraAPIException while
   * reading the METS yields false instead of propagating.
   */
  public boolean hasEnoughContent() {
    try {
      FedoraObjectMap fom = new FedoraObjectMap(null, null, null, "1", null, null);
      Mets mets = new Mets(getMets());
      
      List videoList = mets.getVideos(fom);
      return !videoList.isEmpty();
    } catch (FedoraAPIException fae) {
      // an error occurred trying to read Mets
      return false;
    }
  }
  
  public UMDVideoDigitalObject(FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader) {
    super(APIM, APIA, uploader);
    log.debug("In UMDVideoDigitalObject constructor");
  }
  
  public UMDVideoDigitalObject(String pid, String label, FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader) {
    super(pid, label, APIM, APIA, uploader);
    log.debug("In UMDVideoDigitalObject constructor");
  }
  
  public UMDVideoDigitalObject(FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader, String pid) {
    super(APIM, APIA, uploader, pid);
    log.debug("In UMDVideoDigitalObject constructor");
  }
  
  public UMDVideoDigitalObject(String pid, String label, FedoraAPIM APIM, FedoraAPIA APIA, Uploader uploader, String fileStr) {
    super(pid, label, APIM, APIA, uploader, fileStr);
    log.debug("In UMDVideoDigitalObject constructor");
  }
}
