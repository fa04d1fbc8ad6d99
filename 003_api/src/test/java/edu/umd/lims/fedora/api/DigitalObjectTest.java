/*
 * Each test builds objects through DigitalObjectFactory against a Repository and Uploader held in
 * fields. A ZoomifyServer is started before every test on a temporary tile directory and stopped
 * after it. JUnit makes a new instance per test, so each test starts with an empty repository and
 * fresh tiles. Helpers draw pictures to files, build display maps, and add a main title through
 * the get, edit, setUMDM round trip. The assertions fix how status follows metadata and assets,
 * how collection rules merge into members, how datastreams keep versions, how METS entries are
 * shared and freed, and what technical metadata and thumbnails an image gets.
 */
package edu.umd.lims.fedora.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fedora.client.Uploader;
import fedora.stub.Repository;
import fedora.stub.ZoomifyServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Objects, their metadata, collections, assets and the generic calls (F1-F5), through the
 * factory and the stand-ins. */
class DigitalObjectTest {

  Repository repo = new Repository();
  Uploader uploader = new Uploader();
  ZoomifyServer zoomify;
  String port;

  @BeforeEach
  void zoomify(@TempDir File tiles) throws Exception {
    // Port 0 is passed; the port actually used is read back for the factory calls.
    zoomify = new ZoomifyServer(repo, 0, tiles);
    port = "" + zoomify.getPort();
  }

  @AfterEach
  void stop() {
    zoomify.stop();
  }

  DigitalObject create(String type) throws Exception {
    return DigitalObjectFactory.newDigitalObject("localhost", port, repo, repo, uploader, type);
  }

  /** a picture file of the size, type and format given */
  static File picture(int w, int h, int type, String format, File dir) throws Exception {
    BufferedImage b = new BufferedImage(w, h, type);
    // The filled rectangle keeps the picture from being a single flat colour.
    b.getGraphics().fillRect(10, 10, w / 2, h / 2);
    File f = new File(dir, "picture." + format);
    ImageIO.write(b, format, f);
    return f;
  }

  static FedoraObjectMap display(String order) {
    // Builds an "images" hasPart map with the given order, labelled "View " plus the order, shown
    // as DISPLAY.
    return new FedoraObjectMap("images", null, "hasPart", order, "View " + order, "DISPLAY");
  }

  static void addTitle(DigitalObject o, String title) throws Exception {
    Document umdm = o.getUMDM();
    umdm.getRootElement().addElement("title").addAttribute("type", "main").addText(title);
    // The edited document is written back through setUMDM, the pattern every test uses to change
    // metadata.
    o.setUMDM(umdm);
  }

  @Test
  void objectsOfEachTypeAreCreatedAndGotBackByPid() throws Exception {
    // Every supported type starts out Incomplete.
    String[][] types = {{"UMD_IMAGE", "Incomplete"}, {"UMD_TEI", "Incomplete"},
        {"UMD_VIDEO", "Incomplete"}, {"UMD_COLLECTION", "Incomplete"}, {"UMD_EAD", "Incomplete"},
        {"UMD_BOOK", "Incomplete"}};
    for (String[] t : types) {
      DigitalObject o = create(t[0]);
      // This overload takes no host or port. It must still give back the class, type, status and
      // handle of the created object.
      DigitalObject back = DigitalObjectFactory.getDigitalObject(repo, repo, uploader, o.getPid());
      assertEquals(o.getClass(), back.getClass());
      assertEquals(t[0], back.getType());
      assertEquals(t[1], back.getStatus());
      // The handle is "hdl:" plus the pid, and it is also written into the UMDM.
      assertEquals("hdl:" + o.getPid(), back.getHandle());
      assertEquals(o.getPid(), back.getUMDM().valueOf("/descMeta/pid"));
      assertEquals(back.getHandle(), back.getUMDM().valueOf("/descMeta/identifier[@type='handle']"));
      assertEquals(0, back.getCollections().length);
    }
    // An unknown type name is rejected with FedoraAPIException.
    assertThrows(FedoraAPIException.class, () -> create("UMD_MAP"));
  }

