/*
 * Base implementation of a repository object with administrative metadata, built on the datastream
 * and disseminator helpers inherited from FedoraObjectImpl. Metadata lives in two inline XML
 * datastreams: umam, created on the first setUMAM, and amInfo, created with the object. Each is
 * read back through a disseminator bound to it. Status and type are changed by fetching amInfo,
 * editing it through AMInfo and writing the whole document back. Subclasses can override
 * createFoxml and getTypeSpecificUMAMRules to supply their own FOXML strings and type rules.
 */
package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;
import fedora.server.types.gen.ObjectMethodsDef;

import java.io.File;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

abstract class UMAMObjectImpl extends FedoraObjectImpl implements UMAMObject {
    private static Logger log = Logger.getLogger(UMAMObjectImpl.class.getName());

    /**
     * Looks for the getUMAM method of the umd-bdef:umam definition among the methods the
     * repository lists for this pid, and stops at the first match. A remote failure is wrapped in
     * FedoraAPIException.
     */
    public boolean hasUMAM() throws FedoraAPIException {
        boolean hasUmam = false;
        try {
            ObjectMethodsDef[] methods = APIA.listMethods(pid, null);
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getBDefPID().equals("umd-bdef:umam") &&
                    methods[i].getMethodName().equals("getUMAM")) {
                    hasUmam = true;
                    break;
                }
            }
        } catch (RemoteException e) {
            throw new FedoraAPIException("Error checking for UMAM", e);
        }
        return hasUmam;
    }

    public boolean isUMAMEditable() {
        return true;
    }

    public Document getUMAM() throws FedoraAPIException {
        return getXMLDissemination("umd-bdef:umam",
                                   "getUMAM",
                                   null);
    }

    /**
     * Asks the repository first to choose between replacing and creating the umam datastream, so
     * each call costs an extra listMethods round trip.
     */
    public void setUMAM(Document d) throws FedoraAPIException {
        if (hasUMAM()) {
            modifyDatastream("umam",
                             "University of Maryland Administrative Metadata",
                             false,
                             "text/xml",
                             "X",
                             d,
                             null);
        } else {
            // Control group X stores the document inline as XML.
            addDatastream("umam",
                          "University of Maryland Administrative Metadata",
                          false,
                          "text/xml",
                          "X",
                          d,
                          null);
            // On the first store only, the new umam datastream is bound to the umam disseminator
            // under the DATASTREAM key, so getUMAM can read it back.
            HashMap bindingMap = new HashMap();
            bindingMap.put("DATASTREAM", "umam");
            addDisseminator("umd-bdef:umam",
                            "umd-bmech:umam",
                            bindingMap);
        }
    }

    /**
     * Builds, without storing, an adminMeta document with pid, an identifier set to sha, and
     * technical file size and MIME type. For a 2048-byte file the fileSize element reads 2048 with
     * units bytes. File.length gives 0 for a missing file.
     */
    public Document generateUMAM(File file, String sha, String mimeType) {
        Document d;
        Element al;
        Element tel;
        d = DocumentHelper.createDocument();
        al = d.addElement("adminMeta");
        al.addElement("pid").addText(this.getPid());
        al.addElement("identifier").addText(sha);
        tel = al.addElement("technical");
        tel.addElement("fileSize").addAttribute("units", "bytes").addText(Long.toString(file.length()));
        tel.addElement("format").addElement("mimeType").addText(mimeType);
        return d;
    }

    /**
     * The order matters: pid is assigned first because createFoxml uses it, and the amInfo
     * datastream exists before the disseminator that reads it is added.
     */
    public void createUMAMObject() throws FedoraAPIException {
        log.debug("In createUMAMObject");
        pid = this.getNewPid();
        createFoxml();
        addDatastream("amInfo",
                      "UMAM Object Information",
                      false,
                      "text/xml",
                      "X",
                      createAMInfo().getAMInfo(),
                      null);
        HashMap bindingMap = new HashMap();
        bindingMap.put("DATASTREAM", "amInfo");
        addDisseminator("umd-bdef:amInfo",
                        "umd-bmech:amInfo",
                        bindingMap);
        bindingMap = new HashMap();
        // The rels disseminator is bound with the single key NULLBIND mapped to DC, unlike amInfo,
        // which maps DATASTREAM.
        bindingMap.put("NULLBIND", "DC");
        addDisseminator("umd-bdef:rels",
                        "umd-bmech:rels",
                        bindingMap);
    }

    /**
     * Package-private hook giving the initial amInfo content; this default uses the no-argument
     * AMInfo.
     */
    AMInfo createAMInfo() {
        return new AMInfo();
    }

    public Document getAMInfo() throws FedoraAPIException {
        return getXMLDissemination("umd-bdef:amInfo",
                                   "getAMInfo",
                                   null);
    }

    /**
     * Replaces the whole amInfo datastream with d, so callers pass the complete document, as
     * setStatus and setType do.
     */
    public void setAMInfo(Document d) throws FedoraAPIException {
        modifyDatastream("amInfo",
                         "Administrative Metadata",
                         false,
                         "text/xml",
                         "X",
                         d,
                         null);
    }

    public String getStatus() throws FedoraAPIException {
        AMInfo ami = new AMInfo(getAMInfo());
        return ami.getStatus();
    }

    /**
     * Read-modify-write: fetches the current amInfo, changes only the status and stores the whole
     * document; nothing is cached between calls.
     */
    public void setStatus(String status) throws FedoraAPIException {
        AMInfo ami = new AMInfo(getAMInfo());
        ami.updateStatus(status);
        setAMInfo(ami.getAMInfo());
    }

    public String getType() throws FedoraAPIException {
        AMInfo ami = new AMInfo(getAMInfo());
        return ami.getType();
    }

    public String getTypeText() {
        return "Undefined";
    }

    public void setType(String type) throws FedoraAPIException {
        AMInfo ami = new AMInfo(getAMInfo());
        ami.updateType(type);
        setAMInfo(ami.getAMInfo());
    }

    public boolean allowsUpload() {
        return true;
    }

    /**
     * Adds a managed datastream (control group M) streamed from file, passing a null id and label.
     */
    public void uploadContentItem(InputStream file, String mimeType)
        throws FedoraAPIException {
        addDatastream(null,
                      null,
                      false,
                      mimeType,
                      "M",
                      file,
                      null);
    }

    /**
     * Returns an objectMap root element with no children.
     */
    public Document getMapReqs() {
        Document doc;
        log.debug("In getMapReqs");
	doc = DocumentHelper.createDocument();
        doc.addElement("objectMap");
	return doc;
    }

    /**
     * Reads templates/umamObjectTypeDef.xml from the classpath. A parse failure is logged and null
     * is returned, which merge then reads as the same template loaded by the no-document
     * UMAMObjectTypeDef constructor.
     */
    protected Document getTypeSpecificUMAMRules() {
        Document rules = null;

        SAXReader reader = new SAXReader();
        InputStream inputStream =
            this.getClass().getClassLoader().getResourceAsStream("templates/umamObjectTypeDef.xml");
        try {
            rules = reader.read(inputStream);
        } catch (DocumentException e) {
            log.error("error reading document");
        }

        return rules;
    }

    /**
     * Starts from the base template, which throws if it cannot be read, then appends the
     * type-specific validation and display rules after the base ones.
     */
    public Document getUMAMRules() throws FedoraAPIException {
        UMAMObjectTypeDef typeDef = new UMAMObjectTypeDef();
        typeDef.setToBaseUMAMObjectTypeDef();
        typeDef.merge(getTypeSpecificUMAMRules());
        return typeDef.getUMAMObjectTypeDef();
    }

    /**
     * Creates the FOXML for the current pid with the fixed strings Generic and UMDGeneric, so pid
     * must be set first.
     */
    void createFoxml() throws FedoraAPIException {
        System.out.println("In UMAMObjectImpl.createFoxml");
        createNewFoxml(pid,
                       "Generic",
                       "UMDGeneric");
    }

    public String getThumbnailBehavior() {
        return null;
    }

    /** the FOXML this instance created the object from, else the repository's export */
    public String toString() {
        // If export fails, the pid is returned, so toString never propagates the checked
        // exception.
        try {
            return (foxml != null ? foxml : export()).asXML();
        } catch (FedoraAPIException e) {
            return pid;
        }
    }

    /**
     * The four constructors differ only in whether pid comes first with a label or last. Each
     * passes everything unchanged to FedoraObjectImpl.
     */
    public UMAMObjectImpl(FedoraAPIM apim,
                            FedoraAPIA apia,
                            Uploader uploader) {
        super(apim, apia, uploader);
    }

    public UMAMObjectImpl(String pid,
                          String label,
                          FedoraAPIM apim,
                          FedoraAPIA apia,
                          Uploader uploader) {
        super(pid, label, apim, apia, uploader);
    }

    public UMAMObjectImpl(FedoraAPIM apim,
                            FedoraAPIA apia,
                            Uploader uploader,
                            String pid) {
        super(apim, apia, uploader, pid);
    }

    public UMAMObjectImpl(String pid,
                          String label,
                          FedoraAPIM apim,
                          FedoraAPIA apia,
                          Uploader uploader,
                          String namespace) {
        super(pid, label, apim, apia, uploader, namespace);
    }
}
