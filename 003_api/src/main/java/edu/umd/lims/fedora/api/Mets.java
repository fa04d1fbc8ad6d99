/*
 * Keeps a METS XML document as a dom4j tree and uses it as a registry of links to Fedora objects.
 * Each linked PID gets one numbered file entry in fileSec, and LOGICAL structMap divs point at
 * that entry by FILEID, grouped under rels (named relations), images, videos and related. The add
 * methods first get or create the file entry through addFileID, then build any missing container
 * divs and attach an fptr. The remove methods detach fptrs and prune divs left without children.
 * Every query is compiled by getXPath, which needs initFields and then init to have run, as each
 * constructor does before it sets doc.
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
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleNamespaceContext;

public class Mets {
  private static Logger log = Logger.getLogger(Mets.class.getName());
  /**
   * The one tree that every query and edit acts on; setMets or a constructor replaces it.
   */
  private Document doc;
  /**
   * Factory that getXPath uses to compile each expression string.
   */
  private DocumentFactory df;
  /**
   * Prefix-to-URI map filled by init, which binds the mets and xlink prefixes used in every XPath
   * string.
   */
  private HashMap URImap;
  /**
   * Returns the same tree instance that the other methods edit, so later changes made through this
   * object show up in what the caller holds.
   */
  public Document getMets() {
    log.debug("inside getMets");
    return doc;
  }
  /**
   * A null argument is replaced by a fresh copy of the classpath template rather than stored.
   */
  public void setMets(Document doc) {
    if (doc == null) this.doc = createMets(null);
    else this.doc = doc;
    }
  /**
   * Parses templates/mets.xml from the classpath root into a new Document; the result is not
   * stored in doc until a caller assigns it.
   */
  public Document createMets(String PID) {
    log.debug("inside createMets");
    Document doc=null;
    org.dom4j.io.SAXReader docReader = new SAXReader();
    InputStream is = this.getClass().getClassLoader().getResourceAsStream("templates/mets.xml");
    try {
      doc = docReader.read(is);
    } catch (DocumentException de) {
    }
    log.debug("done creating mets");
    return doc;
    }
  /**
   * Does nothing when no file entry has this PID. Otherwise it removes the file entry and then
   * every fptr that names its ID.
   */
  public void removePid(String pid) {
    log.debug("in removePid:"+pid);
    if (fileExistsForPid(pid)) {
      log.debug("file exists");
      String pidFileId=getFileIDByPid(pid);
      removeFileByID(pidFileId);
      // The leading // matches fptrs under rels, images, videos and related alike, so the object
      // disappears from every grouping.
      List pidFptrs = getXPath("//mets:fptr[@FILEID='"+pidFileId+"']").selectNodes(doc);
      for (Iterator i = pidFptrs.iterator(); i.hasNext();) {
        Element pidFptr = (Element)i.next();
        pidFptr.detach();
        }
      }
    }
  public void addRelation(String pid, String relation) {
    log.debug("addRelation("+pid+','+relation+')');
    // Reuses the PID's existing file ID or creates a new file entry, so one PID keeps one ID
    // across all of its relations.
    String nextFileId = addFileID(pid);
    log.debug("addRelation.nextFileId="+nextFileId);
    XPath rels = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']");
    // When the rels div is missing, a whole new LOGICAL structMap holding it is appended to the
    // root.
    if (!rels.booleanValueOf(doc)) { //make sure rels div exists
      doc.getRootElement().addElement("structMap").addAttribute("TYPE","LOGICAL").addElement("div").addAttribute("ID","rels");
      }
    if (!getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']/mets:div[@ID='"+relation+"']").booleanValueOf(doc)) {
      log.debug("adding relation, "+relation+", to rels structMap");
      Element relsdiv = (Element)getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']").selectSingleNode(doc);
      relsdiv.addElement("div").addAttribute("ID", relation);
      log.debug("relation, "+relation+", added");
      }
    // Guards against a second fptr for the same file in the same relation div.
    if (!getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']/mets:div[@ID='"+relation+"']/mets:fptr[@FILEID='"+nextFileId+"']").booleanValueOf(doc)) {
      Element relationDiv = (Element)getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']/mets:div[@ID='"+relation+"']").selectSingleNode(doc);
      relationDiv.addElement("fptr").addAttribute("FILEID", nextFileId);
      }
    }
  /**
   * Silently ignores a PID that has no file entry; removeRelationByID may also delete the file
   * entry and the relation div.
   */
  public void removeRelation(String pid, String relation) {
    log.debug("in removeRelation:"+pid+", "+relation);
    if (fileExistsForPid(pid)) {
      log.debug("file exists");
      String pidFileId=getFileIDByPid(pid);
      removeRelationByID(pidFileId,relation);
      }
    }
  /**
   * Removes every member of the relation and then the relation div itself.
   */
  public void removeRelation(String relation) {
    log.debug("in removeRelation: "+relation);
    // The FILEIDs are collected into a separate list before any fptr is detached, so the loop does
    // not walk nodes that it is removing.
    Iterator i = getFileIDsByRelation(relation).iterator();
    for (;i.hasNext();) removeRelationByID((String)i.next(),relation);
    // This catches a relation div that had no fptr to begin with; in that case the loop never ran,
    // so removeRelationByID could not prune it.
    XPath xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']/mets:div[@ID='"+relation+"']");
    if (xp.booleanValueOf(doc)) ((Element)xp.selectSingleNode(doc)).detach();
    }
  /**
   * Resolves each fptr's FILEID back to the xlink:href of its file entry, in document order. It
   * returns an empty array when the relation div is absent or empty.
   */
  public String[] getPidsByRelation(String relation) {
    List l = new java.util.ArrayList();
    XPath xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']/mets:div[@ID='"+relation+"']/mets:fptr");
    List res = xp.selectNodes(doc);
    for (Iterator i = res.iterator(); i.hasNext();) {
      Element fptr = (Element)i.next();
      l.add(getPidByFileID(fptr.attributeValue("FILEID")));
      }
    return (String[])l.toArray(new String[0]);
    }
  
  /*
  * Convenience methods 
  **/
  public void addToCollection(String pid) { addRelation(pid,"isMemberOfCollection"); }
  /**
   * Each convenience method fixes one relation name, giving rels one child div per name:
   * isMemberOfCollection, isFeaturedItem or hasPart.
   */
  public void removeFromCollection(String pid) { removeRelation(pid,"isMemberOfCollection"); }
  public void removeAllCollections() { removeRelation("isMemberOfCollection"); }
  public String[] getCollections() { return getPidsByRelation("isMemberOfCollection"); }
  public void addFeaturedItem(String pid) { addRelation(pid,"isFeaturedItem"); }
  public void removeFeaturedItem(String pid) { removeRelation(pid,"isFeaturedItem"); }
  public void removeFeaturedItems() { removeRelation("isFeaturedItem"); }
  public String[] getFeaturedItems() { return getPidsByRelation("isFeaturedItem"); }
  public void addPart(String pid) { 
    log.debug("addPart("+pid+')');
    addRelation(pid,"hasPart"); 
    }
  public void removePart(String pid) { removeRelation(pid,"hasPart"); }
  public String[] getParts() { return getPidsByRelation("hasPart"); }
  
  // convenience methods for UMAM objects
  public void addUMAM(FedoraObjectMap umamMap) throws FedoraAPIException {
   // Every UMAM map with a PID becomes a hasPart member. Its section then decides whether an image
   // or video entry is also added; a null or other section gets the part only.
   log.debug("inside addUMAM");
    log.debug("map = "+umamMap);
  	String pid = umamMap.getPid();
    if (pid==null) {
      // The PID is checked first because every later step keys on it; nothing is added when it is
      // null.
      throw new FedoraAPIException("Error adding UMAM to METS: no PID");
    } else {
      addPart(pid);
      String umamType = umamMap.getSection();
      if (umamType!=null) {
        if (umamType.equals("images")) {
          // Maps the map fields onto the image structure: order becomes the ORDER div, label
          // becomes that div's LABEL, and copy becomes the inner div ID.
          addImage(pid,umamMap.getOrder(),umamMap.getLabel(),umamMap.getCopy());
        } else if (umamType.equals("videos")) {
          addVideo(pid,umamMap.getOrder());
        }
      }
    }
   
  }
  
  public void addImage(String objectID, String allIso, String smallIso, String thumbIso) {
    log.debug("Inside addImage("+objectID+','+allIso+','+smallIso+','+thumbIso+')');
    String fileID = addFileID(objectID);
    // Drops the first existing image fptr for this file beforehand, so re-adding an object moves
    // it to the new position rather than listing it twice.
    removeImageByFileId(fileID);
    XPath xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='images']");
    if (!xp.booleanValueOf(doc)) { //make sure images div exists
      doc.getRootElement().addElement("structMap").addAttribute("TYPE","LOGICAL").addElement("div").addAttribute("ID","images");
      }
    xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='images']/mets:div[@ORDER='"+allIso+"']");
    if (!xp.booleanValueOf(doc)) {
      Element relsdiv = (Element)getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='images']").selectSingleNode(doc);
      relsdiv.addElement("div").addAttribute("ORDER", allIso).addAttribute("LABEL",smallIso);
    } else {
      Element div = (Element)xp.selectSingleNode(doc);
      // When the ORDER div already exists, its LABEL is overwritten by the newest call, so the
      // last image added at an order sets the label for all images there.
      div.addAttribute("LABEL",smallIso);
      }
    xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='images']/mets:div[@ORDER='"+allIso+"']/mets:div[@ID='"+thumbIso+"']");
    if (!xp.booleanValueOf(doc)) {
      Element div = (Element)getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='images']/mets:div[@ORDER='"+allIso+"']").selectSingleNode(doc);
      div.addElement("div").addAttribute("ID",thumbIso).addElement("fptr").addAttribute("FILEID",fileID);
    } else {
      Element div = (Element)xp.selectSingleNode(doc);
      // An existing inner div with this ID gets one more fptr, so several objects can share one
      // order and copy ID.
      div.addElement("fptr").addAttribute("FILEID",fileID);
      }
    }
  /**
   * Matches by PID when the pattern has one; otherwise it matches by order, optionally narrowed to
   * a copy ID. With neither value set, it returns an empty list.
   */
  public List getImages(FedoraObjectMap pattern) {
    List l = new java.util.ArrayList();
    String objectID = pattern.getPid();
    String thumbIso = pattern.getCopy();
    String allIso = pattern.getOrder();
    if (objectID!=null) {
      // A PID without a file entry gives null here, and the query then compares FILEID with the
      // text null, so the list comes back empty.
      String fileID = getFileIDByPid(objectID);
      List thisObjectImages = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='images']/mets:div/mets:div/mets:fptr[@FILEID='"+fileID+"']").selectNodes(doc);
      Iterator i = thisObjectImages.iterator();
      for (;i.hasNext();) {
        Element targetElement = (Element)i.next();
        // add metadata for this item to l
        l.add(new FedoraObjectMap("images",objectID,"hasPart",targetElement.getParent().getParent().attributeValue("ORDER"),targetElement.getParent().getParent().attributeValue("LABEL"),targetElement.getParent().attributeValue("ID")));
        }
    } else if (allIso!=null) {
      List pidList;
      if (thumbIso!=null) {
        pidList = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='images']/mets:div[@ORDER='"+allIso+"']/mets:div[@ID='"+thumbIso+"']/mets:fptr").selectNodes(doc);
      } else {
        pidList = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='images']/mets:div[@ORDER='"+allIso+"']/mets:div/mets:fptr").selectNodes(doc);
      }
      Iterator i = pidList.iterator();
      for (;i.hasNext();) {
        Element targetElement = (Element)i.next();
        String pid = getPidByFileID(targetElement.attributeValue("FILEID"));
        l.add(new FedoraObjectMap("images",pid,"hasPart",allIso,targetElement.getParent().getParent().attributeValue("LABEL"),targetElement.getParent().attributeValue("ID")));
        }
     }
    return l;
    }
  /**
   * Removes only the image placement; the file entry and any hasPart link stay in place.
   */
  public void removeImage(String objectID) {
    String targetFileId = getFileIDByPid(objectID);
    if (targetFileId != null) {
      removeImageByFileId(targetFileId);
      }
    }
  public void addVideo(String objectID, String allMp4) {
    log.debug("Inside addVideo("+objectID+','+allMp4+')');
    String fileID = addFileID(objectID);
    // Clears the first earlier video fptr for this file, so re-adding moves the video to the new
    // order.
    removeVideoByFileId(fileID);
    XPath xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='videos']");
    if (!xp.booleanValueOf(doc)) { //make sure videos div exists
      doc.getRootElement().addElement("structMap").addAttribute("TYPE","LOGICAL").addElement("div").addAttribute("ID","videos");
      }
    xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='videos']/mets:div[@ORDER='"+allMp4+"']");
    if (!xp.booleanValueOf(doc)) {
      Element relsdiv = (Element)getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='videos']").selectSingleNode(doc);
      relsdiv.addElement("div").addAttribute("ORDER", allMp4).addElement("fptr").addAttribute("FILEID",fileID);
    } else {
      Element div = (Element)xp.selectSingleNode(doc);
      div.addElement("fptr").addAttribute("FILEID",fileID);
      }
    }
  /**
   * Like getImages but one level shallower: ORDER is read from the fptr's parent, and label and
   * copy are passed as null.
   */
  public List getVideos(FedoraObjectMap pattern) {
    List l = new java.util.ArrayList();
    String objectID = pattern.getPid();
    String allMp4 = pattern.getOrder();
    if (objectID!=null) {
      String fileID = getFileIDByPid(objectID);
      List thisObjectVideos = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='videos']/mets:div/mets:fptr[@FILEID='"+fileID+"']").selectNodes(doc);
      Iterator i = thisObjectVideos.iterator();
      for (;i.hasNext();) {
        Element targetElement = (Element)i.next();
        // add metadata for this item to l
        l.add(new FedoraObjectMap("videos",objectID,"hasPart",targetElement.getParent().attributeValue("ORDER"),null,null));
        }
    } else if (allMp4!=null) {
      List pidList;
      pidList = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='videos']/mets:div[@ORDER='"+allMp4+"']/mets:fptr").selectNodes(doc);
      Iterator i = pidList.iterator();
      for (;i.hasNext();) {
        Element targetElement = (Element)i.next();
        String pid = getPidByFileID(targetElement.attributeValue("FILEID"));
        l.add(new FedoraObjectMap("videos",pid,"hasPart",allMp4,null,null));
        }
     }
    return l;
    }
  /**
   * A PID with no file entry is ignored; the file entry itself is never removed here.
   */
  public void removeVideo(String objectID) {
    String targetFileId = getFileIDByPid(objectID);
    if (targetFileId != null) {
      removeVideoByFileId(targetFileId);
      }
    }
  /**
   * Related entries reuse the file entry of objectID; order is the ORDER value of their div.
   */
  public void addRelated(String objectID, String order) {
    log.debug("Inside addRelated("+objectID+','+order+')');
    String fileID = addFileID(objectID);
    // As with images and videos, an earlier related fptr for this file is cleared first, so the
    // object ends up under the new order only.
    removeRelatedByFileId(fileID);
    XPath xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='related']");
    if (!xp.booleanValueOf(doc)) { //make sure related div exists
      doc.getRootElement().addElement("structMap").addAttribute("TYPE","LOGICAL").addElement("div").addAttribute("ID","related");
      }
    xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='related']/mets:div[@ORDER='"+order+"']");
    if (!xp.booleanValueOf(doc)) {
      Element relsdiv = (Element)getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='related']").selectSingleNode(doc);
      relsdiv.addElement("div").addAttribute("ORDER", order).addElement("fptr").addAttribute("FILEID",fileID);
    } else {
      Element div = (Element)xp.selectSingleNode(doc);
      div.addElement("fptr").addAttribute("FILEID",fileID);
      }
    }
  /**
   * Matches by PID first, then by order. The maps it builds carry a null relation, unlike the
   * image and video maps.
   */
  public List getRelated(FedoraObjectMap pattern) {
    List l = new java.util.ArrayList();
    String objectID = pattern.getPid();
    String order = pattern.getOrder();
    if (objectID!=null) {
      String fileID = getFileIDByPid(objectID);
      List thisObjectRelated = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='related']/mets:div/mets:fptr[@FILEID='"+fileID+"']").selectNodes(doc);
      Iterator i = thisObjectRelated.iterator();
      for (;i.hasNext();) {
        Element targetElement = (Element)i.next();
        // add metadata for this item to l
        l.add(new FedoraObjectMap("related",objectID,null,targetElement.getParent().attributeValue("ORDER"),null,null));
        }
    } else if (order!=null) {
      List pidList;
      pidList = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='related']/mets:div[@ORDER='"+order+"']/mets:fptr").selectNodes(doc);
      Iterator i = pidList.iterator();
      for (;i.hasNext();) {
        Element targetElement = (Element)i.next();
        String pid = getPidByFileID(targetElement.attributeValue("FILEID"));
        l.add(new FedoraObjectMap("related",pid,null,order,null,null));
        }
     }
    return l;
    }
  /**
   * Leaves the file entry in place even when no fptr refers to it any longer.
   */
  public void removeRelated(String objectID) {
    String targetFileId = getFileIDByPid(objectID);
    if (targetFileId != null) {
      removeRelatedByFileId(targetFileId);
      }
    }
  /**
   * Adds the hasPart link first; addImage then reuses the file entry that link created, so both
   * point at the same FILEID.
   */
  public void addUMAMImage(String objectID, String allIso, String smallIso, String thumbIso) {
    addPart(objectID);
    addImage(objectID,allIso,smallIso,thumbIso);
    }
  /**
   * The image must be removed before the part. Removing the part deletes the file entry only once
   * no fptr points to it, so removed the other way round the entry would be left behind.
   */
  public void removeUMAMImage(String objectID) {
    removeImage(objectID);
    removePart(objectID);
    }
  public void addUMAMVideo(String objectID, String allMp4) {
    addPart(objectID);
    addVideo(objectID, allMp4);
    }
  /**
   * Same order as removeUMAMImage: the video fptr goes first, so that removePart can delete the
   * file entry once nothing points to it.
   */
  public void removeUMAMVideo(String objectID) {
    removeVideo(objectID);
    removePart(objectID);
    }
  /**
   * Expands each hasPart member into its image maps, or else its video maps, or else one bare rels
   * map. For example, a part with two image fptrs contributes two maps and a part with neither
   * contributes one.
   */
  public List getPartMaps() {
    String[] parts = getParts();
    List l = new java.util.ArrayList();
    for (int i = 0;i < parts.length;i++) {
      FedoraObjectMap fop = new FedoraObjectMap("rels",parts[i],"hasPart",null,null,null);
      List tempList = getImages(fop);
      // Images take precedence, so a part placed as both image and video is reported only through
      // its image maps.
      if (tempList.isEmpty()) {
        tempList = getVideos(fop);
        if (tempList.isEmpty()) tempList.add(fop);
        }
      for (Iterator j = tempList.iterator();j.hasNext();) l.add(j.next());
      }
    return l;
    }
  /**
   * Returns a List of String objects containing the FILEID values of the fptr elements under the given relation
   */
  private final List getFileIDsByRelation(String relation) {
     log.debug("in getfileidsbyrelation("+relation+')');
    List l = new java.util.ArrayList();
    XPath fileIdsByRelation;
    fileIdsByRelation = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']/mets:div[@ID='"+relation+"']/mets:fptr");
    List res = fileIdsByRelation.selectNodes(doc);
    for (Iterator i = res.iterator(); i.hasNext();) {
      Element fptr = (Element)i.next();
      l.add(fptr.attributeValue("FILEID"));
      }
    return l;
    }
  /**
   * Returns the ID of the file entry whose FLocat xlink:href equals pid, creating that entry first
   * when none exists. It needs a fileSec/fileGrp in the document; without one, selectSingleNode
   * yields null and the chained call throws NullPointerException.
   */
  private final String addFileID(String pid) {
    log.debug("addFileID("+pid+')');
    XPath fileGrpNode;
    String nextFileId=null;
    Namespace xlink = null;
    if (fileExistsForPid(pid)) {
      log.debug("file exists");
      nextFileId = getFileIDByPid(pid);
      }
    else {
      log.debug("file doesn't exist");
      nextFileId = getNextFileID();
      log.debug("nextFileId="+nextFileId);
      fileGrpNode = getXPath("/mets:mets/mets:fileSec/mets:fileGrp");
      xlink = new Namespace("xlink","http://www.w3.org/1999/xlink");
      ((Element)fileGrpNode.selectSingleNode(doc)).addElement("file").addAttribute("ID",nextFileId).addElement("FLocat").addAttribute("LOCTYPE","OTHER").addAttribute("OTHERLOCTYPE","PID").addAttribute(new QName("href",xlink),pid).addAttribute(new QName("type",xlink),"simple");
      }
    return nextFileId;
    }
  /**
   * Requires an existing file entry with this ID; for an unknown ID, flocatele is null and the
   * call throws NullPointerException.
   */
  private final String getPidByFileID(String fileId) {
    XPath xp = getXPath("/mets:mets/mets:fileSec/mets:fileGrp/mets:file[@ID='"+fileId+"']/mets:FLocat");
    Element flocatele = (Element)xp.selectSingleNode(doc);
    Namespace xlink = new Namespace("xlink","http://www.w3.org/1999/xlink");
    return flocatele.attributeValue(new QName("href",xlink));
    }
  /**
   * Returns the smallest positive integer that no file ID uses yet, as text. With IDs 1, 2 and 4
   * present, the loop tests 1, 2 and 3 and returns "3", so gaps left by removals are reused.
   */
  private final String getNextFileID() {
    log.debug("getNextFileID()");
    int nextFileId=1;
    for ( ;getXPath("/mets:mets/mets:fileSec/mets:fileGrp/mets:file[@ID='"+nextFileId+"']").booleanValueOf(doc);nextFileId++);
    return Integer.toString(nextFileId);
    }
  private final boolean fileExistsForPid(String pid) {
    log.debug("fileExistsForPid("+pid+')');
    XPath xp = getXPath("/mets:mets/mets:fileSec/mets:fileGrp/mets:file/mets:FLocat[@xlink:href='"+pid+"']");
    return xp.booleanValueOf(doc);
    }
  /**
   * When several entries share the href, the first one is used. When none does, selectSingleNode
   * gives null, the chained getParent throws, and the catch turns that into a null result.
   */
  private final String getFileIDByPid (String pid) {
    XPath xp = getXPath("/mets:mets/mets:fileSec/mets:fileGrp/mets:file/mets:FLocat[@xlink:href='"+pid+"']");
    String res = null;
    try {
      res = (xp.selectSingleNode(doc)).getParent().attributeValue("ID");
    } catch (NullPointerException e) { }
    return res;
    }
  /**
   * Expects an existing entry; an unknown ID makes the cast node null and detach throws
   * NullPointerException.
   */
  private final void removeFileByID(String fileId) {
    XPath xp = getXPath("/mets:mets/mets:fileSec/mets:fileGrp/mets:file[@ID='"+fileId+"']");
    ((Element)xp.selectSingleNode(doc)).detach();
    }
  /**
   * Must run after initFields, which creates URImap.
   */
  private final void init() {
    URImap.put("mets","http://www.loc.gov/METS/");
    URImap.put("xlink","http://www.w3.org/1999/xlink");
    }
  /**
   * Compiles a new XPath on each call and binds the prefixes from URImap. Without that binding, no
   * mets: or xlink: step in the queries could be resolved.
   */
  private final XPath getXPath(String xpath) {
    XPath xp = df.createXPath(xpath);
    xp.setNamespaceContext(new SimpleNamespaceContext(URImap));
    return xp;
    }
  /**
   * Runs in three steps. It drops the fptr from the relation div, then drops the relation div once
   * it has no fptr left. Last, it removes the file entry once no fptr anywhere (rels, images,
   * videos or related) points to this ID any more.
   */
  private final void removeRelationByID(String fileId, String relation) {
    XPath xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']/mets:div[@ID='"+relation+"']/mets:fptr[@FILEID='"+fileId+"']");
    if (xp.booleanValueOf(doc)) {
      Element fptr = (Element)xp.selectSingleNode(doc);
      fptr.detach();
      }
    xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']/mets:div[@ID='"+relation+"']/mets:fptr");
    if (!xp.booleanValueOf(doc)) {
      Element relationDiv = (Element)getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']/mets:div[@ID='"+relation+"']").selectSingleNode(doc);
      if (relationDiv != null) relationDiv.detach();
      }
    // This search covers the whole document, so an image, video or related fptr keeps the file
    // entry alive after its last relation is gone.
    xp = getXPath("//mets:fptr[@FILEID='"+fileId+"']");
    if (!xp.booleanValueOf(doc)) {
      xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='rels']/mets:div/mets:fptr[@FILEID='"+fileId+"']");
      removeFileByID(fileId);
      }
    }
  /**
   * Removes the first image fptr for the file, then prunes upward. The inner ID div goes when it
   * has no children left, and after it the ORDER div if that is now empty too; the images div
   * itself stays.
   */
  private final void removeImageByFileId(String fileId) {
    log.debug("Inside removeImageByFileId("+fileId+')');
    Element parentDiv = null;
    Element grandParentDiv = null;
    XPath xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='images']/mets:div/mets:div/mets:fptr[@FILEID='"+fileId+"']");
    if (xp.booleanValueOf(doc)) {
      Element targetElement = (Element)xp.selectSingleNode(doc);
      if (targetElement != null) {
        parentDiv = targetElement.getParent();
        }
      if (parentDiv != null) {
        grandParentDiv = parentDiv.getParent();
        }
      targetElement.detach();
      // Pruning stops at the first div that still has content, so a shared ORDER div survives
      // while other copies remain under it.
      if (parentDiv != null && !parentDiv.hasContent()) {
        parentDiv.detach();
        if (grandParentDiv != null && !grandParentDiv.hasContent()) {
          grandParentDiv.detach();
          }
        }
      }
    
    }
  /**
   * Prunes one level only: the ORDER div goes when its last fptr is removed, while the videos div
   * stays.
   */
  private final void removeVideoByFileId(String fileId) {
    log.debug("Inside removeVideoByFileId("+fileId+')');
    Element parentDiv = null;
    XPath xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='videos']/mets:div/mets:fptr[@FILEID='"+fileId+"']");
    if (xp.booleanValueOf(doc)) {
      Element targetElement = (Element)xp.selectSingleNode(doc);
      if (targetElement != null) {
        parentDiv = targetElement.getParent();
        }
      targetElement.detach();
      if (parentDiv != null && !parentDiv.hasContent()) {
        parentDiv.detach();
        }
      }
    
    }
  /**
   * Same pattern as removeVideoByFileId, applied to the related div.
   */
  private final void removeRelatedByFileId(String fileId) {
    log.debug("Inside removeRelatedByFileId("+fileId+')');
    Element parentDiv = null;
    XPath xp = getXPath("/mets:mets/mets:structMap[@TYPE='LOGICAL']/mets:div[@ID='related']/mets:div/mets:fptr[@FILEID='"+fileId+"']");
    if (xp.booleanValueOf(doc)) {
      Element targetElement = (Element)xp.selectSingleNode(doc);
      if (targetElement != null) {
        parentDiv = targetElement.getParent();
        }
      targetElement.detach();
      if (parentDiv != null && !parentDiv.hasContent()) {
        parentDiv.detach();
        }
      }
    
    }
  /**
   * Each constructor runs initFields and init before anything that compiles an XPath; the PID and
   * default constructors then load the classpath template through createMets.
   */
  public Mets(String pid) {
    initFields();
    init();
    log.info("creating mets from "+pid);
    doc = createMets(pid);
    }
    public Mets() {
  initFields();
    init();
    log.debug("creating mets");
    doc = createMets("umd:1");
    }
  /**
   * A null document is replaced by the template, matching setMets.
   */
  public Mets(Document doc) {
    initFields();
    init();
   if (doc == null) this.doc = createMets(null);
    else this.doc = doc;
    }
  /**
   * Creates the factory and an empty prefix map; init fills the map afterwards.
   */
  private final void initFields() {
    df = DocumentFactory.getInstance();
    URImap = new HashMap();
    }
}