  @Test
  void umdmIsValidatedAndTheStatusMovesAsTheCodeDecides(@TempDir File dir) throws Exception {
    DigitalObject image = create("UMD_IMAGE");
    List errors = image.validateUMDM();
    // A fresh image object lacks only a main title.
    assertEquals(1, errors.size());
    assertEquals("A main title is required", ((ValidationRule) errors.get(0)).getError());
    assertEquals("title", ((ValidationRule) errors.get(0)).getFormElement());
    // A missing title shows as an empty title line, followed by the pid line.
    assertTrue(image.toString().startsWith("title:  \npid:    " + image.getPid()), image.toString());

    addTitle(image, "Testudo");
    assertTrue(image.validateUMDM().isEmpty());
    // Valid metadata alone is not enough; an image object stays Incomplete until it has an image
    // asset.
    assertEquals("Incomplete", image.getStatus(), "an image object needs an image");
    // checkAndUpdateStatus returns false and keeps the status when the change is not allowed.
    assertFalse(image.checkAndUpdateStatus("Complete"));
    image.uploadContentItem(new FileInputStream(picture(60, 40, BufferedImage.TYPE_INT_RGB, "jpeg", dir)),
        display("1"), "UMD_IMAGE", "image/jpeg");
    // Uploading the JPEG moves the object to Pending, from which Complete is accepted.
    assertEquals("Pending", image.getStatus());
    assertTrue(image.checkAndUpdateStatus("Complete"));
    assertEquals("Complete", image.getStatus());
    assertTrue(image.getMetadataDisplay().contains("<title>Testudo</title>"));

    Document umdm = image.getUMDM();
    umdm.getRootElement().element("title").detach();
    // Removing the title drops the status back to Incomplete as soon as the UMDM is set. Withdrawn
    // is then refused.
    image.setUMDM(umdm);
    assertEquals("Incomplete", image.getStatus());
    assertFalse(image.checkAndUpdateStatus("Withdrawn"));

    DigitalObject tei = create("UMD_TEI");
    // A TEI object's UMDM is not editable, and the object stays Incomplete until its essay is
    // uploaded.
    assertFalse(tei.isUMDMEditable());
    assertEquals("Incomplete", tei.getStatus(), "a TEI object needs its essay");
  }

  @Test
  void collectionRulesAreMergedAndFlagsKept() throws Exception {
    UMDCollectionDigitalObject coll = (UMDCollectionDigitalObject) create("UMD_COLLECTION");
    Collection rules = new Collection(coll.getCollection());
    rules.addValidationRule(new ValidationRule("/descMeta/subject", null, "subject", null, null));
    // No style is given, so the display rule reported to members is expected to have the style
    // "display".
    rules.addDisplayRule(new DisplayRule("subject", null));
    coll.setCollection(rules.getCollection());
    coll.setFeatured(true);
    coll.setSearchable(true);
    coll.setCollectionType("exhibit");
    assertTrue(coll.getFeatured() && coll.getSearchable());
    assertEquals("exhibit", coll.getCollectionType());
    coll.setFeatured(false);
    assertFalse(coll.getFeatured());

    DigitalObject ead = create("UMD_IMAGE");
    addTitle(ead, "Papers");
    ead.setCollections(new String[] {coll.getPid()});
    // Featured collections are kept apart from member collections.
    ead.setFeaturedCollections(new String[] {coll.getPid()});
    assertArrayEquals(new String[] {coll.getPid()}, ead.getCollections());
    assertArrayEquals(new String[] {coll.getPid()}, ead.getFeaturedCollections());
    List errors = ead.validateUMDM();
    assertEquals(1, errors.size());
    assertEquals("/descMeta/subject", ((ValidationRule) errors.get(0)).getError(), "no error text: the test");
    assertEquals(1, new Collection(ead.getUMDMRules()).getDisplayRules().size());
    assertEquals("display", ((DisplayRule) new Collection(ead.getUMDMRules()).getDisplayRules().get(0)).getStyle());

    // Passing null clears membership but leaves the featured list alone. The collection's subject
    // rule then no longer applies, so validation comes back empty.
    ead.setCollections(null);
    assertEquals(0, ead.getCollections().length);
    assertArrayEquals(new String[] {coll.getPid()}, ead.getFeaturedCollections());
    assertTrue(ead.validateUMDM().isEmpty());
  }

