package edu.umd.lims.fedora.api;

import fedora.server.types.gen.Property;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import org.dom4j.Document;

/**
 * FedoraObject represents a Fedora object.  It is a digital thing.
 * FedoraObject is an abstracted interface for all methods that either
 * extracts or injects information in said Fedora Object.
 *
 * TODO: handle SOAP errors
 * TODO: expose other dissemination methods
 *
 * @see   edu.umd.lims.fedora.api.DigitalObject
 */
public interface FedoraObject
{
    /**
     * Builds the object from a template pid; DigitalObjectImpl passes a pid from getNewPid.
     */
    public void createNewFoxml(String pid, String objectLabel, String templatePid) throws FedoraAPIException;


    public String getNewPid() throws FedoraAPIException;


    /**
     * Add a datastream.
     */
    void addDatastream(String dsID,
        String dsLabel,
        boolean isVersionable,
        String MIMEType,
        String controlGroup,
        InputStream dsIn,
        String altIDs) throws FedoraAPIException;

    /**
     * Takes dom4j content in place of a stream; callers here pair it with text/xml and control
     * group X for inline XML.
     */
    public void addDatastream(String dsID,
        String dsLabel,
        boolean isVersionable,
        String MIMEType,
        String controlGroup,
        Document dom4jContent,
        String altIDs) throws FedoraAPIException;


    public String getDatastreamMimeType(String dsId) throws FedoraAPIException;


    public void modifyDatastream(
        String dsID,
        String dsLabel,
        boolean isVersionable,
        String MIMEType,
        String controlGroup,
        byte[] dsContent,
        java.lang.String altIDs)
        throws FedoraAPIException;

    public void modifyDatastream(String dsID,
      byte[] dsContent,
      java.lang.String altIDs) throws FedoraAPIException;


    public void modifyDatastream(
        String dsID,
        String dsLabel,
        boolean isVersionable,
        String MIMEType,
        String controlGroup,
        Document dom4jContent,
        String altIDs)
        throws FedoraAPIException;

    /**
     * Short form taking only id, content and alt IDs, without label, versioning, MIME type or
     * control group.
     */
    public void modifyDatastream(String dsID,
      Document dom4jcontents,
      java.lang.String altIDs) throws FedoraAPIException;

    public void purgeDatastream(String dsId) throws FedoraAPIException;

    /**
     * Get Dissemination
     *
     * @param   bDefPid     Behavior Definition PID as registered in Fedora
     * @param   methodName     Name of the method as listed in WSDL
     * @param   parameters     Array of Fedora properties
     * @return  dom4j Document of the dissemination
     * @throws  FedoraAPIException
     */
    public Document getXMLDissemination(String bDefPid, String methodName, Property[] parameters) throws FedoraAPIException;

    /**
     * Same arguments as getXMLDissemination, but returns the raw stream unparsed.
     */
    public InputStream getDissemination(
        String bDefPid,
        String methodName,
        Property[] parameters) throws FedoraAPIException;

    /**
     * bindingMap maps a binding key to a datastream id, for example DATASTREAM to umdm, or
     * NULLBIND to DC.
     */
    void addDisseminator(
        String bDefPid,
        String bMechPid,
        java.util.HashMap bindingMap) throws FedoraAPIException;

    /**
     * Purge this Fedora object.
     *
     * @throws  FedoraAPIException
     */
    public void purge() throws FedoraAPIException;

    /**
     * Export this Fedora object
     *
     * @throws  FedoraAPIException
     */
    public org.dom4j.Document export() throws FedoraAPIException;

    /**
     *  check for behavior
     * @throws FedoraAPIException
     */
    public boolean hasBehavior(String behaviorPid) throws FedoraAPIException;


    /**
     * Get pid of Fedora object.
     *
     * @return String  pid
     */
    public String getPid();

    /**
     * Set pid of Fedora object.
     *
     * @param  pid (String)
     */
    public void setPid(String pid);


    /**
     * Get the disseminators for this FedoraObject
     *
     * @return HashMap of the disseminators
     */
    public HashMap getDisseminators() throws FedoraAPIException;


    /**
     * Remove dissemination by Id.
     *
     * @throws  FedoraAPIException
     */
    public void purgeDisseminatorByID(String disseminatorId) throws FedoraAPIException;


    /**
     * Remove dissemination by behavior.
     *
     * @throws  FedoraAPIException
     */
    public void purgeDisseminatorByBehavior(String behavior) throws FedoraAPIException;


    /**
     * Get the date and time in proper format for use in the UMD Application
     *
     */
    public String getDate(Date date);


    /**
     *  Get the current date
     */
    public String getDate();


    /**
     * Converts a string date, in the formate used by the app, to a date object
     */
    public Date getDate(String stringDate);


    /**
     * asOfDateTime picks a point in the datastream's history; the one-argument form takes no date.
     */
    public InputStream getDatastream(String dsID,
      String asOfDateTime)
          throws FedoraAPIException;

    /**
     * Get datastream
     */public InputStream getDatastream(String dsID) 
      throws FedoraAPIException;


    /**
     * Get the datastream history
     */
    public String[] getDatastreamHistory(String dsID)
        throws FedoraAPIException;


    /**
     * XML counterparts of getDatastream that return a dom4j Document.
     */
    public Document getXMLDatastream(String dsID,
      String asOfDateTime) throws FedoraAPIException;

    public Document getXMLDatastream(String dsID) throws FedoraAPIException;
    
}
