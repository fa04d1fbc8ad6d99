/*
 * Builds DigitalObject and UMAMObject wrappers by mapping a type string such as UMD_IMAGE or
 * UMD_TEI to one concrete subclass through if/else chains. The new methods construct the wrapper
 * and then run its create method. The get methods first learn an existing pid's type by fetching
 * an XML dissemination through the access API, parsing it with dom4j into DOInfo or AMInfo and
 * reading its type. The quick and ByType methods skip that remote lookup and trust the caller's
 * type. Each method has a second overload that also passes a protocol and a port to the
 * constructor, and every unmatched type ends in FedoraAPIException.
 */
package edu.umd.lims.fedora.api;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Only static methods; nothing here keeps state between calls, so each call builds a fresh wrapper
 * from the clients it is handed.
 */
public class DigitalObjectFactory {

	private static Logger log = Logger.getLogger(DigitalObjectFactory.class);
	public static int NUM_TRIES = 3;
	public static long INITIAL_SLEEP = 100L;

	/**
	 * Creates a new DigitalObject of the specified type in the repository.
	 *
	 * @throws FedoraAPIException if doType is not a valid DO type
	 */
	public static DigitalObject newDigitalObject(FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String doType) throws FedoraAPIException {
		// Matching uses String.equals, so it is case-sensitive, and a null doType throws
		// NullPointerException at the first comparison rather than FedoraAPIException.
		log.debug("In newDigitalObject");
		DigitalObject dobj = null;

        if (doType.equals("UMD_IMAGE")) {
            dobj = new UMDImageDigitalObject(apim, apia, uploader);
            // Each branch calls createDigitalObject right after the constructor. Anything that
            // call throws leaves this method with no return value, so a caller never receives an
            // uncreated wrapper from this method.
            dobj.createDigitalObject();
        }
        else if (doType.equals("UMD_TEI")) {
            dobj = new UMDTeiDigitalObject(apim, apia, uploader);
            dobj.createDigitalObject();
        }
        else if (doType.equals("UMD_VIDEO")) {
            dobj = new UMDVideoDigitalObject(apim, apia, uploader);
            dobj.createDigitalObject();
        }
        else if (doType.equals("UMD_COLLECTION")) {
            dobj = new UMDCollectionDigitalObject(apim, apia, uploader);
            dobj.createDigitalObject();
        }
        else if (doType.equals("UMD_EAD")) {
            dobj = new UMDEadDigitalObject(apim, apia, uploader);
            dobj.createDigitalObject();
        }
        else if (doType.equals("UMD_BOOK")) {
            dobj = new UMDBookDigitalObject(apim, apia, uploader);
            dobj.createDigitalObject();
        }
        else {
            // Any string outside the six exact values lands here. For example, "umd_image" differs
            // only in case and is still rejected.
            throw new FedoraAPIException("Error creating Digital Object: " + doType + " is not a valid DO type");
        }

		return dobj;
	}

	/**
	 * Same six types, same order and same create step as the four-argument version. The only
	 * difference is that fedoraProtocol and fedoraPort go to the five-argument constructors
	 * unchanged.
	 */
	public static DigitalObject newDigitalObject(String fedoraProtocol, String fedoraPort, FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String doType) throws FedoraAPIException {
		log.debug("In newDigitalObject");
		DigitalObject dobj = null;

        if (doType.equals("UMD_IMAGE")) {
            dobj = new UMDImageDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
            dobj.createDigitalObject();
        }
        else if (doType.equals("UMD_TEI")) {
            dobj = new UMDTeiDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
            dobj.createDigitalObject();
        }
        else if (doType.equals("UMD_VIDEO")) {
            dobj = new UMDVideoDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
            dobj.createDigitalObject();
        }
        else if (doType.equals("UMD_COLLECTION")) {
            dobj = new UMDCollectionDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
            dobj.createDigitalObject();
        }
        else if (doType.equals("UMD_EAD")) {
            dobj = new UMDEadDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
            dobj.createDigitalObject();
        }
        else if (doType.equals("UMD_BOOK")) {
            dobj = new UMDBookDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
            dobj.createDigitalObject();
        }
        else {
            throw new FedoraAPIException("Error creating Digital Object: " + doType + " is not a valid DO type");
        }

		return dobj;
	}

