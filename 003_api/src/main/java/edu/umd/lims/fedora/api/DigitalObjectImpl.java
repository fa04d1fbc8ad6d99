package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;
import fedora.server.types.gen.ObjectMethodsDef;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * DigitalObject represents a Fedora object in the UMD application.  It is a 
 * digital thing (photograph, document, etc).  DigitalObject is an abstracted 
 * interface for all methods that either extracts or injects information 
 * in said Digital Object.
 *
 * @see edu.umd.lims.fedora.api.DigitalObject
 * @see edu.umd.lims.fedora.api.FedoraObject
 */
abstract class DigitalObjectImpl extends FedoraObjectImpl
    implements DigitalObject
{

    private static Logger log = Logger.getLogger(DigitalObjectImpl.class);

    /**
     * Detects UMDM by asking the repository which methods this object offers, not by checking the
     * datastream. It is true only when method getUMDM is listed under umd-bdef:umdm, and setUMDM
     * creates that together with the datastream.
     */
    public boolean hasUMDM()
        throws FedoraAPIException
    {
        boolean result = false;

        try {

            // attempt to get methods for this object 
            ObjectMethodsDef[] methods = APIA.listMethods(pid, null);

            // iterate through list of methods looking for umdm 
            for (int i=0 ; i<methods.length; i++) {
                if ((methods[i].getBDefPID()).equals("umd-bdef:umdm") &&
                    (methods[i].getMethodName()).equals("getUMDM")) {
                    result = true;
                    break;
                }
            }
        
        // catch any remote exceptions 
        } catch (java.rmi.RemoteException e) {
            // Remote failures are wrapped with the cause kept, so callers handle a single
            // exception type.
            throw new FedoraAPIException("Error checking for UMDM", e);
        }

        return result;
    }


    /**
     * Is the UMDM editable?
     */
    public boolean isUMDMEditable()
    {
        // Always true here. setUMDM consults this, so a subclass returning false turns setUMDM
        // into a no-op, status check included.
        return true;
    }


    /**
     * Get UMDM
     *
     * @returns dom4j document of the UMDM for this DigitalObject
     *
     * TODO: catch DatastreamNotFound error and return
     *       empty UMDM document
     */
    public Document getUMDM()
        throws FedoraAPIException
    {
        // Read through the umdm disseminator, so this only works after setUMDM has added it.
        return getXMLDissemination("umd-bdef:umdm", "getUMDM", null);
    }


    /**
     * Get RELS-METS
     * @returns dom4j document of the datastream relsMets
     */
    public Document getMets()
        throws FedoraAPIException
    {
        return getXMLDissemination("umd-bdef:rels-mets", "getRels", null);
    }


    /**
     * Sets the UMDM 
     * @param dom4j document of the UMDM for this DigitalObject
     */
    public void setUMDM(Document umdm) 
        throws FedoraAPIException
    {
        if (!isUMDMEditable()) {
            // No folowing code will be executed if UMDM is not editable
            return;
        }

        // The branch depends on the method listing, not on the datastream itself. The add branch
        // also binds the disseminator, so every later call takes the modify branch.
        if (hasUMDM()) {

        // UMDM datastream exists so modify it 
        modifyDatastream(
            "umdm",                         // datastream ID
            "University of Maryland Descriptive Metadata", // datastream label
            false,                          // not versibed
            "text/xml",               // MIME Type
            "X",                            // inline XML control group
            umdm,                               // content
            null);                          // alt IDs

        } else {

        // UMDM datastream does not exist so add it 
        addDatastream(
            "umdm",                         // datastream ID
            "University of Maryland Descriptive Metadata", // datastream label
            false,                          // not versibed
            "text/xml",                    // MIME Type
            "X",                            // inline XML control group
            umdm,                    // content
            null);                          // alt IDs

        // The DATASTREAM key binds the umd-bmech:umdm mechanism to the umdm datastream just added.
        HashMap bindingMap = new HashMap();
        bindingMap.put("DATASTREAM", "umdm");

        // add the disseminator 
        addDisseminator(
            "umd-bdef:umdm", // Behavior definition PID
            "umd-bmech:umdm", // Behavior mechanism PID
            bindingMap);

        }

        // Status is re-derived after every UMDM save because completeness depends on UMDM content.
        // This reads doInfo, so that datastream must already exist.
        checkAndUpdateStatus(null);

        return;
    }


    /**
     * Sets the mets 
     * @param dom4j document of the UMDM for this DigitalObject
     */
    public void setMets(Document mets)
        throws FedoraAPIException
    {
        // Always modifies and never adds, so rels-mets must already exist; createDigitalObject
        // adds it before anything else uses it.
        modifyDatastream(
            "rels-mets",                         // datastream ID
            "METS Relationships", // datastream label
            false,                          // not versibed
            "text/xml",               // MIME Type
            "X",                            // inline XML control group
            mets,
            null);                          // alt IDs

        // A change of parts or collections can change completeness, so status is re-derived.
        checkAndUpdateStatus(null);
    }


    /**
     * Creates a new digital object in fedora
     */
    public void createDigitalObject()
        throws FedoraAPIException
    {
        // Order matters. The pid is assigned before anything that uses it. rels-mets and doInfo
        // are added before setUMDM, because setUMDM ends with checkAndUpdateStatus, which reads
        // doInfo and, through getCollections, rels-mets. The handle disseminator is added before
        // getHandle reads through it.
        log.debug("In createDigitalObject");

        // get a pid from fedora    
        // call method in FedoraObjectImpl
        pid = getNewPid();

        // add the basic foxml object
        // call method in DigitalObjectImpl or FedoraObjectImpl
        createFoxml();

        // add the RELS-METS datastream and disseminator
        // then add an empty mets
        addDatastream(
            "rels-mets",                    // datastream ID
            "METS Relationships",    // datastream label
            false,                          // not versioned
            "text/xml",                   // MIME Type
            "X",                            // inline XML control group
            new Mets(pid).getMets(), // content
            null);                          // alt IDs
        HashMap mapRelsMets = new HashMap();
        mapRelsMets.put("DATASTREAM", "rels-mets");
        // getMets, and with it every collection and part lookup, reads through this disseminator.
        addDisseminator("umd-bdef:rels-mets", "umd-bmech:rels-mets", mapRelsMets);    
        // add the rels disseminator
        HashMap mapRels = new HashMap();
        mapRels.put("NULLBIND", "DC");        
        addDisseminator("umd-bdef:rels", "umd-bmech:rels", mapRels);


        // add the DOInfo datastream and disseminator
        addDatastream(
            "doInfo",                    // datastream ID
            "Digital Object Information",    // datastream label
            false,                          // not versioned
            "text/xml",                   // MIME Type
            "X",                            // inline XML control group
            createDOInfo().getDOInfo(),               // content
            null);                          // alt IDs
        HashMap mapDoInfo = new HashMap();
        mapDoInfo.put("DATASTREAM", "doInfo");
        // getDOInfo, getStatus and checkAndUpdateStatus read through this disseminator.
        addDisseminator("umd-bdef:doInfo", "umd-bmech:doInfo", mapDoInfo);    


        // add the handle disseminator
        HashMap mapHandle = new HashMap();
        mapHandle.put("NULLBIND", "DC");        
        // Must exist before getHandle below, which reads the handle through this disseminator.
        addDisseminator("umd-bdef:handle", "umd-bmech:handle", mapHandle);


        // add the image disseminator
        HashMap imageBindingMap = new HashMap();
        imageBindingMap.put("NULLBIND", "DC");        
        addDisseminator("umd-bdef:image", "umd-bmech:image.umdm", imageBindingMap);


        // get the handle
        String handle = getHandle();

        // add the partial UMDM
        // populate the pid 
        // first get the umdm from a template 
        // then call set UMDM
        setUMDM(new UMDM(pid, handle).getUMDM());


        // finally invoke the interior method
        createDigitalObjectExtended();


    }


    /**
     * extended method for sub-classes 
     */
    public void createDigitalObjectExtended()
        throws FedoraAPIException
    {
        // Hook run last in createDigitalObject, after the UMDM is set; the base version only logs.
        log.debug("In DigitalObjectImpl.createDigitalObjectExtended");
    }



    /**
     * Get all collections object is associated with.
     */
    public String[] getCollections()
        throws FedoraAPIException
    {
        // Collections are read from rels-mets, not from the UMDM.
        Mets mets = new Mets(getMets());
        return mets.getCollections();
    }


    /**
     * Set multiple collections 
     * All existing collections are removed first.  If a null list, or list of
     * length zero is passed then all collections are removed
     */
    public void setCollections(String[] collections)
        throws FedoraAPIException
    {
        // Read, change and write back: the whole rels-mets document is replaced by setMets.
        Mets mets = new Mets(getMets());

        log.debug( mets.getMets().asXML() ); 

        // first 
        log.debug("removing all collections");
        mets.removeAllCollections();
        log.debug( mets.getMets().asXML() ); 

        if (collections != null) {
            for (int i=0; i < collections.length; i++) {
                mets.addToCollection(collections[i]);
                log.debug( mets.getMets().asXML() ); 
            } 
        }

        // setMets also re-runs the status check.
        setMets(mets.getMets()); 

    }


    /**
     * return a list of featured collections 
     * this method should be overridden for classes that can have featured 
     * collections 
     *
     * @returns String[] of zero length if no featured collections.  null for
     *                   objects that cannot have featured collections. 
     */
    public String[] getFeaturedCollections()
        throws FedoraAPIException
    {
        Mets mets = new Mets(getMets());
        return mets.getFeaturedItems(); 
    }


    /**
     * set a list of featured collections 
     */
    public void setFeaturedCollections(String[] items)
        throws FedoraAPIException
    {
        // Same replace pattern as setCollections; null or empty input leaves no featured items.
        Mets mets = new Mets(getMets());

        log.debug( mets.getMets().asXML() ); 

        // first 
        log.debug("removing all featured collections");
        mets.removeFeaturedItems();
        log.debug( mets.getMets().asXML() ); 

        if (items != null) {
            for (int i=0; i < items.length; i++) {
                mets.addFeaturedItem(items[i]);
                log.debug( mets.getMets().asXML() ); 
            } 
        }

        setMets(mets.getMets()); 

    }


    /**
     * Get Digital Object Info (DOInfo)
     *
     * @returns dom4j document of DOInfo for this DigitalObject
     */
    public Document getDOInfo()
        throws FedoraAPIException
    {
        return getXMLDissemination("umd-bdef:doInfo", "getDOInfo", null);
    }

    /**
     * Sets the DOInfo
     * @param dom4j document of the DOInfo for this DigitalObject
     */
    public void setDOInfo(Document doInfo)
        throws FedoraAPIException
    {
        // Unlike setUMDM and setMets, this does not re-check status. setStatus writes through
        // here, so a check here could loop back into setStatus.
        modifyDatastream(
            "doInfo",                         // datastream ID
            "Digital Object Information", // datastream label
            false,                          // not versibed
            "text/xml", // MIME Type
            "X",                            // inline XML control group
            doInfo,        // content
            null);                          // alt IDs
    }


    /**
     * Get status of Digital Object
     */
    public String getStatus()
        throws FedoraAPIException
    {
        return new DOInfo(getDOInfo()).getStatus();
    }


    /**
     * set status of Digital Object 
     */
    public void setStatus(String status)
        throws FedoraAPIException
    {
        // Reads the current doInfo, changes only the status and writes the whole document back.
        DOInfo info = new DOInfo(getDOInfo());
        info.updateStatus(status);
        setDOInfo(info.getDOInfo());
    }

    /**
     * Get type of Digital Object 
     */
    public String getType()
        throws FedoraAPIException
    {
        return new DOInfo(getDOInfo()).getType();
    } 

    /**
     * Get type of Digital Object as text 
     */
    public String getTypeText()
        throws FedoraAPIException
    {
        // Fixed label for the base class; getType reads doInfo instead.
        return "Generic";
    } 


    /**
     * Set type of Digital Object 
     */
    public void setType(String type)
        throws FedoraAPIException
    {
        DOInfo info = new DOInfo(getDOInfo());
        info.updateType(type);
        setDOInfo(info.getDOInfo());
    }


    /**
     * Get the handle
     *
     * @returns the handle of this DigitalObject
     */
    public String getHandle()
        throws FedoraAPIException
    {
        Document doc = getXMLDissemination("umd-bdef:handle", "getHandle", null);

        // The handle is the text of /results/result/handle in the disseminator's result.
        Element eleHandle = (Element)
           getXPath("/results/result/handle").selectSingleNode(doc);

        return eleHandle.getText();
    }


    /**
     * Get the UMDM rules for this object 
     * This will be a combination of rules for all applicable collections 
     *
     * @returns the merged UMDM rules document
     */
    public Document getUMDMRules() 
        throws FedoraAPIException
    {
        // hold collection description
        Collection collUMDM = new Collection();
        // Starts from the base collection rules, so an object with no collections is still checked
        // against those.
        collUMDM.setToBaseCollection();

        DigitalObjectFactory factory = new DigitalObjectFactory();

        // loop through all collections  
        String[] collections = getCollections();
        DigitalObject doCollection; 

        // Rules are merged in the order rels-mets lists the collections.
        for (int i=0; i<collections.length; i++) {
            // get the digital object     
            log.debug("[DigitalObjectImpl] about to get digital object: " + collections[i]);
            // A failed lookup here is outside the try, so unlike a failed rules fetch it ends the
            // whole merge.
            doCollection = factory.getDigitalObject(host, port, APIM, APIA, uploader, 
                collections[i]);
            // as long as this is a collection, look for UMDM Rules

            try {
              // get the collection rules and merge     
              collUMDM.merge(((UMDCollectionDigitalObject)doCollection).getCollection());

            } catch (FedoraAPIException e) {
              // just skip and continue 
              log.info("Could not retrieve collection rules for " + collections[i]);
            }
 
        }

        return collUMDM.getCollection();
    }





    /**
     * Add a UMAM (Created a UMAM type container in the digital object 
     * by adding an element in the RELS-METS datastream
     * 
     * Delegates to addUMAM(String pid, String type, FedoraObjectMap map) 
     *
     * @param String type is what kind of UMAM to add, ie. umd-cmodel:umdimage
     *                    will setup a template object accordingly
     *
     * @return the UMAM object added to this Digital Object
     */
    public UMAMObject addUMAM (String pid, String type, String subject,
        String label, String link, String datatype)
        throws FedoraAPIException
    {

        // The relation is always hasPart.
        FedoraObjectMap map =
            new FedoraObjectMap(subject, type, "hasPart", label, link, datatype);

        return (addUMAM(pid, type, map));
    }


    /** 
     * Add a UMAM (Created a UMAM type container in the digital object 
     * by adding an element in the RELS-METS datastream
     * 
     * Either type or pid needs to be provided
     * If type is null the factory creates a new UMAMObject for the given pid
     * and the pid of the new object is set on the map
     * Otherwise the factory looks up the UMAMObject using type
     *
     * @param String type is what kind of UMAM to add, ie. umd-cmodel:umdimage
     *                    will setup a template object accordingly
     * @param FedoraObjectMap map is the map that will be added to the RelsMets
     *
     * @return the UMAM object added to this Digital Object
     */
    public UMAMObject addUMAM (String pid, String type, FedoraObjectMap map)
        throws FedoraAPIException
    {
        // check that either type or pid is provided
        if ((pid == null) && (type == null)) { 
            throw new FedoraAPIException("Error adding UMAM: requires pid or type");
        }

        //  init the UMAMObject     
        UMAMObject umamObj = null;

        // get the factory 
        DigitalObjectFactory factory = new DigitalObjectFactory();

        log.debug("in addUMAM: host = " + host);
        log.debug("in addUMAM: port = " + port);

        // With no type, a new object is created from the pid and its pid is written into the map.
        // With a type, an existing object is looked up and the caller's map is used as given.
        if (type == null) {
                // newUMAMObject(pid) takes an existing pid
                // it is used to create the UMAMObject 
                // with the same pid
                umamObj = factory.newUMAMObject(host, port, APIM, APIA, uploader, pid);
                map.setPid(umamObj.getPid());
        } else {  // just get the umam object
            umamObj = factory.getUMAMObject(host, port, APIM, APIA, uploader, type);
            type = umamObj.getType();
        }

        // get the mets from this DigitalObject 
        Mets mets = new Mets(getMets());
        // rels-mets is changed only after the object has been obtained, so a factory failure
        // leaves rels-mets untouched.
        mets.addUMAM(map);
        setMets(mets.getMets());

        return umamObj;
    }


    /**
     * Adds a content item to a content container 
     */
     public UMAMObject uploadContentItem (InputStream is, FedoraObjectMap map,
        String pid, String streamID)
        throws FedoraAPIException
     {

        log.debug("DigitalObject:uploadContentItem("+"is, "+map+", "+pid+", "+streamID+")");

        // A null type makes addUMAM create a new object from pid, so pid must be non-null here.
        UMAMObject umamObj = addUMAM(pid, null, map);

        // The upload runs after rels-mets already lists the new object; if the upload fails, that
        // entry stays.
        umamObj.uploadContentItem(is, streamID);

        return umamObj;
    }




    /** 
     * Delete this UMAM object and all components 
     * Remove this object from the mets file of this DigitalObject
     * 
     * The file is gone in fedora, it is removed from the mets of this DigitalObject
     */
    public void purgeUMAM(String pid)
        throws FedoraAPIException
    {

        // get the factory
        DigitalObjectFactory factory = new DigitalObjectFactory();

        // get the previously added digital object     
        // let the factory determine which type of object it is given the pid
        UMAMObject umamObj = factory.getUMAMObject(
            host, port, APIM, APIA, uploader, pid);

        // delete this UMAM object from fedora/repository
        log.debug("purging UMAM Object with pid: " + pid);
        // The object is purged before its rels-mets entry is removed; if the removal fails, the
        // entry names a purged object.
        umamObj.purge(); 

        // delete this UMAM object in the mets of this digital object
        Mets mets = new Mets(getMets());
        log.debug("removing pid (" + pid + ") from mets");
        mets.removePid(pid);
        log.debug( mets.getMets().asXML());
        setMets(mets.getMets());

        checkAndUpdateStatus(null);
    }



    /**
     * Get the list of UMAM objects belonging to this digital object
     * @return list of UMAMObject derived objects.  The list will likely be
     *         a collection of mixed UMAMObject derived objects
     */
    public List getUMAMObjects()
        throws FedoraAPIException
    {
        List objects = new ArrayList();

        // any error is swallowed and the objects gathered so far are returned
        try {
            // first get a list of the pids associated with this object
            Mets mets = new Mets(getMets());
            String[] pids = mets.getParts();

            // use the  factory to initiate UMAMObject derived objects 
            DigitalObjectFactory factory = new DigitalObjectFactory();
            UMAMObject umam;
            int i;
            for (i=0; i < pids.length; i++) {
                umam = factory.getUMAMObject(host, port, APIM, APIA, uploader, pids[i]);
                objects.add(umam);
            }
        } catch (FedoraAPIException e) {
            throw new FedoraAPIException("Unable to get list of UMAM objects", e);
        } finally {
            return objects;
        }
    }


    /**
     * Gets a HashMap of the valid types of UMAM objects to add to 
     * this object.
     */
    public HashMap getValidUMAMTypes()
        throws FedoraAPIException
    {
        // derived classes should override this method                              
        return new HashMap();
    }


    /**
     * Takes Document and Collection and sees if they are valid for the 
     * given parameters.  Returns a list of invalid fields in human readable 
     * form.  A blank list indicates that the document conforms to the 
     * collection. 
     *  
     */
    public List validateUMDM() 
        throws FedoraAPIException
    {
        // get the long UMDM
        Document doc = getUMDM();
        // With no UMDM document, a UMDM built from the pid alone is validated.
        UMDM umdm;
        if (doc == null) {
          umdm = new UMDM(pid);
        } else {
          umdm = new UMDM(doc);
        }

        // call validate         
        return (umdm.validate(new Collection(getUMDMRules())));
    }


    /**
     * Create the Digital Object Info - Default DOInfo 
     * This is broken out to be overridden by extended classes 
     */
    DOInfo createDOInfo() 
    {
        // Called by createDigitalObject to fill the doInfo datastream before the UMDM is set.
        return new DOInfo();
    }


    /** 
     *  Create the foxml file for a generic object 
     *  This is broken out to be overrideen by extended classes 
     */
    void createFoxml()
        throws FedoraAPIException
    {

        System.out.println("In DigitalObjectImpl.createFoxml");

        // call method from FedoraObjectImpl
        createNewFoxml(pid, "Generic", "UMDGeneric");
    }




    /**
     * Either returns the transformed XML as text or throws, so the initial value is never
     * returned.
     */
    public String getMetadataDisplay()
        throws FedoraAPIException
    {
        String display = "Not implemented";

        // this is not implemented for all objects 
        // only implemented where metadata is actually displayed 

        try {
            // get the umdm  
            UMDM umdm = new UMDM(getUMDM());

            // transform using standard xsl stylesheet 
            // to get short display 
            TransformerFactory tFactory = TransformerFactory.newInstance();
            log.debug("attempting to open xsl stylesheet for transforming");

            // load the stylesheet through the class loader
            ClassLoader loader = this.getClass().getClassLoader();
            // Loaded from the classpath, so the stylesheet must be packaged under xsl/.
            InputStream xslin = loader.getResourceAsStream("xsl/umdm2short.xsl");            
            log.debug("got xslin inputstream");
            Transformer t = tFactory.newTransformer(new StreamSource(xslin));

            
            // dom4j's DocumentSource and DocumentResult let the JAXP transformer read and write
            // dom4j documents directly.
            DocumentSource source = new DocumentSource(umdm.getUMDM());
            DocumentResult result = new DocumentResult();

            // execute the transformation             
            log.debug("about to transform"); 
            t.transform(source, result);
            Document doc = result.getDocument();
            log.debug("got transformed document");

            display = doc.asXML();

        } catch (Exception e) {
            log.error(e.getMessage());   
            throw new FedoraAPIException("Error displaying short metadata", e);
        }

        return display;
    }


    /**
     * is the digital object complete 
     * a digital object is complete if it has umdm and it passes 
     * all applicable collection rules 
     */
    public boolean isComplete()
    {
        // Never throws: any error, including a repository failure, counts as incomplete. The
        // checks short-circuit, so validation runs only when UMDM exists and content suffices.
        try {
            boolean bIsComplete = false;  

            if (hasUMDM() &&
                hasEnoughContent() &&
                validateUMDM().isEmpty()) {
              bIsComplete = true; 
            }

            return bIsComplete;
        } catch (Exception e) {
            log.error(e.getMessage());
            return false; 
        }

    }


    /**
     * are the umams valid:  true/false
     */
    public boolean hasEnoughContent()
    {

        // Always true here, so UMDM presence and rule validation alone decide completeness.
        return true;

    }


    /**
     * check and update the status or just update the status 
     * set autmatically if the passed in status is null
     * if the passed in status is not null and not one to set automatically 
     * then nothing is done 
     * this is for setting the status to complete  
     */
    public boolean checkAndUpdateStatus(String newStatus)
        throws FedoraAPIException
    {
        // The status is read before any check and dereferenced below, so doInfo must hold one.
        String currentStatus = getStatus();

        // Automatic moves: a complete object goes from Incomplete to Pending only, and an
        // incomplete one goes from Complete or Pending to Incomplete. Any other status stays.
        // Returns true whenever newStatus is null, even if nothing changed.
        if (newStatus == null) { 
            // this is where status is set automatically 
    
            if (isComplete()) { 
                // update status to pending if the status is this
                // indicates that is has been saved incompletely in the past
                if (currentStatus.equals("Incomplete")) {
                    setStatus("Pending");
                }
            } else {
                // if the current status is complete set to incomplete
                // there was a change that makes it incomplete
                // ie. image deleted and doInfo is not consistent with image
                if ((currentStatus.equals("Complete")) ||
                    (currentStatus.equals("Pending"))) {
                    setStatus("Incomplete"); 
                }
            }
            return true; 

        } else if (newStatus.equals("Complete") || 
                   newStatus.equals("Pending")) {

            // Complete or Pending is set only when isComplete passes; otherwise nothing is
            // written.
            if (isComplete()) {  
                // just set the status
                setStatus(newStatus);
                return true; 
            } else {
                return false; 
            }
        } else {
            // the status does not need to be set automatically 
            // return false. 
            return false; 
        }

    }


    /**
     * get the pid of an umam representing a thumbnail of the object
     * implement this method for digital objects where a thumbnail makes sense 
     */
    public String getThumbnailUMAMPid()
        throws FedoraAPIException
    {

        // must override this in inherited classes  

        return null; 
    }



   /**
    * prints the representation of this object 
    * override if more is needed for the actual object 
    */ 
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        // Each field is a repository call. A FedoraAPIException stops at the failing field and
        // keeps what was already appended.
        try { 
            // get the title and add to the buffer 
            String title = getXPath("/descMeta/title[@type='main']").valueOf(getUMDM());
            sb.append("title:  " + title + '\n');

            sb.append("pid:    " + getPid() + '\n');
            sb.append("handle: " + getHandle() + '\n');
            sb.append("type:   " + getType() + '\n');
            sb.append("status: " + getStatus() + '\n');

        } catch (FedoraAPIException e) {
           sb.append("Error, string representation is incomplete");
        } 
       
        return sb.toString();
    }


    /**
     * Without a pid, createDigitalObject must run before anything that uses pid.
     */
    public DigitalObjectImpl(FedoraAPIM apim, FedoraAPIA apia, Uploader uploader)
    {
        super(apim, apia, uploader);
    }

    public DigitalObjectImpl(String host, String port, FedoraAPIM apim, FedoraAPIA apia,
        Uploader uploader)
    {
        super(host, port, apim, apia, uploader);
    }

    public DigitalObjectImpl(FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String pid)
    {
        super(apim, apia, uploader, pid);
    }

    public DigitalObjectImpl(String host, String port, FedoraAPIM apim, FedoraAPIA apia,
        Uploader uploader, String pid)
    {
        super(host, port, apim, apia, uploader, pid);
    }

}
