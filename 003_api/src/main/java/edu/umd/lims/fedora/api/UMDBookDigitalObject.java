/*
 * Book kind of digital object: it fixes the FOXML strings and initial DOInfo to UMD_BOOK, accepts
 * only UMD_IMAGE parts, and judges its content from the images its METS lists. getThumbnailUMAMPid
 * and hasEnoughContent build the same FedoraObjectMap filter and ask Mets.getImages for the
 * matches. They differ only in what they return from that list.
 */
package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>This class provides an abstraction to a digital object.</p>
 */
public class UMDBookDigitalObject extends DigitalObjectImpl implements DigitalObject {
    private static Logger log = Logger.getLogger(UMDBookDigitalObject.class.getName());

    void createFoxml() throws FedoraAPIException {
        log.debug("In UMDBookDigitalObject.createFoxml");
        createNewFoxml(pid,
                       "UMDM Object",
                       "UMD_BOOK");
    }

    /**
     * The initial DOInfo is built from the fixed strings UMD_BOOK and Incomplete.
     */
    DOInfo createDOInfo() {
        return new DOInfo("UMD_BOOK","Incomplete");
    }

    /**
     * Maps the one accepted type code, UMD_IMAGE, to its display text Image.
     */
    public HashMap getValidUMAMTypes() throws FedoraAPIException {
        HashMap validUMAMTypes = new HashMap();
        validUMAMTypes.put("UMD_IMAGE", "Image");
        return validUMAMTypes;
    }

    /**
     * Walks every matching image and keeps the pid of the last one; it returns null when none
     * match.
     */
    public String getThumbnailUMAMPid() throws FedoraAPIException {
        log.debug("In UMDBookDigitalObject:getThumbnailUMAMPid");
        String pid = null;
        FedoraObjectMap tmpOm = new FedoraObjectMap(null, null, null, "1", null, "DISPLAY");
        Mets mets = new Mets(getMets());
        List images = mets.getImages(tmpOm);
        Iterator i = images.iterator();
        FedoraObjectMap om;
        while (i.hasNext()) {
            om = (FedoraObjectMap)i.next();
            log.debug("found "+om);
            pid = om.getPid();
            log.debug("pid = "+pid);
        }
        return pid;
    }

    /**
     * True when at least one image matches the filter. A FedoraAPIException from reading the METS
     * is swallowed and gives false.
     */
    public boolean hasEnoughContent() {
        try {
            FedoraObjectMap tmpOm = new FedoraObjectMap(null, null, null, "1", null, "DISPLAY");
            Mets mets = new Mets(getMets());
            List images = mets.getImages(tmpOm);
            return !images.isEmpty();
        } catch (FedoraAPIException e) {
        }
        return false;
    }

    public String getTypeText() throws FedoraAPIException {
        return "Book";
    }

    /**
     * Each constructor only delegates to DigitalObjectImpl and logs.
     */
    public UMDBookDigitalObject(FedoraAPIM apim, FedoraAPIA apia, Uploader uploader) {
	super(apim, apia, uploader);
        log.debug("In UMDBookDigitalObject constructor");
    }

    public UMDBookDigitalObject(String pid, String label, FedoraAPIM apim, FedoraAPIA apia, Uploader uploader) {
	super(pid, label, apim, apia, uploader);
        log.debug("In UMDBookDigitalObject constructor");
    }

    public UMDBookDigitalObject(FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String pid) {
	super(apim, apia, uploader, pid);
        log.debug("In UMDBookDigitalObject constructor");
    }

    public UMDBookDigitalObject(String pid, String label, FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String namespace) {
	super(pid, label, apim, apia, uploader, namespace);
        log.debug("In UMDBookDigitalObject constructor");
    }
}