	/**
	 * Wraps an existing pid. The type is not supplied by the caller but read from the repository,
	 * which costs one remote call, and no create method is run.
	 */
	public static DigitalObject getDigitalObject(FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String pid) throws FedoraAPIException {
		log.debug("In getDigitalObject without port");
        // If the dissemination cannot be fetched or parsed, getType throws FedoraAPIException
        // before any constructor runs.
        String typeString= getType(apia, pid);
        DigitalObject dobj = null;

        // The type compared here is the one stored with the object. A type string outside the six
        // listed values still fails below, even though the pid exists.
        if(typeString.equals("UMD_IMAGE"))
            dobj = new UMDImageDigitalObject(apim, apia, uploader, pid);
        else if(typeString.equals("UMD_TEI"))
                dobj = new UMDTeiDigitalObject(apim, apia, uploader, pid);
        else if(typeString.equals("UMD_VIDEO"))
                dobj = new UMDVideoDigitalObject(apim, apia, uploader, pid);
        else if(typeString.equals("UMD_COLLECTION"))
                dobj = new UMDCollectionDigitalObject(apim, apia, uploader, pid);
        else if(typeString.equals("UMD_EAD"))
                dobj = new UMDEadDigitalObject(apim, apia, uploader, pid);
         else if(typeString.equals("UMD_BOOK"))
                dobj = new UMDBookDigitalObject(apim, apia, uploader, pid);
        else
            throw new FedoraAPIException("Error creating Digital Object: " + typeString + " is not a valid DO type");

        // The returned object was built with the pid, so it refers to that existing object rather
        // than to a new one.
        return dobj;
	}

	/**
	 * Same lookup-then-construct path as the four-argument version. The protocol and port are
	 * passed through to the six-argument constructors.
	 */
	public static DigitalObject getDigitalObject(String fedoraProtocol, String fedoraPort, FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String pid) throws FedoraAPIException {
		log.debug("In getDigitalObject with host and port");
        String typeString= getType(apia, pid);
        DigitalObject dobj = null;

        if(typeString.equals("UMD_IMAGE"))
            dobj = new UMDImageDigitalObject(fedoraProtocol, fedoraPort,apim, apia, uploader, pid);
        else if(typeString.equals("UMD_TEI"))
                dobj = new UMDTeiDigitalObject(fedoraProtocol, fedoraPort,apim, apia, uploader, pid);
        else if(typeString.equals("UMD_VIDEO"))
                dobj = new UMDVideoDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        else if(typeString.equals("UMD_COLLECTION"))
                dobj = new UMDCollectionDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        else if(typeString.equals("UMD_EAD"))
                dobj = new UMDEadDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
       else if(typeString.equals("UMD_BOOK"))
                dobj = new UMDBookDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        else
            throw new FedoraAPIException("Error creating Digital Object: " + typeString + " is not a valid DO type");

        return dobj;
	}


	/**
	 * Skips the remote type lookup and builds the class named by doType. A doType that does not
	 * match the pid's real type is not detected here and yields a wrapper of the chosen class. The
	 * log text matches the one used by getDigitalObject.
	 */
	public static DigitalObject getQuickDigitalObject(FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String pid, String doType) throws FedoraAPIException {
		log.debug("In getDigitalObject");
        DigitalObject dobj = null;

        if (doType.equals("UMD_IMAGE")) {
            dobj = new UMDImageDigitalObject(apim, apia, uploader, pid);
        }
        else if (doType.equals("UMD_TEI")) {
            dobj = new UMDTeiDigitalObject(apim, apia, uploader, pid);
        }
        else if (doType.equals("UMD_VIDEO")) {
            dobj = new UMDVideoDigitalObject(apim, apia, uploader, pid);
        }
        else if (doType.equals("UMD_COLLECTION")) {
            dobj = new UMDCollectionDigitalObject(apim, apia, uploader, pid);
        }
        else if (doType.equals("UMD_EAD")) {
            dobj = new UMDEadDigitalObject(apim, apia, uploader, pid);
        }
        else if (doType.equals("UMD_BOOK")) {
            dobj = new UMDBookDigitalObject(apim, apia, uploader, pid);
        }
        else {
            throw new FedoraAPIException("Error creating Digital Object: " + doType + " is not a valid DO type");
        }

		return dobj;
	}