  @Test
  void genericCallsKeepHistoryExportAndPurge() throws Exception {
    FedoraObjectImpl o = new FedoraObjectImpl(repo, repo, uploader);
    // A pid must be obtained before createNewFoxml can use it.
    o.getNewPid();
    o.createNewFoxml(o.getPid(), "Plain", "Generic");
    o.addDatastream("notes", "Notes", true, "text/plain", "M", new ByteArrayInputStream("one".getBytes()), null);
    // History lists newest first, so after one modification the first version's id moves to index
    // 1.
    String first = o.getDatastreamHistory("notes")[0];
    o.modifyDatastream("notes", "two".getBytes(), null);
    String[] history = o.getDatastreamHistory("notes");
    assertEquals(2, history.length);
    assertEquals(first, history[1]);
    // Passing a version id returns the content as it was at that version.
    assertEquals("one", new String(o.getDatastream("notes", first).readAllBytes()));
    assertEquals("two", new String(o.getDatastream("notes").readAllBytes()));
    assertEquals("text/plain", o.getDatastreamMimeType("notes"));

    Document xml = DocumentHelper.parseText("<list><item>a</item></list>");
    o.addDatastream("list", "List", false, "text/xml", "X", xml, null);
    java.util.HashMap map = new java.util.HashMap();
    map.put("DATASTREAM", "list");
    // The map binds the DATASTREAM role to the "list" datastream, which getCollection then
    // disseminates.
    o.addDisseminator("umd-bdef:collection", "umd-bmech:collection", map);
    assertTrue(o.hasBehavior("umd-bdef:collection"));
    assertEquals("a", o.getXMLDissemination("umd-bdef:collection", "getCollection", null).valueOf("/list/item"));
    Document foxml = o.export();
    assertEquals(o.getPid(), foxml.getRootElement().attributeValue("PID"));
    // The export holds the inline XML datastream under xmlContent.
    assertEquals("a", foxml.getRootElement().selectSingleNode("//*[local-name()='xmlContent']/list/item").getText());

    o.purgeDisseminatorByBehavior("umd-bdef:collection");
    assertFalse(o.hasBehavior("umd-bdef:collection"));
    o.purgeDatastream("list");
    // Purging a datastream that is already gone does not throw.
    o.purgeDatastream("list");
    assertEquals(null, o.getXMLDatastream("list"));
    o.purge();
    // Once the object is purged, export and getDisseminators throw FedoraAPIException.
    assertThrows(FedoraAPIException.class, () -> o.export());
    assertThrows(FedoraAPIException.class, () -> o.getDisseminators());
  }

