package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;
import fedora.server.types.gen.Datastream;
import fedora.server.types.gen.DatastreamBinding;
import fedora.server.types.gen.DatastreamBindingMap;
import fedora.server.types.gen.Disseminator;
import fedora.server.types.gen.MIMETypedStream;
import fedora.server.types.gen.ObjectMethodsDef;
import fedora.server.types.gen.Property;
import fedora.server.utilities.DateUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.axis.types.NonNegativeInteger;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jaxen.SimpleNamespaceContext;

/**
 * FedoraObject is a generic for use in the edu.umd.lims.fedora.api package.
 * No operations unique to specific Fedora content models should be added to
 * this class.
 *
 */
public class FedoraObjectImpl implements FedoraObject
{
  /**
   * Each retrying call makes at most NUM_TRIES attempts and checks for the limit by equality after
   * counting a failure, so this must be at least 1; a value of 0 or less lets the loop retry
   * without end.
   */
  public static int NUM_TRIES = 3;
  /**
   * Delay in milliseconds before the first retry, doubled after each one; with 3 tries the waits
   * are 100 ms and then 200 ms, and no wait follows the last failure.
   */
  public static long INITIAL_SLEEP = 100;
  
	private static Logger log = Logger.getLogger(FedoraObjectImpl.class);
	
	protected FedoraAPIM APIM;
	protected FedoraAPIA APIA;
	protected Uploader uploader;
	
	protected String pid;
	protected String host;
	protected String port;

	private DocumentFactory df;
	/**
	 * Prefix-to-namespace map used by getXPath; the constructors fill in "xsi" and "foxml", which
	 * every FOXML XPath here needs.
	 */
	private HashMap URImap;
	
  protected Document foxml;
  

  /**
   * Creates a new FedoraObject.
   * 
   * @param newPid
   * @param label
   * @param contentModel
   * @throws FedoraAPIException
   */
	public void createNewFoxml(String newPid, String label, String contentModel)
    throws FedoraAPIException
  {
	  // Builds FOXML from the classpath template, sets PID, label and content model, and ingests
	  // it. This method never updates the pid field; set it with getNewPid or setPid first.
	  log.debug(new StringBuffer("createNewFoxml(").append(newPid)
	      .append(',').append(label).append(',').append(contentModel)
	      .append(')').toString());

	  SAXReader reader = new SAXReader();

    InputStream fis = this.getClass().getClassLoader()
        .getResourceAsStream("templates/foxml.xml");

    try
    {
      foxml = reader.read(fis);
    }
    catch (DocumentException e)
    {
      throw new FedoraAPIException("Unable to create foxml", e);
    }
    
    // insert PID
    foxml.getRootElement().addAttribute("PID", newPid);

    // insert Label 
    XPath xpath = getXPath("/foxml:digitalObject/foxml:objectProperties/foxml:property[@NAME='info:fedora/fedora-system:def/model#label']");
    // The template must contain this property element; if it does not, descElem is null and the
    // next line throws.
    Element descElem = (Element) xpath.selectSingleNode(foxml);
    descElem.addAttribute("VALUE", label);

    // insert contentModel
    xpath = getXPath("/foxml:digitalObject/foxml:objectProperties/foxml:property[@NAME='info:fedora/fedora-system:def/model#contentModel']");
    descElem = (Element) xpath.selectSingleNode(foxml);
    descElem.addAttribute("VALUE", contentModel);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLWriter writer;
    try
    {
      writer = new XMLWriter(out);
      writer.write(foxml);
    
      // The PID returned by ingest is only logged, not compared with newPid or stored.
      String ingested_pid = APIM.ingest(out.toByteArray(), "foxml1.0",
          "Created new Fedora Object");
      log.debug(new StringBuffer("Ingested pid = ").append(ingested_pid)
          .toString());
    }
    catch (Exception e)
    {
      throw new FedoraAPIException("Unable to ingest fedora object", e);
    }
  }
	