	/**
	 * Protocol-and-port variant of the quick lookup, with the same caller-trusted type and no
	 * remote call.
	 */
	public static DigitalObject getQuickDigitalObject(String fedoraProtocol, String fedoraPort, FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String pid, String doType) throws FedoraAPIException {
		log.debug("In getDigitalObject");
        DigitalObject dobj = null;

        if (doType.equals("UMD_IMAGE")) {
            dobj = new UMDImageDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        }
        else if (doType.equals("UMD_TEI")) {
            dobj = new UMDTeiDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        }
        else if (doType.equals("UMD_VIDEO")) {
            dobj = new UMDVideoDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        }
        else if (doType.equals("UMD_COLLECTION")) {
            dobj = new UMDCollectionDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        }
        else if (doType.equals("UMD_EAD")) {
            dobj = new UMDEadDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        }
        else if (doType.equals("UMD_BOOK")) {
            dobj = new UMDBookDigitalObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        }
        else {
            throw new FedoraAPIException("Error creating Digital Object: " + doType + " is not a valid DO type");
        }

		return dobj;
	}

    /**
     * Accepts only four types. UMD_COLLECTION and UMD_BOOK are valid for the DigitalObject methods
     * above but reach the exception branch here.
     */
    public static UMAMObject newUMAMObject(FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String doType) throws FedoraAPIException {
		log.debug("In newUMAMObject");
		UMAMObject umamObj = null;
        if (doType.equals("UMD_IMAGE")) {
            umamObj = new UMDImageUMAMObject(apim, apia, uploader);
            // createUMAMObject runs immediately, just as createDigitalObject does in
            // newDigitalObject. The returned wrapper has already been through its create step.
            umamObj.createUMAMObject();
        }
        else if (doType.equals("UMD_VIDEO")) {
            umamObj = new UMDVideoUMAMObject(apim, apia, uploader);
            umamObj.createUMAMObject();
        }
        else if (doType.equals("UMD_TEI")) {
            umamObj = new UMDTeiUMAMObject(apim, apia, uploader);
            umamObj.createUMAMObject();
        }
        else if (doType.equals("UMD_EAD")) {
            umamObj = new UMDEadUMAMObject(apim, apia, uploader);
            umamObj.createUMAMObject();
        }
        
        else {
            // The message says "UMAM type", which lets log readers tell this failure apart from
            // the DigitalObject type errors.
            throw new FedoraAPIException("Error creating UMAM Object: " + doType + " is not a valid UMAM type");
        }

		return umamObj;
	}

	/**
	 * Same four types and the same create step. The protocol and port go to the five-argument
	 * constructors.
	 */
	public static UMAMObject newUMAMObject(String fedoraProtocol, String fedoraPort, FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String doType) throws FedoraAPIException {
		log.debug("In newUMAMObject");
		UMAMObject umamObj = null;

        if (doType.equals("UMD_IMAGE")) {
            umamObj = new UMDImageUMAMObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
            umamObj.createUMAMObject();
        }
        else if (doType.equals("UMD_VIDEO")) {
            umamObj = new UMDVideoUMAMObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
            umamObj.createUMAMObject();
        }
        else if (doType.equals("UMD_TEI")) {
            umamObj = new UMDTeiUMAMObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
            umamObj.createUMAMObject();
        }
        else if (doType.equals("UMD_EAD")) {
            umamObj = new UMDEadUMAMObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
            umamObj.createUMAMObject();
        }
        else {
            throw new FedoraAPIException("Error creating UMAM Object: " + doType + " is not a valid UMAM type");
        }

		return umamObj;
	}