  @Test
  void metsRelationsShareOneFileEntryAndCleanUp() {
    Mets mets = new Mets("umd:1");
    mets.addToCollection("umd:10");
    // Adding the same collection twice stores it once.
    mets.addToCollection("umd:10");
    mets.addFeaturedItem("umd:10");
    mets.addPart("umd:11");
    assertArrayEquals(new String[] {"umd:10"}, mets.getCollections());
    // The collection and featured relations to umd:10 share one file entry and umd:11 has its own,
    // giving two entries.
    assertEquals(2, mets.getMets().selectNodes("//*[local-name()='file']").size());
    mets.removeAllCollections();
    assertEquals(0, mets.getCollections().length);
    assertArrayEquals(new String[] {"umd:10"}, mets.getFeaturedItems());
    mets.removeFeaturedItems();
    // Removing a featured item that is not there does not throw.
    mets.removeFeaturedItem("umd:11");
    mets.addPart("umd:12");
    // Once umd:10's relations are removed, its file ID "1" is free and is taken by umd:12.
    assertEquals("1", mets.getMets().valueOf("//*[local-name()='file'][*/@*[local-name()='href']='umd:12']/@ID"),
        "a freed file number is used again");
    mets.addUMAMImage("umd:12", "1", "Front", "DISPLAY");
    mets.addImage("umd:12", "2", "Back", "DISPLAY");
    // A map with only the pid set acts as a filter. Only the entry from addImage, with order "2",
    // is returned, not the one from addUMAMImage.
    List images = mets.getImages(new FedoraObjectMap(null, "umd:12", null, null, null, null));
    assertEquals(1, images.size());
    assertEquals("2", ((FedoraObjectMap) images.get(0)).getOrder());
    mets.removePart("umd:12");
    // Removing the part relation leaves the image relation and its file entry in place.
    assertEquals(1, mets.getImages(new FedoraObjectMap(null, "umd:12", null, null, null, null)).size(),
        "the image keeps its file entry");
    mets.removeUMAMImage("umd:12");
    assertArrayEquals(new String[] {"umd:11"}, mets.getParts());
    mets.addUMAMVideo("umd:13", "1");
    mets.addUMAMVideo("umd:14", "1");
    mets.addRelated("umd:13", "A");
    mets.addRelated("umd:14", "A");
    // Filtering on order "1" finds both videos, and filtering on "A" finds both related objects.
    assertEquals(2, mets.getVideos(new FedoraObjectMap(null, null, null, "1", null, null)).size());
    assertEquals(2, mets.getRelated(new FedoraObjectMap(null, null, null, "A", null, null)).size());
    assertEquals("A", ((FedoraObjectMap) mets.getRelated(new FedoraObjectMap(null, "umd:14", null, null, null, null)).get(0)).getOrder());

    DOInfo info = new DOInfo("UMD_TEI", "Incomplete");
    info.updateStatus("Pending");
    // DOInfo round-trips through its document, keeping the updated status.
    assertEquals("Pending", new DOInfo(info.getDOInfo()).getStatus());
    assertEquals("UMD_TEI", info.getType());
  }

  @Test
  void jpegGivesAnImageAssetWithThumbnailsAndZoomTiles(@TempDir File dir) throws Exception {
    DigitalObject image = create("UMD_IMAGE");
    File jpeg = picture(600, 400, BufferedImage.TYPE_INT_RGB, "jpeg", dir);
    UMAMObject asset = image.uploadContentItem(new FileInputStream(jpeg), display("1"), "UMD_IMAGE", "image/jpeg");
    // Any string is accepted as the checksum.
    asset.setUMAM(asset.generateUMAM(jpeg, "sha", "image/jpeg"));

    Document umam = asset.getUMAM();
    assertEquals("600", umam.valueOf("/adminMeta/technical/image/spatialMetrics/imageWidth"));
    assertEquals("400", umam.valueOf("/adminMeta/technical/image/spatialMetrics/imageLength"));
    assertEquals("jpeg", umam.valueOf("/adminMeta/technical/format/mimeType"));
    assertEquals("RGB", umam.valueOf("/adminMeta/technical/format/colorSpace"));
    assertEquals("" + jpeg.length(), umam.valueOf("/adminMeta/technical/fileSize"));
    FedoraObjectImpl o = (FedoraObjectImpl) asset;
    BufferedImage small = ImageIO.read(o.getDatastream("thumbnail-110"));
    BufferedImage big = ImageIO.read(o.getDatastream("thumbnail-250"));
    assertEquals(110, small.getWidth());
    // Thumbnails keep the aspect ratio and round to the nearest pixel: 600x400 scaled to width 110
    // gives 110*400/600 = 73.3, so 73, and width 250 gives 166.7, so 167.
    assertEquals(73, small.getHeight());
    assertEquals(250, big.getWidth());
    assertEquals(167, big.getHeight());
    assertTrue(o.getDisseminators().keySet().containsAll(Set.of("umd-bdef:image", "umd-bdef:zoomify")));
    // The zoom datastream points at the tile set's directory name under /zoomify/.
    assertEquals("/zoomify/" + zoomify.tileSet(asset.getPid()).getName(),
        o.getXMLDatastream("zoom").valueOf("/zoomify/imagePath"));
    assertTrue(asset.toString().contains(asset.getPid()));
    UMAMObject back = DigitalObjectFactory.getUMAMObject("localhost", port, repo, repo, uploader, asset.getPid());
    assertEquals("UMD_IMAGE", back.getType());
    // An asset read back by pid, not made by this instance, still prints its FOXML.
    assertTrue(back.toString().contains("foxml:digitalObject"), "an asset this instance did not create");

    asset.uploadContentItem(new FileInputStream(picture(100, 50, BufferedImage.TYPE_INT_RGB, "jpeg", dir)), "image/jpeg");
    assertEquals(100, ImageIO.read(o.getDatastream("image")).getWidth());
    // Replacing the content swaps the image datastream but leaves a single version in its history.
    assertEquals(1, o.getDatastreamHistory("image").length);

    UMAMObject tiff = image.uploadContentItem(new FileInputStream(picture(80, 60, BufferedImage.TYPE_INT_RGB, "tiff", dir)),
        display("2"), "UMD_IMAGE", "image/tiff");
    // A TIFF gets only these three behaviours, with no zoom tiles and no thumbnail behaviour.
    assertEquals(Set.of("umd-bdef:amInfo", "umd-bdef:rels", "umd-bdef:image"), ((FedoraObjectImpl) tiff).getDisseminators().keySet());
    assertEquals(null, tiff.getThumbnailBehavior());

    assertEquals(2, image.getUMAMObjects().size());
    // Purging an asset removes it from the parent's list and deletes its tile set.
    image.purgeUMAM(asset.getPid());
    List left = image.getUMAMObjects();
    assertEquals(1, left.size());
    assertEquals(tiff.getPid(), ((UMAMObject) left.get(0)).getPid());
    assertFalse(zoomify.tileSet(asset.getPid()).exists());
  }

