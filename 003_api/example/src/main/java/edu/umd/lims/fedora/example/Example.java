/*
 * Runs a whole session with the fedora API in one main method, printing the object's status and
 * validation errors through state after each step. The same Repository is passed for both
 * repository arguments of DigitalObjectFactory, together with an Uploader and a ZoomifyServer
 * whose port becomes the port string. The order of steps matters: the collection gets its subject
 * rule before the image joins it, so the printout after joining should show the subject error,
 * which only the later subject element clears. Pictures are drawn in memory and written to
 * temporary files, and sha1 supplies the checksum recorded in the asset's UMAM.
 */
package edu.umd.lims.fedora.example;

import edu.umd.lims.fedora.api.Collection;
import edu.umd.lims.fedora.api.DigitalObject;
import edu.umd.lims.fedora.api.DigitalObjectFactory;
import edu.umd.lims.fedora.api.FedoraObjectMap;
import edu.umd.lims.fedora.api.UMAMObject;
import edu.umd.lims.fedora.api.UMDCollectionDigitalObject;
import edu.umd.lims.fedora.api.ValidationRule;

import fedora.client.Uploader;
import fedora.stub.Repository;
import fedora.stub.ZoomifyServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * Does a caller's part with the API, against the stand-in repository and Zoomify service: a
 * collection whose rules ask for a subject; an image object described, given a JPEG, put in the
 * collection, validated, its status moved, read back by pid and printed; a TIFF, a TEI and an
 * EAD asset; the assets listed and one purged.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // BasicConfigurator logs to the console. WARN keeps routine log lines out of the printed
    // steps.
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.WARN);

    Repository repository = new Repository();
    Uploader uploader = new Uploader();
    // Port 0 is passed and the port actually used is read back with getPort.
    ZoomifyServer zoomify = new ZoomifyServer(repository, 0, Files.createTempDirectory("zoomify").toFile());
    String host = "localhost", port = "" + zoomify.getPort();

    // The factory returns a DigitalObject, so the cast is needed to reach the collection's own
    // setters.
    UMDCollectionDigitalObject collection = (UMDCollectionDigitalObject) DigitalObjectFactory
        .newDigitalObject(host, port, repository, repository, uploader, "UMD_COLLECTION");
    // Collection wraps the collection document. The added rule only takes effect once
    // setCollection writes the document back.
    Collection rules = new Collection(collection.getCollection());
    rules.addValidationRule(new ValidationRule("/descMeta/subject", "A subject is required",
        "subject", "main", null));
    collection.setCollection(rules.getCollection());
    collection.setFeatured(true);
    collection.setSearchable(true);
    System.out.println("collection " + collection.getPid() + ": featured="
        + collection.getFeatured() + " searchable=" + collection.getSearchable());

    DigitalObject image = DigitalObjectFactory.newDigitalObject(host, port, repository,
        repository, uploader, "UMD_IMAGE");
    System.out.println("new " + image.getType() + " " + image.getPid() + ": " + state(image));

    Document umdm = image.getUMDM();
    umdm.getRootElement().addElement("title").addAttribute("type", "main")
        .addText("Testudo on the mall");
    image.setUMDM(umdm);
    System.out.println("with a main title: " + state(image));

    File file = picture("jpeg");
    UMAMObject jpeg = image.uploadContentItem(new FileInputStream(file),
        new FedoraObjectMap("images", null, "hasPart", "1", "Front", "DISPLAY"), "UMD_IMAGE", "image/jpeg");
    // generateUMAM builds the technical metadata from the file itself. The result is stored only
    // when it is passed to setUMAM.
    jpeg.setUMAM(jpeg.generateUMAM(file, sha1(file), "image/jpeg"));
    System.out.println("with a JPEG: " + state(image) + "\n  asset " + jpeg.getPid() + ": "
        + jpeg.getUMAM().getRootElement().element("technical").asXML()
        + "\n  thumbnails and zoom: " + jpeg.getDisseminators().keySet() + ", "
        + zoomify.tileSet(jpeg.getPid()).list().length + " files of tiles");

    image.setCollections(new String[] {collection.getPid()});
    System.out.println("in collection " + image.getCollections()[0] + ": " + state(image));

    umdm = image.getUMDM();
    umdm.getRootElement().addElement("subject").addText("Mascots");
    image.setUMDM(umdm);
    System.out.println("with a subject: " + state(image));
    // The boolean result is ignored here; the next printout shows whether the status changed.
    image.checkAndUpdateStatus("Complete");
    System.out.println("set to Complete: " + state(image));

    // Fetching by pid builds a fresh instance, so the printout shows what was actually stored.
    DigitalObject back = DigitalObjectFactory.getDigitalObject(host, port, repository,
        repository, uploader, image.getPid());
    System.out.println("read back by pid:\n" + back + back.getMetadataDisplay());

    UMAMObject tiff = image.uploadContentItem(new FileInputStream(picture("tiff")),
        new FedoraObjectMap("images", null, "hasPart", "2", "Back", "DISPLAY"), "UMD_IMAGE", "image/tiff");
    System.out.println("a TIFF asset " + tiff.getPid() + ": " + tiff.getDisseminators().keySet());

    DigitalObject tei = DigitalObjectFactory.newDigitalObject(host, port, repository,
        repository, uploader, "UMD_TEI");
    UMAMObject essay = tei.uploadContentItem(new ByteArrayInputStream(
        "<TEI.2><text><body><p>An essay</p></body></text></TEI.2>".getBytes()),
        new FedoraObjectMap("rels", null, "hasPart", null, null, null), "UMD_TEI", "text/xml");
    System.out.println("TEI asset " + essay.getPid() + " disseminates "
        + essay.getXMLDissemination("umd-bdef:tei", "getTEI", null).asXML());
    DigitalObject ead = DigitalObjectFactory.newDigitalObject(host, port, repository,
        repository, uploader, "UMD_EAD");
    UMAMObject findingAid = ead.uploadContentItem(new ByteArrayInputStream(
        "<ead><eadheader><eadid>coll-1</eadid></eadheader></ead>".getBytes()),
        new FedoraObjectMap("rels", null, "hasPart", null, null, null), "UMD_EAD", "text/xml");
    System.out.println("EAD asset " + findingAid.getPid() + " disseminates "
        + findingAid.getXMLDissemination("umd-bdef:ead", "getEAD", null).asXML());

    System.out.print("assets of " + image.getPid() + ":");
    for (Iterator i = image.getUMAMObjects().iterator(); i.hasNext();)
      System.out.print(" " + ((UMAMObject) i.next()).getPid());
    // After the purge, the check on the tile set shows whether the JPEG's tiles were removed along
    // with the asset.
    image.purgeUMAM(jpeg.getPid());
    System.out.println("\nJPEG asset purged, its tiles " + (zoomify.tileSet(jpeg.getPid()).exists() ? "kept" : "gone")
        + ", " + image.getUMAMObjects().size() + " asset left: " + state(image));
    zoomify.stop();
  }

  /** the object's status and what its UMDM lacks */
  static String state(DigitalObject o) throws Exception {
    StringBuilder sb = new StringBuilder("status " + o.getStatus() + ", validation errors: "
        + o.validateUMDM().size());
    // validateUMDM runs a second time here to list the messages whose count was printed above.
    for (Object rule : o.validateUMDM())
      sb.append("; ").append(((ValidationRule) rule).getError());
    return sb.toString();
  }

  /** a file holding a 600x400 colour picture in the format given */
  static File picture(String format) throws Exception {
    BufferedImage b = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = b.createGraphics();
    g.setColor(Color.RED);
    g.fillOval(100, 50, 400, 300);
    g.dispose();
    File f = File.createTempFile("picture", "." + format);
    f.deleteOnExit();
    // ImageIO picks its writer by the format name, "jpeg" or "tiff".
    ImageIO.write(b, format, f);
    return f;
  }

  static String sha1(File f) throws Exception {
    // Signum 1 keeps the 20-byte digest positive. %040x zero-pads it to 40 hex digits, so a digest
    // starting with a zero byte still gives 40 digits instead of 38.
    return String.format("%040x", new BigInteger(1,
        MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath()))));
  }
}