    /**
     * Builds a wrapper from the type alone: no pid is passed and no create method is called. The
     * result is therefore not tied to any repository object by this code.
     */
    public static UMAMObject getUMAMObjectByType(FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String doType) throws FedoraAPIException{
        log.debug("In getUMAMObjectByType");
        UMAMObject umamObj = null;

        if (doType.equals("UMD_IMAGE")) {
            umamObj = new UMDImageUMAMObject(apim, apia, uploader);
        }
        else if (doType.equals("UMD_VIDEO")) {
            umamObj = new UMDVideoUMAMObject(apim, apia, uploader);
        }
        else if (doType.equals("UMD_TEI")) {
            umamObj = new UMDTeiUMAMObject(apim, apia, uploader);
        }
        else if (doType.equals("UMD_EAD")) {
            umamObj = new UMDEadUMAMObject(apim, apia, uploader);
        }
        else {
            throw new FedoraAPIException("Error creating UMAM Object: " + doType + " is not a valid UMAM type");
        }
        return umamObj;
    }

    /**
     * Protocol-and-port form of the type-only construction, with the same four accepted types.
     */
    public static UMAMObject getUMAMObjectByType(String fedoraProtocol, String fedoraPort, FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String doType) throws FedoraAPIException{
        log.debug("In getUMAMObjectByType");
        UMAMObject umamObj = null;

        if (doType.equals("UMD_IMAGE")) {
            umamObj = new UMDImageUMAMObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
        }
        else if (doType.equals("UMD_VIDEO")) {
            umamObj = new UMDVideoUMAMObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
        }
        else if (doType.equals("UMD_TEI")) {
            umamObj = new UMDTeiUMAMObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
        }
        else if (doType.equals("UMD_EAD")) {
            umamObj = new UMDEadUMAMObject(fedoraProtocol, fedoraPort, apim, apia, uploader);
        }
        else {
            throw new FedoraAPIException("Error creating UMAM Object: " + doType + " is not a valid UMAM type");
        }
        return umamObj;
    }

	/**
	 * Like getDigitalObject, but it reads the type through the amInfo dissemination and accepts
	 * only the four UMAM types.
	 */
	public static UMAMObject getUMAMObject(FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String pid) throws FedoraAPIException {
		log.debug("In getUMAMObject");

        // A failed fetch or parse surfaces here as FedoraAPIException, before any wrapper is
        // built.
        String typeString= getUMAMType(apia, pid);
        UMAMObject umamObj = null;

        if(typeString.equals("UMD_IMAGE"))
            umamObj = new UMDImageUMAMObject(apim, apia, uploader, pid);
        else if(typeString.equals("UMD_VIDEO"))
                umamObj = new UMDVideoUMAMObject(apim, apia, uploader, pid);
        else if(typeString.equals("UMD_TEI"))
                umamObj = new UMDTeiUMAMObject(apim, apia, uploader, pid);
        else if(typeString.equals("UMD_EAD"))
                umamObj = new UMDEadUMAMObject(apim, apia, uploader, pid);
        else
            throw new FedoraAPIException("Error creating UMAM Object: " + typeString + " is not a valid UMAM type");

        return umamObj;
	}

	/**
	 * Protocol-and-port overload of the amInfo-based lookup.
	 */
	public static UMAMObject getUMAMObject(String fedoraProtocol, String fedoraPort, FedoraAPIM apim, FedoraAPIA apia, Uploader uploader, String pid) throws FedoraAPIException {
		log.debug("In getUMAMObject");

        String typeString= getUMAMType(apia, pid);
        UMAMObject umamObj = null;

        if(typeString.equals("UMD_IMAGE"))
            umamObj = new UMDImageUMAMObject(fedoraProtocol, fedoraPort,apim, apia, uploader, pid);
        else if(typeString.equals("UMD_VIDEO"))
                umamObj = new UMDVideoUMAMObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        else if(typeString.equals("UMD_TEI"))
                umamObj = new UMDTeiUMAMObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        else if(typeString.equals("UMD_EAD"))
                umamObj = new UMDEadUMAMObject(fedoraProtocol, fedoraPort, apim, apia, uploader, pid);
        else
            throw new FedoraAPIException("Error creating UMAM Object: " + typeString + " is not a valid UMAM type");

        return umamObj;
	}