	/**
	 * Get a new PID for this Fedora object.
	 *  
	 * @return PID as String
	 * @throws FedoraAPIException
	 */
	 public String getNewPid() throws FedoraAPIException
	 {
	   String[] newPid;
	   try
	   {
	     // Asks for exactly one PID in the "umd" namespace and stores it in the pid field, so
	     // later calls act on the new object.
	     newPid = APIM.getNextPID(new NonNegativeInteger("1"), "umd");
	   }
	   catch (RemoteException e)
	   {
	     throw new FedoraAPIException("Unable to get new PID", e);
	   }
	   pid = newPid[0];
	   return pid;
	 }

	 /**
	  * Every XPath gets the prefix map, so "foxml:" in expressions resolves only after a
	  * constructor has filled URImap.
	  */
	 protected XPath getXPath(String xpath)
   {
     XPath x = df.createXPath(xpath);
     x.setNamespaceContext(new SimpleNamespaceContext(URImap));
     return x;
   }
	 
  /**
   * addDatastream supports managed datastreams and external datastreams - the
   * difference being that managed datastreams are copied into fedora's storage
   * and external datastreams reference something else.
   * 
   * @param dsID
   *          Fedora datastream ID - a unique identifier for this stream
   *          maintained by fedora
   * @param label
   *          descriptive label
   * @param versionable
   *          non-revisable streams cannot be modified in the repository
   * @param mimeType
   * @param controlGroup
   *          X (internal xml control stream) M (managed binary stream) E
   *          (referenced external stream) R (redirect stream) I (inline XML
   *          stream)
   * @param is
   *          InputStream containing the content the new datastream to be
   *          uploaded to Fedora
   * @param logMessage
   * @throws FedoraAPIException
   */
  public void addDatastream(String dsID, String label, boolean versionable,
      String mimeType, String controlGroup, InputStream is, String logMessage)
      throws FedoraAPIException
  {
    if (dsID != null && mimeType != null)
    {
      log.debug(new StringBuffer("FedoraObject:addDatastream(").append(dsID)
          .append(", ").append(mimeType).append(')').toString());
    }
    
    // All four are needed: the content goes through the uploader first and is then attached to pid
    // through APIM.
    if (APIM == null || APIA == null || uploader == null || pid == null)
    {
      throw new FedoraAPIException(
        "Could not add datastream: FedoraObjectImpl not properly initialized");
    }

    String formatURI = null;
    String[] altIDs = {};
    String datastreamLocation;
    try
    {
      // The content is uploaded whatever the control group, and the location the uploader returns
      // is passed to APIM as the datastream location.
      datastreamLocation = uploader.upload(is);
    }
    catch (IOException e)
    {
      log.debug(e.getMessage());
      throw new FedoraAPIException("Unable to upload datastream", e);
    }
    try
    {
      // Added with state "A", no alternate IDs and no format URI.
      APIM.addDatastream(pid, dsID, altIDs, label, versionable, mimeType,
          formatURI, datastreamLocation, controlGroup, "A", logMessage);
    }
    catch (RemoteException e)
    {
      throw new FedoraAPIException("Error adding datastream", e);
    }
  }
  
  public void addDatastream(String dsID, String label, boolean versionable,
      String mimeType, String controlGroup, Document dom, String logMessage)
      throws FedoraAPIException
  {
    InputStream is;
    try
    {
      // The whole Document is serialized with XMLWriter's default format and then sent through the
      // InputStream overload.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      XMLWriter writer = new XMLWriter(out);
      writer.write(dom);
      is = new ByteArrayInputStream(out.toByteArray());
    }
    catch (Exception e)
    {
      throw new FedoraAPIException("Error adding datastream", e);
    }
    addDatastream(dsID, label, versionable, mimeType, controlGroup, is,
        logMessage);
  }
  
	/**
	 * Returns the MIME type of the latest version of the datastream.
	 * 
	 * @param dsID
	 * @return
	 */
	public String getDatastreamMimeType(String dsID) throws FedoraAPIException
  {
	  String asOfDate = null;

	  Datastream ds;
    try
    {
      // A null date asks for the latest version.
      ds = APIM.getDatastream(pid, dsID, asOfDate);
    }
    catch (RemoteException e)
    {
      throw new FedoraAPIException("Error getting datastream", e);
    }
    return ds.getMIMEType();
  }
	
