/*
 * Declares the operations on a repository object that carries administrative metadata. These cover
 * reading and writing its UMAM document and its amInfo document with status and type, uploading
 * content, fetching validation rules, creation, purge and export. Most methods declare
 * FedoraAPIException. generateUMAM, getTypeText, allowsUpload, getMapReqs and the plain accessors
 * declare none.
 */
package edu.umd.lims.fedora.api;

import java.io.File;
import java.io.InputStream;

import org.dom4j.Document;

public interface UMAMObject extends FedoraObject {

    public boolean hasUMAM() throws FedoraAPIException;

    public boolean isUMAMEditable();

    public Document getUMAM() throws FedoraAPIException;

    public void setUMAM(Document d) throws FedoraAPIException;

    /**
     * Builds a UMAM document in memory from a file's size, a hash and a MIME type; setUMAM is what
     * stores one.
     */
    public Document generateUMAM(File f, String sha, String mimeType);

    public String getStatus() throws FedoraAPIException;

    public void setStatus(String s) throws FedoraAPIException;

    public String getType() throws FedoraAPIException;

    public String getTypeText();

    public void setType(String t) throws FedoraAPIException;

    public Document getAMInfo() throws FedoraAPIException;

    public void setAMInfo(Document d) throws FedoraAPIException;

    public boolean allowsUpload();

    public void uploadContentItem(InputStream file, String mimeType)
        throws FedoraAPIException;

    public Document getMapReqs();

    public Document getUMAMRules() throws FedoraAPIException;

    public void createUMAMObject() throws FedoraAPIException;

    public void purge() throws FedoraAPIException;

    public String getPid();

    public Document export() throws FedoraAPIException;

    public String getThumbnailBehavior();

    public String getPreviewURL();

    public String toString();
}
