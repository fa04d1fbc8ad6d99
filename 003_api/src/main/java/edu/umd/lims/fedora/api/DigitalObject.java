package edu.umd.lims.fedora.api;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;

/**
 * Operations on a digital object. Almost every method declares FedoraAPIException. getPid,
 * isUMDMEditable, isComplete, hasEnoughContent and toString do not, so implementations cannot
 * report failures from them as checked exceptions.
 */
public interface DigitalObject extends FedoraObject {
	/**
	 * 
	 * @return True if the DO object's type is UMDM, false otherwise.
	 */
	public boolean hasUMDM() throws FedoraAPIException;
	/**
	 * 
	 * @return True if the current state of the DO object for the current user allows
	 * the UMDM to be edited, false otherwise.
	 */
	public boolean isUMDMEditable();
	public Document getUMDM() throws FedoraAPIException;
	public void setUMDM(Document umdm) throws FedoraAPIException;
	public void createDigitalObject() throws FedoraAPIException;
	public void createDigitalObjectExtended() throws FedoraAPIException;	
	public Document getMets() throws FedoraAPIException;
	public void setMets(Document mets) throws FedoraAPIException;
	public String[] getCollections() throws FedoraAPIException;
	public void setCollections(String[] collections) throws FedoraAPIException;
	public String[] getFeaturedCollections() throws FedoraAPIException;
	public void setFeaturedCollections(String[] featuredCollections) throws FedoraAPIException;
	public Document getDOInfo() throws FedoraAPIException;
	public void setDOInfo(Document doInfo) throws FedoraAPIException;
	public String getStatus() throws FedoraAPIException;
	public void setStatus(String status) throws FedoraAPIException;
	public String getType() throws FedoraAPIException;
	public String getTypeText() throws FedoraAPIException;
	public void setType(String type) throws FedoraAPIException;
	public void purge() throws FedoraAPIException;
	public String getPid();
	public String getHandle() throws FedoraAPIException;
	public Document export() throws FedoraAPIException;
	public Document getUMDMRules() throws FedoraAPIException;
	/**
	 * Two overloads: this one takes the label, content type, URL and role as strings, while the
	 * next takes them bundled in a FedoraObjectMap.
	 */
	public UMAMObject addUMAM(String umamPid, String umamType, String umamLabel,
			String umamContentType, String umamUrl, String cFedoraRole) throws FedoraAPIException;
	public UMAMObject addUMAM(String umamPid, String umamType, FedoraObjectMap objectMap) throws FedoraAPIException;
	public UMAMObject uploadContentItem(InputStream contentItem, FedoraObjectMap objectMap,
			String umamType, String umamLabel) throws FedoraAPIException;
	public void purgeUMAM(String umamPid) throws FedoraAPIException;
	public List getUMAMObjects() throws FedoraAPIException;
	public HashMap getValidUMAMTypes() throws FedoraAPIException;
	/**
	 * Validate the DO object against the collection the object is ingested in, if any.
	 *
	 * @return null, or an empty list, if the object is valid, the list of messages if the
	 * object is invalid.
	 */
	public List validateUMDM() throws FedoraAPIException;
	public String getMetadataDisplay() throws FedoraAPIException;
	/**
	 * If the object is an UMDM object, return the UMAM pid used for the thumbnail.
	 */
	public String getThumbnailUMAMPid() throws FedoraAPIException;

	public String toString();
	public boolean isComplete();
	public boolean hasEnoughContent();
	
	/**
	 * Returns a boolean, so a caller must check the result as well as catch the exception.
	 */
	public boolean checkAndUpdateStatus(String updateStatus) throws FedoraAPIException;

}
