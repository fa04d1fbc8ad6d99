package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * Digital object whose UMDM comes from a TEI disseminator rather than being edited.
 */
public class UMDTeiDigitalObject extends DigitalObjectImpl implements DigitalObject {

	private static Logger log = Logger.getLogger(UMDTeiDigitalObject.class.getName());

	/***************
     * Methods
     ***************/
   //UMDM stuff

   /**
    * Returns true if this digital object uses an editable UMDM metadata
    * disseminator, false otherwise.
    *
    * @return true   An editable UMDM disseminator is used with this digital
    *                object.
    *         false  An editable UMDM disseminator is not used with this
    *                digital object.
    */
   public boolean isUMDMEditable() {
	return false;
   }

   /**
    * Sets the UMDM for the object.  This method cannot be called if an
    * editable disseminator is used with this digital object.  This method is
    * intended only for the generation of the UMDM from a non-editable
    * disseminator.
    *
    * @param doc    The UMDM to be added to the object.
    */
   public void setUMDM(Document doc) throws FedoraAPIException {
	// The doc argument is not stored; only the TEI-based UMDM disseminator is added, with DC bound
	// under NULLBIND.
	HashMap map = new HashMap();
	map.put("NULLBIND", "DC");
	addDisseminator("umd-bdef:umdm", "umd-bmech:umdm.tei", map);
   }

	public Document getTEI() throws FedoraAPIException {
		return getXMLDissemination("umd-bdef:tei", "getTEI", null);
	}

    void createFoxml() throws FedoraAPIException {
	   log.debug("In UMDTeiDigitalObject.createFoxml");
	   createNewFoxml(pid, "UMDM Object", "UMD_TEI");
	}

    DOInfo createDOInfo() {
	   return new DOInfo("UMD_TEI", "Incomplete");
	}

    /**
     * Returns a HashMap object types a user is allowed to enter with this
     * digital object.  The key of the HashMap is the type and the value is the
     * label that the user will see associated with the value.
     *
     * @return A HashMap containing the type/label pairs.
     */
    public HashMap getValidUMAMTypes() throws FedoraAPIException {
	   //Check for TEI.
	   List umams = getUMAMObjects();
	   // At most one TEI per object: once a UMD_TEI UMAM exists an empty map is returned.
	   HashMap teis = new HashMap();
	   Iterator i = umams.iterator();
	   while (i.hasNext()) {
	       UMAMObject umam = (UMAMObject)i.next();
	       if (umam.getType().equals("UMD_TEI")) {
		     return (teis);
	       }
	   }

	   //TEI not found - it can be added.
	   teis.put("UMD_TEI", "TEI Essay");

	   return teis;
	}
		 /**
    * Returns true if this object has enough content for a complete TEI.  For
    * TEI, this means the METS document has at least one part map.
    */
   public boolean hasEnoughContent() {
	   // Any FedoraAPIException while reading METS counts as not enough content; other exceptions
	   // still propagate.
	   try {
		  Mets mets = new Mets(getMets());
		  List partMaps = mets.getPartMaps();
		  return !partMaps.isEmpty();
	   } catch (FedoraAPIException fae) {
		  //No METS could be read, so there is not enough content.
	   }
	   return false;
	}

	
	/**
    * Returns the type of this digital object.
    *
    * @return The type of this digital object.
    */
   public String getTypeText() throws FedoraAPIException {
	   return "TEI";
	}
	
    /***************
     * Constructors
     ***************/
	
	public UMDTeiDigitalObject(FedoraAPIM apim,FedoraAPIA apia,Uploader uploader) {
	   super(apim,apia,uploader);
	   log.debug("In UMDTeiDigitalObject constructor");
	}


	public UMDTeiDigitalObject(String host,String port,FedoraAPIM apim ,FedoraAPIA apia,Uploader uploader) {
	   super(host,port,apim,apia,uploader);
	   log.debug("In UMDTeiDigitalObject constructor");
	}

	public UMDTeiDigitalObject(FedoraAPIM apim,FedoraAPIA apia,Uploader uploader, String pid) {
	   super(apim,apia,uploader,pid);
	   log.debug("In UMDTeiDigitalObject constructor");
	}

    public UMDTeiDigitalObject(String host,String port,FedoraAPIM apim,FedoraAPIA apia,Uploader uploader, String pid) {
	   super(host,port,apim,apia,uploader,pid);
	   log.debug("In UMDTeiDigitalObject constructor");
	}
	
}