  @Test
  void teiAndEadAreStoredAndDisseminated() throws Exception {
    DigitalObject tei = create("UMD_TEI");
    UMAMObject essay = tei.uploadContentItem(new ByteArrayInputStream("<TEI.2><p>essay</p></TEI.2>".getBytes()),
        new FedoraObjectMap("rels", null, "hasPart", null, null, null), "UMD_TEI", "text/xml");
    // The TEI behaviour and the asset's UMAM both give back the uploaded essay, and the parent
    // moves to Pending.
    assertEquals("essay", ((FedoraObjectImpl) essay).getXMLDissemination("umd-bdef:tei", "getTEI", null).valueOf("/TEI.2/p"));
    assertEquals("essay", essay.getUMAM().valueOf("/TEI.2/p"));
    assertEquals("Pending", tei.getStatus());

    DigitalObject ead = create("UMD_EAD");
    UMAMObject aid = ead.uploadContentItem(new ByteArrayInputStream("<ead><eadid>c1</eadid></ead>".getBytes()),
        new FedoraObjectMap("rels", null, "hasPart", null, null, null), "UMD_EAD", "text/xml");
    // The EAD document is stored in the asset's "ead" datastream.
    assertEquals("c1", ((FedoraObjectImpl) aid).getXMLDatastream("ead").valueOf("/ead/eadid"));
    assertEquals("UMD_EAD", ((UMAMObject) ead.getUMAMObjects().get(0)).getType());
  }

  @Test
  void umamIsValidatedAgainstItsRuleFile() throws Exception {
    // A UMAM without a pid reports the missing /adminMeta/pid path. One built from a pid passes
    // validation.
    assertEquals(List.of("/adminMeta/pid"), new UMAM(DocumentHelper.parseText("<adminMeta/>")).validate());
    assertTrue(new UMAM("umd:5").validate().isEmpty());
    assertEquals("adminMeta", new UMAM().getUMAM().getRootElement().getName());
  }

  @Test
  void colourSpaceIsNamedByItsType() {
    UMDImageUMAMObject o = new UMDImageUMAMObject(repo, repo, uploader);
    // The colour space name follows the BufferedImage type: a gray type gives "Gray" and an RGB
    // type gives "RGB".
    assertEquals("Gray", o.getColorSpace(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY)));
    assertEquals("RGB", o.getColorSpace(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB)));
  }
}