	/**
	 * Asks the access API for pid testPid's "getAMInfo" method under "umd-bdef:amInfo", with both
	 * remaining arguments null. It parses the returned bytes as XML and returns the type AMInfo
	 * reads from that document.
	 */
	private static final String getUMAMType(FedoraAPIA apia, String testPid) throws FedoraAPIException{
		log.debug("[DigitalObjectFactory:getUMAMType]: called with testPid=" + testPid);
		fedora.server.types.gen.MIMETypedStream m = null;
		AMInfo infoObj = null;
            try {
                m =
                    apia.getDissemination(testPid, "umd-bdef:amInfo",
                                          "getAMInfo", null, null);
                log.debug("get dissemination for " + testPid);
                // The whole dissemination body is held in memory as a byte array. It is then
                // wrapped in a ByteArrayInputStream because SAXReader reads from a stream.
                byte[] stream = m.getStream();
                log.debug("and turned it into a byte stream");
                SAXReader reader = new SAXReader();
                log.debug("and then opened a reader");
                // SAXReader.read throws DocumentException when the bytes are not well-formed XML,
                // and that case is handled by the second catch.
                org.dom4j.Document doc = reader.read(new ByteArrayInputStream(stream));
                infoObj = new AMInfo(doc);
                log.debug("and read it into a doc: " + infoObj);
            }
            catch (RemoteException e) {
                // Transport or server failures arrive as RemoteException. They are rethrown with
                // the pid and dissemination names in the message and the original exception
                // attached as the cause.
                throw new FedoraAPIException("Error retrieving dissemination ("+testPid+", umd-bdef:amInfo, getAMInfo)", e);
            }
            catch (DocumentException et) {
                throw new FedoraAPIException("Error parsing object XML.", et);
            }
        // Both catch blocks throw, so infoObj is always assigned when this line runs. If getType
        // returns null, the callers' typeString.equals calls throw NullPointerException.
        return infoObj.getType();
	}
    
	/**
	 * Mirrors getUMAMType but uses "umd-bdef:doInfo" with method "getDOInfo" and parses into
	 * DOInfo. It feeds the two getDigitalObject overloads.
	 */
	private static final String getType(FedoraAPIA apia, String testPid) throws FedoraAPIException{
		log.debug("[DigitalObjectFactory:getType]: called with testPid=" + testPid);
		fedora.server.types.gen.MIMETypedStream m = null;
		DOInfo infoObj = null;

        try {
            // Both trailing arguments are null, as in getUMAMType. The request names only the pid,
            // the definition and the method.
            m =
                apia.getDissemination(testPid, "umd-bdef:doInfo",
                                      "getDOInfo", null, null);
            log.debug("get dissemination for " + testPid);
            byte[] stream = m.getStream();
            log.debug("and turned it into a byte stream");
            SAXReader reader = new SAXReader();
            log.debug("and then opened a reader");
            // The parsed dom4j Document goes straight to the DOInfo constructor, so the type comes
            // from whatever DOInfo extracts from that XML.
            org.dom4j.Document doc = reader.read(new ByteArrayInputStream(stream));
            infoObj = new DOInfo(doc);
            log.debug("and read it into a doc: " + infoObj);
        }
        catch (RemoteException e) {
            // The message names the pid, the definition and the method, so the failing lookup can
            // be traced from the exception alone.
            throw new FedoraAPIException("Error retrieving dissemination ("+testPid+", umd-bdef:doInfo, getDOInfo)", e);
        }
        catch (DocumentException et) {
            throw new FedoraAPIException("Error parsing object XML.", et);
        }
        // infoObj is non-null here for the same reason as in getUMAMType. Whatever string DOInfo
        // returns is compared exactly against the six DigitalObject types.
        return infoObj.getType();
	}

}