  /**
   * modifyDatastream supports managed datastreams and external datastreams -
   * the difference being that managed datastreams are copied into fedora's
   * storage and external datastreams reference something else.
   * 
   * @param dsID
   * @param label
   * @param versionable
   * @param mimeType
   * @param controlGroup
   * @param content
   * @param logMessage
   * @throws FedoraAPIException
   */
  public void modifyDatastream(String dsID, String label, boolean versionable,
      String mimeType, String controlGroup, byte[] content, String logMessage)
      throws FedoraAPIException
  {
    String formatURI = null;
    String[] altIDs = {};

    // Only "X" is sent by value with the raw bytes; every other control group is uploaded and
    // modified by reference. A null controlGroup throws here.
    if (controlGroup.equals("X"))
    {
      try
      {
        APIM.modifyDatastreamByValue(pid, dsID, altIDs, label, versionable,
            mimeType, formatURI, content, "A", logMessage, false);
      }
      catch (RemoteException e)
      {
        throw new FedoraAPIException("Error modifying datastream", e);
      }
    }
    else
    {
      InputStream is = new ByteArrayInputStream(content);
      
      String datastreamLocation;
      try
      {
        datastreamLocation = uploader.upload(is);
      }
      catch (IOException e)
      {
        log.debug(e.getMessage());
        throw new FedoraAPIException("Unable to upload datastream", e);
      }
      try
      {
        APIM.modifyDatastreamByReference(pid, dsID, altIDs, label, versionable,
            mimeType, formatURI, datastreamLocation, "A", logMessage, false);
      }
      catch (RemoteException e)
      {
        throw new FedoraAPIException("Error adding datastream", e);
      }
    }
  }
  
  public void modifyDatastream(String dsID, byte[] content, String logMessage)
      throws FedoraAPIException
  {
    Datastream ds;
    try
    {
      // Reads the current metadata so that label, versionability, MIME type and control group stay
      // as they are and only the content changes.
      ds = APIM.getDatastream(pid, dsID, getDate());
      modifyDatastream(dsID, ds.getLabel(), ds.isVersionable(), ds
          .getMIMEType(), ds.getControlGroup().getValue(), content, logMessage);
    }
    catch (RemoteException e)
    {
      throw new FedoraAPIException("Error getting datastream metadata", e);
    }
  }
  
