/*
 * Stand-in for a Fedora repository, which can't be had here: a small repository in memory that
 * implements the management and access services (FedoraAPIM, FedoraAPIA) for the calls
 * edu.umd.lims.fedora.api makes. Objects are ingested as FOXML 1.0 and get a DC datastream;
 * datastreams keep their versions; a disseminator binds a behaviour to datastreams, and its
 * dissemination returns the bound datastream (of the latest disseminator of the behaviour, one
 * with a real binding before one with only a NULLBIND to DC), except for the handle mechanism
 * (the object's handle as <results><result><handle>), the mechanisms that derive a UMDM
 * (umd-bmech:umdm.*: a descMeta of the object's pid, handle and label) and image thumbnails
 * (the bound image scaled to maxWidth/maxHeight, as JPEG). The methods of each behaviour are those listed in METHODS.
 */
package fedora.stub;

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

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.types.NonNegativeInteger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Repository implements FedoraAPIM, FedoraAPIA {

  /** the methods of the behaviour definitions this repository holds */
  static final Map<String, String[]> METHODS = new HashMap<String, String[]>();
  static {
    String[][] defs = {
      {"umd-bdef:umdm", "getUMDM"}, {"umd-bdef:rels-mets", "getRels"}, {"umd-bdef:rels", "getRels"},
      {"umd-bdef:doInfo", "getDOInfo"}, {"umd-bdef:handle", "getHandle"},
      {"umd-bdef:amInfo", "getAMInfo"}, {"umd-bdef:umam", "getUMAM"},
      {"umd-bdef:collection", "getCollection"}, {"umd-bdef:tei", "getTEI"}, {"umd-bdef:ead", "getEAD"},
      {"umd-bdef:image", "getImage", "getThumbnail"}, {"umd-bdef:zoomify", "getZoomify"}};
    for (String[] d : defs) {
      String[] m = new String[d.length - 1];
      System.arraycopy(d, 1, m, 0, m.length);
      METHODS.put(d[0], m);
    }
  }

  static class Version {
    String label, mimeType, controlGroup;
    boolean versionable;
    byte[] content;
    Date created = new Date();
  }

  static class Diss {
    String id, bDef, bMech;
    DatastreamBinding[] bindings;
  }

  static class Obj {
    String label, contentModel;
    Date created = new Date();
    /** each datastream's versions, oldest first */
    Map<String, List<Version>> datastreams = new LinkedHashMap<String, List<Version>>();
    List<Diss> disseminators = new ArrayList<Diss>();
    int nextDiss = 1;
  }

  private final Map<String, Obj> objects = new HashMap<String, Obj>();
  private final Map<String, Integer> lastPid = new HashMap<String, Integer>();

  private Obj obj(String pid) throws RemoteException {
    Obj o = objects.get(pid);
    if (o == null)
      throw new RemoteException("Object not found: " + pid);
    return o;
  }

  /** the version current at asOfDate (null: the latest) */
  private Version version(String pid, String dsID, String asOfDate) throws RemoteException {
    List<Version> versions = obj(pid).datastreams.get(dsID);
    Date when = asOfDate == null ? null : DateUtility.convertStringToDate(asOfDate);
    Version found = null;
    if (versions != null)
      for (Version v : versions)
        if (when == null || !v.created.after(when))
          found = v;
    if (found == null)
      throw new RemoteException("Datastream not found: " + pid + "/" + dsID);
    return found;
  }

  private static Datastream datastream(Version v) {
    return new Datastream(v.label, v.versionable, v.mimeType, v.controlGroup,
        DateUtility.convertDateToString(v.created));
  }

  // management

  public synchronized String ingest(byte[] objectXML, String format, String logMessage) throws RemoteException {
    // The format and log message are ignored, and of the FOXML only the label and content-model
    // properties are read, so any datastreams it holds are dropped and a DC datastream is always
    // built; Fedora ingests the datastreams given in the FOXML.
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(objectXML)).getDocumentElement();
      String pid = root.getAttribute("PID");
      if (objects.containsKey(pid))
        throw new RemoteException("Object exists: " + pid);
      Obj o = new Obj();
      NodeList props = root.getElementsByTagNameNS("*", "property");
      for (int i = 0; i < props.getLength(); i++) {
        Element p = (Element) props.item(i);
        if (p.getAttribute("NAME").endsWith("#label"))
          o.label = p.getAttribute("VALUE");
        else if (p.getAttribute("NAME").endsWith("#contentModel"))
          o.contentModel = p.getAttribute("VALUE");
      }
      Version dc = new Version();
      dc.label = "Dublin Core Metadata";
      dc.mimeType = "text/xml";
      dc.controlGroup = "X";
      dc.content = ("<oai_dc:dc xmlns:oai_dc=\"http://www.openarchives.org/OAI/2.0/oai_dc/\""
          + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + escape(o.label)
          + "</dc:title><dc:identifier>" + pid + "</dc:identifier></oai_dc:dc>").getBytes("UTF-8");
      addVersion(o, "DC", dc, true);
      objects.put(pid, o);
      return pid;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new RemoteException("Unable to ingest: " + e.getMessage(), e);
    }
  }

  private static String escape(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public synchronized String[] getNextPID(NonNegativeInteger numPIDs, String ns) {
    String[] pids = new String[numPIDs.intValue()];
    for (int i = 0; i < pids.length; i++) {
      int n = lastPid.containsKey(ns) ? lastPid.get(ns) + 1 : 1;
      lastPid.put(ns, n);
      pids[i] = ns + ":" + n;
    }
    return pids;
  }

  /** A versionable datastream gains a version; any other has its one version replaced. */
  private static void addVersion(Obj o, String dsID, Version v, boolean versionable) {
    v.versionable = versionable;
    List<Version> versions = o.datastreams.get(dsID);
    if (versions == null)
      o.datastreams.put(dsID, versions = new ArrayList<Version>());
    else if (!versionable)
      versions.clear();
    versions.add(v);
  }

  private static byte[] read(String location) throws RemoteException {
    try (InputStream in = new URL(location).openStream()) {
      return in.readAllBytes();
    } catch (IOException e) {
      throw new RemoteException("Unable to read " + location, e);
    }
  }

  public synchronized String addDatastream(String pid, String dsID, String[] altIDs, String label,
      boolean versionable, String mimeType, String formatURI, String location, String controlGroup,
      String dsState, String logMessage) throws RemoteException {
    // The location is read at once for every control group, so an E or R datastream keeps a copy
    // of its content, unlike Fedora, which stores only the URL of external and redirect
    // datastreams.
    Obj o = obj(pid);
    if (dsID == null)
      for (int i = 1; dsID == null || o.datastreams.containsKey(dsID); i++)
        dsID = "DS" + i;
    if (o.datastreams.containsKey(dsID))
      throw new RemoteException("Datastream exists: " + pid + "/" + dsID);
    Version v = new Version();
    v.label = label;
    v.mimeType = mimeType;
    v.controlGroup = controlGroup;
    v.content = read(location);
    addVersion(o, dsID, v, versionable);
    return dsID;
  }

  public synchronized Datastream getDatastream(String pid, String dsID, String asOfDate) throws RemoteException {
    return datastream(version(pid, dsID, asOfDate));
  }

  /** newest first */
  public synchronized Datastream[] getDatastreamHistory(String pid, String dsID) throws RemoteException {
    version(pid, dsID, null);
    List<Version> versions = obj(pid).datastreams.get(dsID);
    Datastream[] history = new Datastream[versions.size()];
    for (int i = 0; i < history.length; i++)
      history[i] = datastream(versions.get(versions.size() - 1 - i));
    return history;
  }

  public synchronized String modifyDatastreamByValue(String pid, String dsID, String[] altIDs,
      String label, boolean versionable, String mimeType, String formatURI, byte[] content,
      String dsState, String logMessage, boolean force) throws RemoteException {
    // The alternate IDs, format URI, state, log message and force flag are ignored, and the
    // control group is taken from the last version; Fedora keeps the IDs, format URI and state
    // with the datastream.
    Version old = version(pid, dsID, null);
    Version v = new Version();
    v.label = label;
    v.mimeType = mimeType;
    v.controlGroup = old.controlGroup;
    v.content = content;
    // a new version must come after the one it follows
    v.created = new Date(Math.max(System.currentTimeMillis(), old.created.getTime() + 1));
    addVersion(obj(pid), dsID, v, versionable);
    return DateUtility.convertDateToString(v.created);
  }

  public synchronized String modifyDatastreamByReference(String pid, String dsID, String[] altIDs,
      String label, boolean versionable, String mimeType, String formatURI, String location,
      String dsState, String logMessage, boolean force) throws RemoteException {
    return modifyDatastreamByValue(pid, dsID, altIDs, label, versionable, mimeType, formatURI,
        read(location), dsState, logMessage, force);
  }

  /** Purging a datastream that is not there is no error. */
  public synchronized String[] purgeDatastream(String pid, String dsID, String endDT,
      String logMessage, boolean force) throws RemoteException {
    // The end date is ignored and every version is removed, unlike Fedora, which purges only the
    // versions created up to that date, and all of them only when it is null.
    List<Version> versions = obj(pid).datastreams.remove(dsID);
    List<String> dates = new ArrayList<String>();
    if (versions != null)
      for (Version v : versions)
        dates.add(DateUtility.convertDateToString(v.created));
    return dates.toArray(new String[0]);
  }

  public synchronized String addDisseminator(String pid, String bDefPID, String bMechPID,
      String label, DatastreamBindingMap map, String state, String logMessage) throws RemoteException {
    Obj o = obj(pid);
    Diss d = new Diss();
    d.id = "DISS" + o.nextDiss++;
    d.bDef = bDefPID;
    d.bMech = bMechPID;
    d.bindings = map.getDsBindings();
    o.disseminators.add(d);
    return d.id;
  }

  public synchronized Disseminator[] getDisseminators(String pid, String asOfDate, String state) throws RemoteException {
    // The date and state arguments are ignored, so every disseminator the object has ever been
    // given, and not yet purged, is listed; Fedora returns only those in that state at that date.
    List<Disseminator> list = new ArrayList<Disseminator>();
    for (Diss d : obj(pid).disseminators)
      list.add(new Disseminator(d.id, d.bDef));
    return list.toArray(new Disseminator[0]);
  }

  public synchronized String[] purgeDisseminator(String pid, String dissID, String endDT,
      String logMessage) throws RemoteException {
    Obj o = obj(pid);
    for (Diss d : o.disseminators)
      if (d.id.equals(dissID)) {
        o.disseminators.remove(d);
        return new String[] {DateUtility.convertDateToString(new Date())};
      }
    throw new RemoteException("Disseminator not found: " + pid + "/" + dissID);
  }

  /** The object as FOXML 1.0: its properties, then each datastream's versions. */
  public synchronized byte[] export(String pid, String format, String context) throws RemoteException {
    // The format and export context are ignored, so the same FOXML comes back whatever is asked
    // for.
    Obj o = obj(pid);
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<foxml:digitalObject xmlns:foxml=\"info:fedora/fedora-system:def/foxml#\" PID=\"")
        .append(pid).append("\">\n<foxml:objectProperties>\n");
    sb.append("<foxml:property NAME=\"info:fedora/fedora-system:def/model#label\" VALUE=\"")
        .append(escape(o.label)).append("\"/>\n");
    sb.append("<foxml:property NAME=\"info:fedora/fedora-system:def/model#contentModel\" VALUE=\"")
        .append(escape(o.contentModel)).append("\"/>\n</foxml:objectProperties>\n");
    for (Map.Entry<String, List<Version>> e : o.datastreams.entrySet()) {
      sb.append("<foxml:datastream ID=\"").append(e.getKey()).append("\" CONTROL_GROUP=\"")
          .append(e.getValue().get(0).controlGroup).append("\">\n");
      int n = 0;
      for (Version v : e.getValue()) {
        sb.append("<foxml:datastreamVersion ID=\"").append(e.getKey()).append('.').append(n++)
            .append("\" LABEL=\"").append(escape(v.label)).append("\" MIMETYPE=\"").append(v.mimeType)
            .append("\" CREATED=\"").append(DateUtility.convertDateToString(v.created)).append("\">\n");
        String xml = v.controlGroup.equals("X") ? new String(v.content, java.nio.charset.StandardCharsets.UTF_8) : null;
        if (xml != null)
          sb.append("<foxml:xmlContent>").append(xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", ""))
              .append("</foxml:xmlContent>\n");
        else
          sb.append("<foxml:binaryContent>").append(Base64.getEncoder().encodeToString(v.content))
              .append("</foxml:binaryContent>\n");
        sb.append("</foxml:datastreamVersion>\n");
      }
      sb.append("</foxml:datastream>\n");
    }
    sb.append("</foxml:digitalObject>\n");
    try {
      return sb.toString().getBytes("UTF-8");
    } catch (IOException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  public synchronized String purgeObject(String pid, String logMessage, boolean force) throws RemoteException {
    obj(pid);
    objects.remove(pid);
    return DateUtility.convertDateToString(new Date());
  }

  // access

  public synchronized ObjectMethodsDef[] listMethods(String pid, String asOfDate) throws RemoteException {
    // The date is ignored, and the methods come from the fixed METHODS table rather than from
    // behaviour definition objects held in the repository, as they do in Fedora.
    List<ObjectMethodsDef> list = new ArrayList<ObjectMethodsDef>();
    for (Diss d : obj(pid).disseminators)
      if (METHODS.containsKey(d.bDef))
        for (String m : METHODS.get(d.bDef))
          list.add(new ObjectMethodsDef(d.bDef, m));
    return list.toArray(new ObjectMethodsDef[0]);
  }

  public synchronized MIMETypedStream getDatastreamDissemination(String pid, String dsID,
      String asOfDate) throws RemoteException {
    Version v = version(pid, dsID, asOfDate);
    return new MIMETypedStream(v.mimeType, v.content);
  }

  /** See the top of this file. */
  public synchronized MIMETypedStream getDissemination(String pid, String bDefPID, String method,
      Property[] params, String asOfDate) throws RemoteException {
    Diss diss = null;
    for (Diss d : obj(pid).disseminators)
      if (d.bDef.equals(bDefPID) && (diss == null || !d.bindings[0].getBindKeyName().equals("NULLBIND")))
        diss = d;
    String[] methods = METHODS.get(bDefPID);
    if (diss == null || methods == null || !java.util.Arrays.asList(methods).contains(method))
      throw new RemoteException("No method " + bDefPID + "/" + method + " for " + pid);
    try {
      if (diss.bMech.equals("umd-bmech:handle"))
        return new MIMETypedStream("text/xml", ("<results><result><handle>hdl:" + pid
            + "</handle></result></results>").getBytes("UTF-8"));
      if (diss.bMech.startsWith("umd-bmech:umdm."))
        return new MIMETypedStream("text/xml", ("<descMeta><pid>" + pid + "</pid><identifier type=\"handle\">hdl:"
            + pid + "</identifier><title type=\"main\">" + escape(obj(pid).label) + "</title></descMeta>").getBytes("UTF-8"));
      if (method.equals("getThumbnail"))
        return thumbnail(version(pid, bound(diss, "IMAGE", "image"), asOfDate), params);
      return getDatastreamDissemination(pid, bound(diss, "DATASTREAM", null), asOfDate);
    } catch (IOException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /** the datastream bound to key (or to key2), else the first bound one */
  private static String bound(Diss d, String key, String key2) {
    for (DatastreamBinding b : d.bindings)
      if (b.getBindKeyName().equals(key) || b.getBindKeyName().equals(key2))
        return b.getDatastreamID();
    return d.bindings[0].getDatastreamID();
  }

  /** the image scaled down to fit maxWidth and maxHeight, as JPEG */
  private static MIMETypedStream thumbnail(Version v, Property[] params) throws IOException {
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(v.content));
    if (image == null)
      throw new IOException("Not an image");
    double scale = 1;
    for (Property p : params == null ? new Property[0] : params) {
      if (p.getName().equals("maxWidth"))
        scale = Math.min(scale, Double.parseDouble(p.getValue()) / image.getWidth());
      if (p.getName().equals("maxHeight"))
        scale = Math.min(scale, Double.parseDouble(p.getValue()) / image.getHeight());
    }
    int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
    int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.drawImage(image, 0, 0, w, h, null);
    g.dispose();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(out, "jpeg", bytes);
    return new MIMETypedStream("image/jpeg", bytes.toByteArray());
  }
}
