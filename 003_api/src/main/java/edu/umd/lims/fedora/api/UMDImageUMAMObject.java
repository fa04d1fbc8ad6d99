package edu.umd.lims.fedora.api;

import com.sun.media.jai.codec.MemoryCacheSeekableStream;

import fedora.client.Uploader;
import fedora.server.access.FedoraAPIA;
import fedora.server.management.FedoraAPIM;
import fedora.server.types.gen.Property;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;

/**
 * UMAM object for a UMD image: builds technical metadata from the image file and keeps the image,
 * thumbnail and Zoomify datastreams and disseminators in step.
 */
public class UMDImageUMAMObject extends UMAMObjectImpl 
    implements UMAMObject {

   private static Logger log =
	Logger.getLogger(UMDImageUMAMObject.class.getName());

   private DocumentFactory df; //Document factory to create xml elements
   private HashMap URImap;     //Map of namespaces to resolve xpaths     

   //Methods

   /**
    * Generate the administrative metadata for this object.
    *
    * @param  f		The UMD Image File for which to generate the metadata
    * @param  identifier The object's identifier
    * @param  mimeType	The mime type of the object
    * @return		A Document containing the UMAM
    */
   public Document generateUMAM(File f, String identifier, String mimeType) {
	// Element order here is the order in the output: pid, identifier, then technical/format/image.
	Document doc = DocumentHelper.createDocument();
	Element umam = doc.addElement("adminMeta");
	Element e = umam.addElement("pid");
	e.addText(getPid());

	e = umam.addElement("identifier");
	e.addText(identifier);

	BufferedImage bi = null;
	String strHeight = null;
	String strWidth = null;
	String strColorSpace = null;

	//Get the height, width and color space from the supplied image file
	try (BufferedInputStream bin = new BufferedInputStream(
		new FileInputStream(f))) {

	    RenderedOp op = JAI.create("stream", 
		new MemoryCacheSeekableStream(bin));
	    bi = op.getAsBufferedImage();
	    strHeight = Integer.toString(bi.getHeight());
	    strWidth = Integer.toString(bi.getWidth());
	    strColorSpace = getColorSpace(bi);
	} catch (IOException ex) {
	    log.debug(ex.getMessage());
	}

	//Fill in the apporiate elements with the info
	Element technical = umam.addElement("technical");
	Element fileSize = technical.addElement("fileSize");
	fileSize.addAttribute("units", "bytes");
	// File.length() gives 0 for a file that does not exist, so fileSize is still written.
	fileSize.addText(Long.toString(f.length()));

	Element formatElement = technical.addElement("format");
	Element mimeElement = formatElement.addElement("mimeType");
	// Only the subtype after the first slash is stored, e.g. "image/jpeg" becomes "jpeg"; a value
	// with no slash is stored whole. A null mimeType throws.
	int i = mimeType.indexOf("/");
	String strMime = mimeType;
	if(i > -1) {
	    strMime = mimeType.substring(i + 1);
	} 
	mimeElement.addText(strMime);

	if(strColorSpace != null) {
	    e = formatElement.addElement("colorSpace");
	    e.addText(strColorSpace);
	} 

	Element image = technical.addElement("image");
	Element spatialMetrics = image.addElement("spatialMetrics");

	if(strWidth != null) {
	    e = spatialMetrics.addElement("imageWidth");
	    e.addAttribute("units", "pixels");
	    e.addText(strWidth);
	}

	// Pixel height is written under the name imageLength.
	if(strHeight != null) {
	    e = spatialMetrics.addElement("imageLength");
	    e.addAttribute("units", "pixels");
	    e.addText(strHeight);
	}

	return doc;
   }

   /**
    * Known colour space types map to a name; any other type comes back as its number in text, e.g.
    * "7".
    */
   public String getColorSpace(BufferedImage bi) {
	int i = bi.getColorModel().getColorSpace().getType();

	switch (i) {
	    case (ColorSpace.TYPE_CMYK) :
		return "CMYK";
	   
	    case (ColorSpace.TYPE_Lab) :
		return "Lab";

	    case (ColorSpace.TYPE_GRAY) :
		return "Gray";

	    case (ColorSpace.TYPE_RGB) :
		return "RGB";

	    case (ColorSpace.CS_LINEAR_RGB) :
		return "Linear RGB";

	    case (ColorSpace.TYPE_XYZ) :
		return "CIEXYZ";

	    default :
		return Integer.toString(i);
	}
   }

   void createFoxml() throws FedoraAPIException {
	System.out.println("In UMDImageUMAMObject.createFoxml");
	createNewFoxml(pid, "UMAM Object", "UMD_IMAGE");
   }

   AMInfo createAMInfo() {
	return new AMInfo("UMD_IMAGE", "Incomplete");
   }

   public String toString() {
	return super.toString();	
   }

   /**
    * Uploads a content item into the object.  
    *
    * @param  is	  An InputStream from which to read the content
    * @param  mimeType    The mime type of the content being read in
    */
   public void uploadContentItem(InputStream is, String mimeType) 
	throws FedoraAPIException {
	log.debug("uploadContentItem(is, " + mimeType + ')');
	log.debug("host = " + host);
	log.debug("port = " + port);

	//Purge the old image before adding the new one.

	//Purge disseminator
	purgeDisseminatorByBehavior("umd-bdef:image");

	//Purge image datastream
	purgeDatastream("image");  

	//Purge thumbnails
	purgeDatastream("thumbnail-110");
	purgeDatastream("thumbnail-250");

	//Purge the zoom tile set, which addZoomify makes again
	deleteZoomify();

	log.debug("mimeType = " + mimeType);

	//Now add the new image.
	addImage(is, mimeType);  

	// Exact, case-sensitive match; any other type gets only the image and its single-datastream
	// disseminator, with no thumbnails or Zoomify.
	if(mimeType.equals("image/jpeg")) {
	    addThumbnail110();
	    addThumbnail250();

	    //Purge the old disseminator
	    purgeDisseminatorByBehavior("umd-bdef:image");

	    //Map image datastreams for the method map
	    HashMap map = new HashMap();
	    map.put("IMAGE", "image");
	    map.put("THUMBNAIL-110", "thumbnail-110");
	    map.put("THUMBNAIL-250", "thumbnail-250");

	    //Add the new disseminator
	    addDisseminator("umd-bdef:image", "umd-bmech:image.jpeg.thumbnail", map);

	    // Runs last, after the image datastream and disseminator are in place.
	    addZoomify();
	}	
    }

   /**
    * Returns true if there is an image disseminator for the object. 
    *
    * @return true	Returns true if there is an image disseminator
    *			object, false otherwise.
    */
   public boolean hasImage() throws FedoraAPIException {
	// True only when a disseminator for the umd-bdef:image behavior exists, not merely an image
	// datastream.
	HashMap disseminators = getDisseminators();
	if(disseminators.get("umd-bdef:image") != null) {
	    return true;
	} else {
	    return false;
	}
   }

   /**
    * Adds an image datastream to the object.
    *
    * @param is		An input stream which holds the file to add
    * @param mimeType	The mime type of the file being added
    */
   public void addImage(InputStream is, String mimeType) 
	throws FedoraAPIException {

	log.debug("addImage(is," + mimeType + ')');

	addDatastream("image", "Image", false, mimeType, "M", is, null);

	String mechId = null;

	// Exactly "image/tiff" gets the TIFF mechanism; every other type, including an unknown one,
	// gets the JPEG mechanism.
	if(mimeType.equals("image/tiff")) {
	    mechId = new String("umd-bmech:image.tiff");
	} else {
	    mechId = new String("umd-bmech:image.jpeg");
	}

	HashMap map = new HashMap();
	map.put("image", "image");
	addDisseminator("umd-bdef:image", mechId, map);
    }

    /**
     * Adds a thumnail with max height and width of 110 pixels
     */
    public void addThumbnail110() throws FedoraAPIException {
	////Add 110x110 thumbnail
	Property[] props = new Property[2];
	props[0] = new Property();
	props[0].setName("maxHeight");
	props[0].setValue("110");

	props[1] = new Property();
	props[1].setName("maxWidth");
	props[1].setValue("110");

	// Needs the umd-bdef:image disseminator to exist already; the result is stored as a managed
	// JPEG datastream.
	InputStream tn = getDissemination(
	    "umd-bdef:image", "getThumbnail", props);

	addDatastream("thumbnail-110", "Thumbnail 110", 
	    false, "image/jpeg", "M", tn, null);
    }

    /**
     * Adds a thumnail with max height and width of 250 pixels
     */
    public void addThumbnail250() throws FedoraAPIException {
	////Add 250x250 thumbnail
	Property[] props = new Property[2];
	props[0] = new Property();
	props[0].setName("maxHeight");
	props[0].setValue("250");

	props[1] = new Property();
	props[1].setName("maxWidth");
	props[1].setValue("250");

	// Same as addThumbnail110, with a 250 pixel limit.
	InputStream tn = getDissemination(
	    "umd-bdef:image", "getThumbnail", props);

	addDatastream("thumbnail-250", "Thumbnail 250", 
	    false, "image/jpeg", "M", tn, null);
    }

   /**
    * This function returns a map object defining the required fields 
    * (attributes)
    * for adding an object to a collection in an object list of type mapList.
    * (an object map)
    */
    public Document getMapReqs(){
	log.debug("In getMapReqs");
       Document rtnDoc = DocumentHelper.createDocument();
	 Element objectMap = rtnDoc.addElement("objectMap");
	  	    Element attrib = objectMap.addElement("SECTION");
		    attrib.addAttribute("required","true");
		    attrib.addAttribute("type","hidden");
		    attrib.addAttribute("label","Section");		   
		    Element val = attrib.addElement("defaultValue");
		    val.addText("images");
		    Element order = objectMap.addElement("ORDER");
		    order.addAttribute("required","true");
		    order.addAttribute("label","Rank (order)");
		    order.addAttribute("type","text");
		    Element label = objectMap.addElement("LABEL");
		    label.addAttribute("required","true");
		    label.addAttribute("label","Label");
		    label.addAttribute("type","text");	    
			 Element copyable = objectMap.addElement("COPY");
			 copyable.addAttribute("required","true");
			 copyable.addAttribute("label","Copy");
			 copyable.addAttribute("type","select");
				Element selectElem = copyable.addElement("selectValue");
				selectElem.addText("DISPLAY");
				Element selectElem1 = copyable.addElement("selectValue");
				selectElem1.addText("MASTER-RETOUCHED");
				Element selectElem2 = copyable.addElement("selectValue");
				selectElem2.addText("MASTER");
		    Element relation = objectMap.addElement("RELATION");
			 relation.addAttribute("required","true");
			 relation.addAttribute("label","Relation type");//might want to make this more user friendly
			 relation.addAttribute("type","hidden");
	 		 Element relVal = relation.addElement("defaultValue");
			 relVal.addText("hasPart");
	      log.debug(rtnDoc.asXML());

		    return rtnDoc;
	} 

   
   /**
    * Gets any additional rules that must be satisfied by content ingested into
    * the object before the object is considered complete.  This method must be
    * overridden in concrete subclasses of UMAMObjectImpl.
    *
    * @return A document containing the rules.
    */
   protected Document getTypeSpecificUMAMRules() {
	// Returns null when the template cannot be parsed.
	Document rules = null;
	SAXReader reader = new SAXReader();
	InputStream is = getClass().getClassLoader().getResourceAsStream(
	    "templates/umdImageUMAMRules.xml");
	try {
	    rules = reader.read(is);
	} catch (DocumentException de) {
	    //Log and return null
	    log.error("error reading document");
	}

	return rules;
   }

   /**
    * Gets the behavior definition (if any) implemented by the disseminator used to
    * generate thumbnails.  Thumbnails don't have to be tied to a behavior
    * definition, so this method is needed to distinguish thumbnail behaviors
    * from behaviors used to provide content access.  
    */ 
   public String getThumbnailBehavior() {
       String strMimeType = null;
       try {
           strMimeType = getDatastreamMimeType("image");
            if (strMimeType != null) {
        log.debug("strMimeType = "+strMimeType);
	    }
       } catch (FedoraAPIException fae) {
	   //Log and return null
	   log.error("error retrieving datastream mime type");
       }
       // Null for TIFF images and when the mime type cannot be read; any other type gives the
       // umd-bdef:image behavior.
       if ((strMimeType != null) && (!(strMimeType.equals("image/tiff")))) {  
	   return "umd-bdef:image";
       } else {
	   return null;
       }
   }

   public String getTypeText() { 
	return "Image"; 
   }

    /**
     * Gets a URL for a preview image to display for this object.  This method must be
     * overridden in concrete subclasses of UMAMObjectImpl.
     *
     * @return A string containing the preview image URL.
     */
    public String getPreviewURL() {
	// For pid "umd:1" this gives "/fedora/get/umd:1/umd-bdef:image/getImage".
	StringBuffer url = new StringBuffer("/fedora/get/");
	url.append(getPid()).append("/umd-bdef:image/getImage");
	return url.toString();
    } 

    public void addZoomify() throws FedoraAPIException {
	log.debug("in addZoomify");
	log.debug("host = " + host);
	log.debug("port = " + port);
	log.debug("pid = " + getPid());

	// Every failure in here, including the servlet error below and a missing response element, is
	// rethrown as FedoraAPIException carrying only the original message.
	try	{
	    //Construct URL to access Zoomify servlet.
	    StringBuffer urlBuf = new StringBuffer("http://");
	    urlBuf.append(host).append(':').append(port);
	    urlBuf.append("/services/ZoomifyImage?");
	    urlBuf.append("pid=");
	    urlBuf.append(getPid());
	    URL url = new URL(urlBuf.toString());

	    //Request creation of Zoomify tile set.
	    log.debug("about to request tileset creation");
	    SAXReader reader = new SAXReader();
	    // This GET is what makes the servlet build the tile set; the reply is XML.
	    Document responseDoc = reader.read(url);

	    //Create new document for zoomify datastream.
	    Document zoomifyDoc = DocumentHelper.createDocument();
	    Element zoomify = zoomifyDoc.addElement("zoomify");
    
	    //Check response code.
	    log.debug("creating zoomify response message");
	    XPath orgXPath = getXPath("/response/responseCode");
	    Element responseCodeEl =
		(Element)orgXPath.selectSingleNode(responseDoc);
	    String strResponseCode = responseCodeEl.getText();
	    // "0" is the only code treated as success.
	    if (!strResponseCode.equals("0")) {
		//Zoomify servlet returned an error, throw exception.
		XPath orgXPath1 = getXPath("/response/responseMessage");
	        Element responseMessageEl =
		    (Element)orgXPath1.selectSingleNode(responseDoc);
		String strResponseMessage = responseMessageEl.getText();
		throw new FedoraAPIException(
		    "Error creating zoomify tileset: " + strResponseMessage);
	    }

	    //Extract the title from the response.
	    XPath orgXPath2 = getXPath("/response/title");
	    // A missing title, srcSWF or imagePath element yields null here, and getText then throws.
	    Element titleEl = (Element)orgXPath2.selectSingleNode(
		responseDoc);
	    String strTitle = titleEl.getText();

	    //Put the title into the zoomify document.
	    Element titleEl2 = zoomify.addElement("title");
	    titleEl2.addText(strTitle);

	    //Extract the SWF file path from the response.
	    XPath orgXPath3 = getXPath("/response/srcSWF");
	    Element srcSWFEl = (Element)orgXPath3.selectSingleNode(
		responseDoc);
	    String strSrcSWF = srcSWFEl.getText();

	    //Put the SWF file path into the zoomify document.
	    Element srcSWF = zoomify.addElement("srcSWF");
	    srcSWF.addText(strSrcSWF);

	    //Extract the image path from the response.
	    XPath orgXPath4 = getXPath("/response/imagePath");
	    Element imagePathEl = (Element)orgXPath4.selectSingleNode(
		responseDoc);
	    String strImagePath = imagePathEl.getText();

	    //Put the image path into the zoomify document.
	    Element imagePath = zoomify.addElement("imagePath");
	    imagePath.addText(strImagePath);

	    log.debug("about to add zoom datastream");
	    //Add zoomify datastream to this object.
	    addDatastream("zoom", "Zoomify", false, "text/xml", "X",
		zoomifyDoc, null);

	    log.debug("about to add zoomify disseminator");
	    //Add zoomify disseminator to this object.  
	    HashMap map = new HashMap();
	    map.put("zoom", "zoom");
	    addDisseminator("umd-bdef:zoomify", "umd-bmech:zoomify.xml", map);

	} catch (Exception ex) {
	    throw new FedoraAPIException(ex.getMessage());
	}
    }

    /**
     * True only when a disseminator for umd-bdef:zoomify exists.
     */
    public boolean hasZoomify() throws FedoraAPIException {
	HashMap disseminators = getDisseminators();
	if (disseminators.get("umd-bdef:zoomify") != null) {
	    return true;
	} 

	return false;
    }

    /**
     * Deletes the zoomify disseminator, datastream, and tile set. 
     */
    public void deleteZoomify() 
	throws FedoraAPIException {
	//Purge zoomify disseminator and datastream.
	if (hasZoomify()) {
	    // The Fedora parts are purged before the tile-set request, so a failed delete leaves them
	    // already gone while the tile set remains.
	    purgeDisseminatorByBehavior("umd-bdef:zoomify");
	    purgeDatastream("zoom");

	    // Does nothing at all when there is no Zoomify disseminator.
	    try	{
	        //Construct URL to access Zoomify servlet (Delete tile set).
	        StringBuffer urlBuf = new StringBuffer("http://");
	        urlBuf.append(host).append(':').append(port);
	        urlBuf.append("/services/ZoomifyImage?");
	        urlBuf.append("pid=");
	        urlBuf.append(getPid());
	        urlBuf.append("&action=delete");
	        URL url = new URL(urlBuf.toString());

	        //Request deletion of Zoomify tile set.
	        SAXReader reader = new SAXReader();
	        Document responseDoc = reader.read(url);

	        //Get and test response code.
	        XPath orgXPath = getXPath("/response/responseCode");
	        Element responseCodeEl =
		    (Element)orgXPath.selectSingleNode(responseDoc);
	        String strResponseCode = responseCodeEl.getText();
	        // Unlike addZoomify, the error carries the response code, not a message.
	        if (!strResponseCode.equals("0")) {
		    //Zoomify servlet returned an error, throw exception.
		    throw new FedoraAPIException(
		        "Error returned while deleting Zoomify tile set: " + strResponseCode);
	        }
	    } catch (Exception ex) {
		throw new FedoraAPIException(ex.getMessage());
	    }
	}
    }

    protected void localPurge() throws FedoraAPIException {
        // Purging the object also removes its Zoomify disseminator, datastream and tile set.
        deleteZoomify();
    }

   //Constructors

   private final void init() {
	df = DocumentFactory.getInstance();
	URImap = new HashMap();
   }

    public UMDImageUMAMObject(FedoraAPIM apim, FedoraAPIA apia, 
	Uploader uploader) {
	// init runs after super, so df and URImap are null during the superclass constructor.
	super(apim, apia, uploader);
	init();

	log.debug("In UMDImageUMAMObject constructor");
    }

    public UMDImageUMAMObject(String host, String port, FedoraAPIM apim, 
	FedoraAPIA apia, Uploader uploader) {

	super(host, port, apim, apia, uploader);
	init();

	log.debug("In UMDImageUMAMObject constructor with host and port");
	log.debug("host = " + this.host + ", port = " + this.port);
    }

    public UMDImageUMAMObject(FedoraAPIM apim, FedoraAPIA apia, 
	Uploader uploader, String pid) {
	super(apim, apia, uploader, pid);
	init();

	log.debug("In UMDImageUMAMObject constructor without host and port");
    }

    public UMDImageUMAMObject(String host, String port, FedoraAPIM apim, 
	FedoraAPIA apia, Uploader uploader, String pid) {

	super(host, port, apim, apia, uploader, pid);
	init();

	log.debug("In UMDImageUMAMObject constructor with host and port");
	log.debug("host = " + this.host + ", port = " + this.port);
    }
}