  public void modifyDatastream(String dsID, String label, boolean versionable,
      String mimeType, String controlGroup, Document dom, String logMessage)
      throws FedoraAPIException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      XMLWriter writer = new XMLWriter(out);
      writer.write(dom);
      modifyDatastream(dsID, label, versionable, mimeType, controlGroup, out
          .toByteArray(), logMessage);
    }
    catch (IOException e)
    {
      throw new FedoraAPIException("Error modifying datastream", e);
    }
  }
  
  public void modifyDatastream(String dsID, Document dom, String logMessage)
      throws FedoraAPIException
  {
    Datastream ds;
    try
    {
      ds = APIM.getDatastream(pid, dsID, getDate());
      modifyDatastream(dsID, ds.getLabel(), ds.isVersionable(), ds.getMIMEType(),
          ds.getControlGroup().getValue(), dom, logMessage);
    }
    catch (RemoteException e)
    {
      throw new FedoraAPIException("Error getting datastream metadata", e);
    }
  }

	public void purgeDatastream(String dsID) throws FedoraAPIException
	{
	  log.debug(new StringBuffer("purgeDatastream(").append(dsID).append(')')
	      .toString());
	  try
	  {
	    APIM.purgeDatastream(pid, dsID, null, null, false);
	  }
	  catch (RemoteException e)
	  {
	    throw new FedoraAPIException("Error purging datastream", e);
	  }
	}
	
  /**
   * Gets a dissemination of a Fedora object. If the remote call fails,
   * try up to NUM_TRIES times; returns null if all attempts fail.
   * 
   * @param bDefPID -
   *          behavior definition
   * @param method -
   *          the method defined in the behavior definition
   * @param methodParms -
   *          the parameters of the method
   * @throws FedoraAPIException
   */
  public Document getXMLDissemination(String bDefPID, String method,
      Property[] methodParms) throws FedoraAPIException
  {
    Document doc = null;
    boolean success = false;
    int tries = 0;
    long sleep = INITIAL_SLEEP;
    MIMETypedStream data = null;
    while (!success)
    {
      success = true;
      try
      {
        // Only RemoteException is retried; after NUM_TRIES failures the method returns null rather
        // than throwing.
        data = APIA.getDissemination(pid, bDefPID, method, methodParms,
            null);
      }
      catch (RemoteException e)
      {
        success = false;
        tries++;
        log.warn(new StringBuffer(
            "APIA call failed.  Attempt #").append(tries).toString());
        if (tries == NUM_TRIES) { return doc; }
        try
        {
          Thread.sleep(sleep);
          sleep *= 2;
        }
        catch (InterruptedException e1)
        {}
      }
    }

    try
    {
      // The whole dissemination is held in memory and parsed from the byte array.
      byte[] b = data.getStream();
      SAXReader reader = new SAXReader();
      doc = reader.read(new ByteArrayInputStream(b));
    }
    catch (DocumentException e)
    {
      throw new FedoraAPIException("Error parsing object XML.", e);
    }
    return doc;
  }
	
	public InputStream getDissemination(String bDefPID, String method,
      Property[] methodParms) throws FedoraAPIException
  {
    InputStream iStream = null;
    boolean success = false;
    int tries = 0;
    long sleep = INITIAL_SLEEP;
    MIMETypedStream data = null;
    while (!success)
    {
      success = true;
      try
      {
        data = APIA.getDissemination(pid, bDefPID, method, methodParms,
            null);
      }
      catch (RemoteException e)
      {
        success = false;
        tries++;
        log.warn(new StringBuffer(
            "APIA call failed.  Attempt #").append(tries).toString());
        if (tries == NUM_TRIES) { return iStream; }
        try
        {
          Thread.sleep(sleep);
          sleep *= 2;
        }
        catch (InterruptedException e1)
        {}
      }
    }
    
    // Content is buffered fully before being handed back as a stream.
    byte[] b = data.getStream();
    iStream = new ByteArrayInputStream(b);
    return iStream;
  }

	/**
	 * Adds a disseminator directly to this Fedora object.
	 * 
	 * @param bDefPID - *behavior definition
	 * @param bMechPID - *behavior mechanism
	 * @param bindingKeyToLabel - a HashMap of datastream binding keys (local to 
	 * the behavior mechanism) to labels (which correspond to datastream ids) 
	 * @throws FedoraAPIException
	 */
	public void addDisseminator(String bDefPID, String bMechPID,
			HashMap bindingKeyToLabel) throws FedoraAPIException
	{
	  log.debug(new StringBuffer("addDisseminator(").append(bDefPID)
	      .append(',').append(bMechPID).append(",(bindings))").toString());
		// One binding per map entry. Array order follows HashMap iteration, not the order the
		// caller added the entries.
		DatastreamBinding[] dsBinding =
		  new DatastreamBinding[bindingKeyToLabel.size()];
		int i = 0;
		String dsBindKey;
		String labelCaseID;
		for (Iterator iter = bindingKeyToLabel.keySet().iterator(); iter.hasNext();)
		{
			dsBindKey = (String) iter.next();
			labelCaseID = (String) bindingKeyToLabel.get(dsBindKey);
			String bindLabel = null;
			dsBinding[i] = new DatastreamBinding(dsBindKey, bindLabel, labelCaseID, null);
			i++;
		}
		DatastreamBindingMap dsBindMap = new DatastreamBindingMap();
		dsBindMap.setDsBindMapID("hopefully the server does this");
		dsBindMap.setDsBindMechanismPID(bMechPID);
		dsBindMap.setState("A");
		dsBindMap.setDsBindings(dsBinding);
		String disseminatorID = null;
		try
		{
			APIM.addDisseminator(pid, bDefPID, bMechPID, disseminatorID, dsBindMap, "A", null);
		}
		catch (RemoteException e)
		{
			throw new FedoraAPIException("Unable to add new disseminator", e);
		}
	}

	public void purge() throws FedoraAPIException
	{
		// Subclass clean-up runs before the repository purge; if it throws, the object is left in
		// the repository.
		localPurge();
		String logMessage = "Removing FedoraObject, " + pid +
				", from the repository";
		boolean force = false;
		try
		{
			APIM.purgeObject(pid, logMessage, force);
		}
		catch (RemoteException e)
		{
			throw new FedoraAPIException("Unable to remove FedoraObject", e);
		}
	}

	protected void localPurge() throws FedoraAPIException
	{
// 		This is a "no-op" but is here to be overridden by subclasses
	}

	/**
	 * Export object to FOXML.
	 * 
	 * @return
	 * @throws FedoraAPIException
	 */
	public Document export() throws FedoraAPIException
	{
		try
		{
			// Exported as "foxml1.0" in the "migrate" context and parsed into a dom4j Document.
			byte[] ba = APIM.export(pid, "foxml1.0", "migrate");
			
			SAXReader reader = new SAXReader();
			return reader.read(new ByteArrayInputStream(ba));
		}
		catch (RemoteException e)
		{
			throw new FedoraAPIException("Unable to export FedoraObject", e);
		}
		catch (DocumentException e)
		{
			throw new FedoraAPIException("Unable to export FedoraObject", e);
		}
	}

	/**
	 * Returns true if this object has the behavior, bDefPID.
	 * 
	 * @param bDefPID
	 * @return
	 * @throws FedoraAPIException
	 */
	public boolean hasBehavior(String bDefPID) throws FedoraAPIException
	{
	    ObjectMethodsDef[] defs = null;
	    int tries = 0;
	    long sleep = INITIAL_SLEEP;
	    boolean success = false;
	    while (!success)
	    {
	      success = true;
	      log.debug(new StringBuffer("API success = ").append(success)
	          .toString());
	      try
	      {
	        // Unlike the dissemination and datastream getters, this throws once NUM_TRIES attempts
	        // fail instead of returning a default.
	        defs = APIA.listMethods(pid, null);
	      }
	      catch (RemoteException e)
	      {
	        success = false;
	        tries++;
	        log.warn(new StringBuffer(
	            "APIA call failed.  Attempt # ").append(tries).toString());
	        if (tries == NUM_TRIES) {
	          throw new FedoraAPIException(
	            new StringBuffer("Error checking for behavior, ").append(bDefPID)
	                .toString(), e);
	        }
	        try
	        {
	          log.debug(new StringBuffer("Sleeping ").append(sleep)
	              .append(" milliseconds").toString());
	          Thread.sleep(sleep);
	          sleep *= 2;
	        }
	        catch (InterruptedException e1)
	        {
	          log.warn("error sleeping thread");
	        }
	      }
	    }
	    
		// Linear scan; true on the first method definition whose bDefPID is equal to the argument.
		for (int i = 0; i < defs.length; i++)
		{
			if (defs[i].getBDefPID().equals(bDefPID)) return true;
		}
		return false;
	}

	public String getPid()
	{
		return pid;
	}

	public void setPid(String pid)
	{
		this.pid = pid;
	}

	/**
	 * Return a HashMap of the Disseminators associated directly with this
	 * object.  The bDefPID is the key, and the Disseminator ID is the return
	 * value.
	 * 
	 * @return
	 * @throws FedoraAPIException
	 */
	public HashMap getDisseminators() throws FedoraAPIException
	{
		HashMap disseminators = new HashMap();
	
		Disseminator[] dissems = null;
		try
		{
			dissems = APIM.getDisseminators(pid, null, null);
			// If two disseminators share a bDefPID, the later one in the array overwrites the
			// earlier one in the map.
			for (int i = 0; i < dissems.length; i++)
				disseminators.put(dissems[i].getBDefPID(),
						dissems[i].getID());
		}
		catch (RemoteException e)
		{
			throw new FedoraAPIException("Unable to get Disseminators", e);
		}
		return disseminators;
	}

	/**
	 * Purge a Disseminator on this object.
	 * 
	 * @param disseminatorID
	 * @throws FedoraAPIException
	 */
	public void purgeDisseminatorByID(String disseminatorID) throws FedoraAPIException
	{
		try
		{
			APIM.purgeDisseminator(pid, disseminatorID, null, null);
		}
		catch (RemoteException e)
		{
			throw new FedoraAPIException("Unable to purge disseminator", e);
		}
	}

	/**
	 * Looks up the Disseminator ID for the given behavior then purges that
	 * Disseminator.
	 * 
	 * @param bDefPID
	 * @throws FedoraAPIException
	 */
	public void purgeDisseminatorByBehavior(String bDefPID) throws FedoraAPIException
	{
		HashMap disseminators = getDisseminators();
		// When no disseminator is mapped to bDefPID nothing is purged and no exception is raised.
		String disseminatorID = (String) disseminators.get(bDefPID);
		if (disseminatorID != null) purgeDisseminatorByID(disseminatorID);
	}
	
	/**
	 * Converts a java.util.Date to String in Fedora's prefered format.
	 */
	public String getDate(Date d)
	{
	  return DateUtility.convertDateToString(d);
	}
	
	/**
	 * Returns null.  Implies latest version.
	 * @return
	 */
	public String getDate()
  {
	  return null;
  }
	
  /**
   * Convert a string date to a Date object.
   * 
   * @param date
   * @return
   */
	public Date getDate(String date)
  {
    return DateUtility.convertStringToDate(date);
  }
  
  /**
   * Gets a datastream of a Fedora object. Retries failed remote calls;
   * returns null if all attempts fail.
   * 
   * @param dsID
   * @return InputStream
   * @throws FedoraAPIException
   */
  public InputStream getDatastream(String dsID, String asOfDate)
      throws FedoraAPIException
  {
    InputStream iStream = null;
    boolean success = false;
    int tries = 0;
    long sleep = INITIAL_SLEEP;
    MIMETypedStream data = null;
    while (!success)
    {
      success = true;
      try
      {
        // Null asOfDate gives the latest version. Only RemoteException is retried; after NUM_TRIES
        // failures this returns null.
        data = APIA.getDatastreamDissemination(pid, dsID, asOfDate);
      }
      catch (RemoteException e)
      {
        success = false;
        tries++;
        log.warn(
          new StringBuffer("APIA call failed (getDatastreamDissemination)."
              + "  Attempt #").append(tries).toString());
        if (tries == NUM_TRIES) { return iStream; }
        try
        {
          Thread.sleep(sleep);
          sleep *= 2;
        }
        catch (InterruptedException e1)
        {}
      }
    }
    
    byte[] b = data.getStream();
    iStream = new ByteArrayInputStream(b);
    return iStream;
  }
  
  /**
   * Gets the latest version of a datastream of a Fedora object.
   * 
   * @param dsID
   * @return
   * @throws FedoraAPIException
   */
  public InputStream getDatastream(String dsID) throws FedoraAPIException
  {
    return getDatastream(dsID, getDate());
  }
  
  /**
   * Returns revision history of datastream as a String array of date/time
   * stamps.
   * 
   * @param dsID
   * @return
   * @throws FedoraAPIException
   */
  public String[] getDatastreamHistory(String dsID) throws FedoraAPIException
  {
    try
    {
      // One create-date string per version, in the order the server returns them; any exception,
      // not only RemoteException, is wrapped.
      Datastream[] ds = APIM.getDatastreamHistory(pid, dsID);    
      String[] history = new String[ds.length];
      for (int i = 0; i < history.length; i++)
      {
        history[i] = ds[i].getCreateDate();
      }
  
      return history;
    }
    catch (Exception e)
    {
      FedoraAPIException fae = new FedoraAPIException(
          "Unable to get datastream revision history");
      fae.initCause(e);
      throw fae;
    }
  }
  
	/**
	 * Gets a datastream of a Fedora object and converts it to a Document.
	 * 
	 * @param dsID
	 * @param asOfDate
	 * @return Document
	 * @throws FedoraAPIException
	 */
	public Document getXMLDatastream(String dsID, String asOfDate)
			throws FedoraAPIException
	{
		// A null stream, meaning every retry failed, gives a null Document rather than an
		// exception.
		InputStream iStream = getDatastream(dsID, asOfDate);
		Document doc = null;
		if (iStream != null)
		{
			try
			{
				SAXReader reader = new SAXReader();
				doc = reader.read(iStream);
			}
			catch (DocumentException e)
			{
				throw new FedoraAPIException("Error parsing object XML.", e);
			}
		}
		return doc;
	}
	
	/**
	 * Gets a datastream as a XML Document.
	 * 
	 * @param dsID
	 * @return
	 * @throws FedoraAPIException
	 */
	public Document getXMLDatastream(String dsID) throws FedoraAPIException
	{
	  return getXMLDatastream(dsID, getDate());
	}
	
	private final void initFields()
	{
		// Must run before the constructors put prefixes into URImap.
		df = DocumentFactory.getInstance();
		URImap = new HashMap();
	}
	
	/**
	 * Create a new FedoraObject
	 * 
	 * @param API_M
	 * @param API_A
	 * @param uploader
	 */
  public FedoraObjectImpl(FedoraAPIM API_M, FedoraAPIA API_A, Uploader uploader)
  {
    initFields();
    log.debug("In FedoraObjectImpl constructor without host and port");
    this.APIM = API_M;
    this.APIA = API_A;
    this.uploader = uploader;

    // Same two prefixes in every constructor; the XPath expressions in createNewFoxml rely on the
    // "foxml" entry.
    URImap.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    URImap.put("foxml", "info:fedora/fedora-system:def/foxml#");
  }

	/**
	 * Create a new FedoraObject.
	 * 
	 * @param host
	 * @param port
	 * @param API_M
	 * @param API_A
	 * @param uploader
	 */
	public FedoraObjectImpl(String host, String port, FedoraAPIM API_M,
			FedoraAPIA API_A, Uploader uploader)
	{
	  initFields();
	  log.debug("In FedoraObjectImpl constructor with host and port");
		// host and port are only stored and logged in this class.
		this.host = host;
		this.port = port;
		log.debug(new StringBuffer("host = ").append(this.host).append(
			", port = ").append(this.port).toString());
		this.APIM = API_M;
		this.APIA = API_A;
		this.uploader = uploader;

    URImap.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    URImap.put("foxml", "info:fedora/fedora-system:def/foxml#");
	}
	
  /**
   * Create a FedoraObject using a pre-existing PID.
   * 
   * @param apim
   * @param apia
   * @param uploader
   * @param pid
   */
  public FedoraObjectImpl(FedoraAPIM apim, FedoraAPIA apia, Uploader uploader,
      String pid)
  {
    initFields();
    log.debug("In FedoraObjectImpl constructor without host and port");
    APIM = apim;
    APIA = apia;
    this.uploader = uploader;
    this.pid = pid;
    URImap.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    URImap.put("foxml", "info:fedora/fedora-system:def/foxml#");
  }

	/**
	 * Create FedoraObject using a pre-existing PID.
	 * 
	 * @param host
	 * @param port
	 * @param API_M
	 * @param API_A
	 * @param uploader
	 * @param pid
	 */
	public FedoraObjectImpl(String host, String port,
			FedoraAPIM API_M, FedoraAPIA API_A, Uploader uploader,
			String pid)
	{
	  initFields();
	  log.debug("In FedoraObjectImpl constructor with host and port");
		this.host = host;
		this.port = port;
		log.debug(new StringBuffer("host = ").append(this.host).append(
			", port = ").append(this.port).toString());
		this.APIM = API_M;
		this.APIA = API_A;
		this.uploader = uploader;
		this.pid = pid;

    URImap.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    URImap.put("foxml", "info:fedora/fedora-system:def/foxml#");
	}
	
}
