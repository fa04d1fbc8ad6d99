/*
 * Stand-in for the Aleph server that edu.umd.lims.aleph.JAlephApi reaches through its native
 * library: stubs/lims's libJAlephApi.so hands every native method to call() here. The records
 * live in the H2 database that the Oracle stand-in serves (oracle.jdbc.driver.OracleDriver), a
 * schema per library, filled by whoever runs a job:
 *   z00(z00_doc_number, z00_data)            documents, in the layout of AlephDoc.getZ00Record
 *   expand(name, param, code, text)          code tables for doExpand and item checks
 *   patron(id, barcode, name, title, delinq_1, delinq_2, delinq_3)
 *   patron_bor(id, sub_library, status, type, expiry_date)
 *   obj(kind, okey, data)                    items, vendors, orders, arrivals, invoices and
 *                                            budget transactions: their public fields as
 *                                            java.util.Properties text
 *   z103, z30, z11, z01, z02, z97, z98, z95  Aleph's link, item, index and word tables, as the
 *                                            tools read them through the Oracle stand-in
 * HOL and ADM records point at their bibliographic record with an LKR field
 * ($$a HOL|ADM, $$l library, $$b doc number). A JAlephApi made with no library works in the
 * library named by the system property aleph.library or the environment variable ALEPH_LIBRARY.
 * Its main makes the tables of the libraries it is given, ready to be filled.
 */
package aleph.server;

import edu.umd.lims.aleph.AlephApplicationException;
import edu.umd.lims.aleph.AlephConnectionException;
import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.aleph.Arrival;
import edu.umd.lims.aleph.BriefList;
import edu.umd.lims.aleph.Expand;
import edu.umd.lims.aleph.GenInvoice;
import edu.umd.lims.aleph.Invoice;
import edu.umd.lims.aleph.Item;
import edu.umd.lims.aleph.Order;
import edu.umd.lims.aleph.Table;
import edu.umd.lims.aleph.User;
import edu.umd.lims.aleph.Vendor;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AlephApiServer {

  /** what instAlephApi was given */
  static class Session {
    String server, library, user, password;
  }

  private static final Map<Object, Session> sessions =
      Collections.synchronizedMap(new WeakHashMap<Object, Session>());

  /** result sets of doFind, by set number */
  private static final Map<Long, String[]> sets = new ConcurrentHashMap<Long, String[]>();
  private static final AtomicLong lastSet = new AtomicLong();

  /** Makes the tables of each library named in args. */
  public static void main(String[] args) throws SQLException {
    for (String library : args)
      connect(library).close();
  }

  /** Runs the native method named method of api with its arguments a. */
  public static Object call(Object api, String method, Object[] a) throws Exception {
    if (method.equals("instAlephApi")) {
      Session s = new Session();
      s.server = (String) a[0];
      s.library = (String) a[1];
      s.user = (String) a[2];
      s.password = (String) a[3];
      sessions.put(api, s);
      return null;
    }
    Session s = sessions.get(api);
    switch (method) {
      case "getServer": return s.server;
      case "getLibrary": return s.library;
      case "getUser": return s.user;
      case "getPassword": return s.password;
      case "reset":
      case "finalize": return null;
      case "doFind": return find((String) a[0], (Long) a[1], a[2] != null ? (String) a[2] : s.library, s.library);
      case "doBriefList": return briefList((Long) a[0]);
      default:
    }
    try (Connection c = connect(s.library)) {
      String lib = schema(s.library);
      switch (method) {
        case "doGetDoc": return getDoc(c, lib, (String) a[0]);
        case "doUpdateDocNative": return updateDoc(c, lib, s.user, (String) a[0], (AlephDoc) a[3]);
        case "doUpdateDocCheckNative": return updateDocCheck(c, lib, (String) a[0], (AlephDoc) a[3]);
        case "doExpand": return expand(c, (String) a[0], (String) a[1]);
        case "doGetUserByBarcode": return userByBarcode(c, (String) a[0]);
        case "doGetUserInfo": return userInfo(c, (String) a[0]);
        case "doCreateHol": return createLinked(c, "HOL", (String) a[0], AlephDoc.getLongDocNum((String) a[1]));
        case "doGetHolAdm": return getHolAdm(c, lib, (String) a[0], (String) a[1], (Long) a[2]);
        case "doItem": return item(c, (String) a[0], (Item) a[1]);
        case "doItemsList": return itemsList(c, (Long) a[0], (String) a[1]);
        case "doLinkItemToHol": return linkItemToHol(c, (Long) a[0], (Long) a[1], (Long) a[2]);
        case "doVendor": return vendor(c, (Vendor) a[1]);
        case "doCreateOrder": return createOrder(c, (Long) a[1]);
        case "doOrder": return order(c, (String) a[0], (Order) a[1]);
        case "doArrival": return arrival(c, (Arrival) a[1]);
        case "doGenInvoice": return genInvoice(c, (String) a[0], (GenInvoice) a[1]);
        case "doInvoice": return invoice(c, (Invoice) a[1]);
        case "doBudgetTransaction": return budgetTransaction(c, (String) a[0], (String) a[1], (String) a[2], (Long) a[3]);
        default: throw new AlephConnectionException("Unknown function " + method);
      }
    } catch (SQLException e) {
      throw new AlephConnectionException(e.getMessage());
    }
  }

  // the store

  /** the schema of a library */
  static String schema(String library) {
    if (library == null)
      library = System.getProperty("aleph.library", System.getenv("ALEPH_LIBRARY"));
    return library == null ? "" : library.toUpperCase().replaceAll("[^A-Z0-9_]", "");
  }

  /** the schemas whose tables this process has made sure of */
  private static final java.util.Set<String> ready = ConcurrentHashMap.newKeySet();

  static Connection connect(String library) throws SQLException {
    Connection c = new org.h2.Driver().connect(oracle.jdbc.driver.OracleDriver.h2Url(), new Properties());
    String lib = schema(library);
    try (Statement st = c.createStatement()) {
      st.execute("CREATE SCHEMA IF NOT EXISTS \"" + lib + "\"");
      st.execute("SET SCHEMA \"" + lib + "\"");
      if (!ready.add(oracle.jdbc.driver.OracleDriver.h2Url() + lib))
        return c;
      st.execute("CREATE TABLE IF NOT EXISTS z00(z00_doc_number CHAR(9) PRIMARY KEY, z00_data VARBINARY(1000000))");
      st.execute("CREATE TABLE IF NOT EXISTS expand(name VARCHAR(40), param VARCHAR(40), code VARCHAR(40), text VARCHAR(200))");
      st.execute("CREATE TABLE IF NOT EXISTS patron(id VARCHAR(20) PRIMARY KEY, barcode VARCHAR(30), name VARCHAR(200),"
          + " title VARCHAR(50), delinq_1 INT DEFAULT 0, delinq_2 INT DEFAULT 0, delinq_3 INT DEFAULT 0)");
      st.execute("CREATE TABLE IF NOT EXISTS patron_bor(id VARCHAR(20), sub_library VARCHAR(20), status VARCHAR(40),"
          + " type VARCHAR(60), expiry_date DATE)");
      st.execute("CREATE TABLE IF NOT EXISTS obj(kind VARCHAR(20), okey VARCHAR(80), data VARCHAR(100000), PRIMARY KEY(kind, okey))");
      // Aleph's own tables that the tools read through the Oracle stand-in
      st.execute("CREATE TABLE IF NOT EXISTS z103(z103_rec_key VARCHAR(30), z103_rec_key_1 VARCHAR(30), z103_lkr_library VARCHAR(5))");
      st.execute("CREATE TABLE IF NOT EXISTS z30(z30_rec_key VARCHAR(15), z30_barcode VARCHAR(30))");
      st.execute("CREATE TABLE IF NOT EXISTS z11(z11_rec_key VARCHAR(100), z11_doc_number VARCHAR(9))");
      st.execute("CREATE TABLE IF NOT EXISTS z01(z01_rec_key VARCHAR(200), z01_acc_sequence VARCHAR(9))");
      st.execute("CREATE TABLE IF NOT EXISTS z02(z02_rec_key VARCHAR(30), z02_doc_number VARCHAR(9))");
      st.execute("CREATE TABLE IF NOT EXISTS z97(z97_rec_number VARCHAR(9), z97_word VARCHAR(100))");
      st.execute("CREATE TABLE IF NOT EXISTS z98(z98_rec_key VARCHAR(30), z98_compress_type VARCHAR(1),"
          + " z98_total_map_length INT, z98_map_length INT, z98_data VARBINARY(100000))");
      st.execute("CREATE TABLE IF NOT EXISTS z95(z95_doc_number VARCHAR(9), z95_direction VARCHAR(1),"
          + " z95_compress_type VARCHAR(1), z95_data VARBINARY(100000))");
    }
    return c;
  }

  static AlephDoc loadDoc(Connection c, String docNum) throws Exception {
    try (PreparedStatement ps = c.prepareStatement("SELECT z00_data FROM z00 WHERE z00_doc_number = ?")) {
      ps.setString(1, docNum);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        return null;
      AlephDoc doc = new AlephDoc();
      doc.readZ00Record(docNum, rs.getBinaryStream(1));
      return doc;
    }
  }

  /** Stores doc under docNum, a new number when docNum is 000000000; returns the stored doc. */
  static AlephDoc saveDoc(Connection c, String docNum, AlephDoc doc) throws Exception {
    if (AlephDoc.getLongDocNum(docNum) == 0) {
      try (Statement st = c.createStatement()) {
        ResultSet rs = st.executeQuery("SELECT MAX(z00_doc_number) FROM z00");
        rs.next();
        docNum = AlephDoc.getStringDocNum(rs.getString(1) == null ? 1 : AlephDoc.getLongDocNum(rs.getString(1)) + 1);
      }
    }
    try (PreparedStatement ps = c.prepareStatement("MERGE INTO z00 KEY(z00_doc_number) VALUES(?, ?)")) {
      ps.setString(1, docNum);
      ps.setBytes(2, doc.getZ00Record());
      ps.executeUpdate();
    }
    AlephDoc saved = doc.copy();
    saved.strDocNum = docNum;
    return saved;
  }

  // documents

  static AlephDoc getDoc(Connection c, String lib, String docNum) throws Exception {
    AlephDoc doc = loadDoc(c, docNum);
    if (doc == null)
      throw new AlephApplicationException("Record does not exist: " + lib + " " + docNum);
    return doc;
  }

  /**
   * UPDATE stores the doc, an LVL field (the cataloger level) taken out and recorded in a CAT
   * field of the user ($$a) and the level ($$b); a FIX routine returns it to the caller unstored.
   */
  static AlephDoc updateDoc(Connection c, String lib, String user, String type, AlephDoc doc) throws Exception {
    if (type.startsWith("FIX"))
      return doc.copy();
    if (!type.equals("UPDATE"))
      throw new AlephApplicationException("Invalid update type: " + type);
    doc = doc.copy();
    for (int i = doc.size() - 1; i >= 0; i--)
      if (((String) doc.elementAt(i)).startsWith("LVL"))
        doc.add("CAT", ' ', ' ', "$$a" + (user == null ? "" : user) + "$$b" + ((String) doc.remove(i)).substring(6));
    return saveDoc(c, doc.strDocNum, doc);
  }

  /**
   * Checks the doc: every tag is three letters or digits; a doc to delete (DEL $$aY) exists and
   * no record of any library links to it. The messages come back as a Table; UPDATE-CHK with no
   * message stores or deletes the doc.
   */
  static Table updateDocCheck(Connection c, String lib, String type, AlephDoc doc) throws Exception {
    Table t = new Table();
    t.addRow(new String[] {"Type", "Tag", "Message"});
    boolean bDelete = doc.fldExists("DEL", ' ', ' ', "$$aY");
    for (int i = 0; i < doc.size(); i++) {
      String fld = (String) doc.elementAt(i);
      if (!fld.matches("[0-9A-Z]{3}.*"))
        t.addRow(new String[] {"ERROR", fld.substring(0, Math.min(3, fld.length())), "Invalid field tag"});
    }
    if (bDelete) {
      if (loadDoc(c, doc.strDocNum) == null)
        t.addRow(new String[] {"ERROR", "DEL", "Record does not exist: " + lib + " " + doc.strDocNum});
      for (String link : linksTo(c, lib, AlephDoc.getLongDocNum(doc.strDocNum)))
        t.addRow(new String[] {"ERROR", "LKR", "Record has linked records: " + link});
    }
    if (t.nRows == 0 && type.equals("UPDATE-CHK")) {
      if (bDelete) {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM z00 WHERE z00_doc_number = ?")) {
          ps.setString(1, doc.strDocNum);
          ps.executeUpdate();
        }
      } else {
        saveDoc(c, doc.strDocNum, doc);
      }
    }
    return t;
  }

  /** the LKR links of doc as {type, library, doc number}, or null */
  static String[] link(AlephDoc doc) {
    doc.resetFld();
    if (!doc.nextFld("LKR"))
      return null;
    String[] l = new String[3];
    while (doc.nextSfld()) {
      int i = "alb".indexOf(doc.getId());
      if (i >= 0)
        l[i] = doc.getSfld();
    }
    return l;
  }

  /** "LIB:docnum" of every record of any library whose LKR points at lib's docNum */
  static List<String> linksTo(Connection c, String lib, long docNum) throws Exception {
    List<String> found = new ArrayList<String>();
    List<String> schemas = new ArrayList<String>();
    try (Statement st = c.createStatement()) {
      ResultSet rs = st.executeQuery("SELECT TABLE_SCHEMA FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'Z00'");
      while (rs.next())
        schemas.add(rs.getString(1));
    }
    for (String schema : schemas)
      for (String doc : linkedIn(c, schema, null, lib, docNum))
        found.add(schema + ":" + doc);
    return found;
  }

  /** the records of schema whose LKR (of type, or any when null) points at lib's docNum */
  static List<String> linkedIn(Connection c, String schema, String type, String lib, long docNum) throws Exception {
    List<String> found = new ArrayList<String>();
    try (Statement st = c.createStatement()) {
      ResultSet rs = st.executeQuery("SELECT z00_doc_number, z00_data FROM \"" + schema + "\".z00 ORDER BY z00_doc_number");
      while (rs.next()) {
        AlephDoc doc = new AlephDoc();
        doc.readZ00Record(rs.getString(1), rs.getBinaryStream(2));
        String[] l = link(doc);
        if (l != null && (type == null || type.equals(l[0])) && l[1] != null && schema(lib).equals(schema(l[1]))
            && l[2] != null && AlephDoc.getLongDocNum(l[2]) == docNum)
          found.add(doc.strDocNum);
      }
    }
    return found;
  }

  // searching

  /**
   * Finds the docs of base that match query (CODE=words) into a new result set. A base is a
   * library, or XXX_CAMPUS: the records of the library (this session's, when its name starts
   * with XXX) that a HOL record owned by the campus (OWN $$a CAMPUSHOL) links to.
   */
  static long[] find(String query, long max, String base, String library) throws Exception {
    String campus = null;
    if (base != null && base.indexOf('_') > 0) {
      campus = base.substring(base.indexOf('_') + 1);
      base = base.substring(0, base.indexOf('_'));
      if (library != null && schema(library).startsWith(schema(base)))
        base = library;
    }
    List<String> hits = search(query, base, campus);
    long set = lastSet.incrementAndGet();
    sets.put(set, hits.subList(0, (int) Math.min(max, hits.size())).toArray(new String[0]));
    return new long[] {hits.size(), set};
  }

  /** the doc numbers of lib that match query (CODE=words), owned by campus when it is not null */
  static List<String> search(String query, String lib, String campus) throws Exception {
    int eq = query.indexOf('=');
    if (eq < 1)
      throw new AlephApplicationException("Invalid query: " + query);
    String code = query.substring(0, eq).trim().toUpperCase();
    String[] words = query.substring(eq + 1).trim().toLowerCase().split("\\s+");
    List<String> hits = new ArrayList<String>();
    try (Connection c = connect(lib); Statement st = c.createStatement()) {
      ResultSet rs = st.executeQuery("SELECT z00_doc_number, z00_data FROM z00 ORDER BY z00_doc_number");
      while (rs.next()) {
        AlephDoc doc = new AlephDoc();
        doc.readZ00Record(rs.getString(1), rs.getBinaryStream(2));
        if (matches(doc, code, words) && (campus == null || ownedBy(c, schema(lib), doc.strDocNum, campus)))
          hits.add(doc.strDocNum);
      }
    } catch (SQLException e) {
      throw new AlephConnectionException(e.getMessage());
    }
    return hits;
  }

  /** whether a HOL record owned by the campus links to lib's docNum */
  static boolean ownedBy(Connection c, String lib, String docNum, String campus) throws Exception {
    for (String link : linksTo(c, lib, AlephDoc.getLongDocNum(docNum))) {
      Connection other = connect(link.substring(0, link.indexOf(':')));
      try {
        AlephDoc hol = loadDoc(other, link.substring(link.indexOf(':') + 1));
        if (hol.fldExists("OWN", ' ', ' ', "$$a" + campus + "HOL"))
          return true;
      } finally {
        other.close();
      }
    }
    return false;
  }

  /** SYS: the doc number; WRD: words of any field; else words of the fields with that tag */
  static boolean matches(AlephDoc doc, String code, String[] words) {
    if (code.equals("SYS"))
      return words[0].matches("[0-9]+") && Long.parseLong(words[0]) == AlephDoc.getLongDocNum(doc.strDocNum);
    StringBuilder text = new StringBuilder(" ");
    for (int i = 0; i < doc.size(); i++) {
      String fld = (String) doc.elementAt(i);
      if (code.equals("WRD") || fld.startsWith(code))
        text.append(fld.substring(6).replaceAll("\\$\\$.", " ").toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ")).append(' ');
    }
    for (String word : words) {
      boolean bTrunc = word.endsWith("?");
      String w = word.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
      if (w.length() > 0 && text.indexOf(" " + w + (bTrunc ? "" : " ")) < 0)
        return false;
    }
    return true;
  }

  static BriefList[] briefList(long set) throws AlephApplicationException {
    String[] docs = sets.get(set);
    if (docs == null)
      throw new AlephApplicationException("Result set does not exist: " + set);
    BriefList[] list = new BriefList[docs.length];
    for (int i = 0; i < docs.length; i++)
      list[i] = new BriefList(docs[i]);
    return list;
  }

  // code tables and patrons

  static Expand[] expand(Connection c, String name, String param) throws SQLException {
    List<Expand> list = new ArrayList<Expand>();
    try (PreparedStatement ps = c.prepareStatement(
        "SELECT code, text FROM expand WHERE name = ? AND COALESCE(param, '') = ? ORDER BY code")) {
      ps.setString(1, name);
      ps.setString(2, param == null ? "" : param);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        list.add(new Expand(rs.getString(1), rs.getString(2)));
    }
    return list.toArray(new Expand[0]);
  }

  static boolean inTable(Connection c, String name, String param, String code) throws SQLException {
    try (PreparedStatement ps = c.prepareStatement(
        "SELECT 1 FROM expand WHERE name = ? AND (? IS NULL OR param = ?) AND code = ?")) {
      ps.setString(1, name);
      ps.setString(2, param);
      ps.setString(3, param);
      ps.setString(4, code);
      return ps.executeQuery().next();
    }
  }

  static String userByBarcode(Connection c, String barcode) throws Exception {
    try (PreparedStatement ps = c.prepareStatement("SELECT id FROM patron WHERE barcode = ?")) {
      ps.setString(1, barcode);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw new AlephApplicationException("Borrower does not exist: " + barcode);
      return rs.getString(1);
    }
  }

  static User userInfo(Connection c, String id) throws Exception {
    User u = new User();
    try (PreparedStatement ps = c.prepareStatement(
        "SELECT barcode, name, title, delinq_1, delinq_2, delinq_3 FROM patron WHERE id = ?")) {
      ps.setString(1, id);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw new AlephApplicationException("Borrower does not exist: " + id);
      u.id_1 = rs.getString(1);
      u.name = rs.getString(2);
      u.title = rs.getString(3);
      u.delinq_1 = rs.getLong(4);
      u.delinq_2 = rs.getLong(5);
      u.delinq_3 = rs.getLong(6);
    }
    u.bor = new Table();
    u.bor.addRow(new String[] {"No.", "Sub-Library", "Status", "Type", "Expiry Date"});
    try (PreparedStatement ps = c.prepareStatement(
        "SELECT sub_library, status, type, expiry_date FROM patron_bor WHERE id = ? ORDER BY sub_library")) {
      ps.setString(1, id);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        String expiry = rs.getDate(4) == null ? "" : new SimpleDateFormat("MM/dd/yy").format(rs.getDate(4));
        u.bor.addRow(new String[] {"" + (u.bor.nRows + 1), rs.getString(1), rs.getString(2), rs.getString(3), expiry});
        if (u.bor.nRows == 1) {
          u.bor_status = rs.getString(2);
          u.bor_type = rs.getString(3);
          u.expiry_date = rs.getDate(4) == null ? 0 : Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(rs.getDate(4)));
        }
      }
    }
    return u;
  }

  // holdings and ADM records

  /** Creates a HOL or ADM record of this library linked to the bib bibLib:bibDoc. */
  static String createLinked(Connection c, String type, String bibLib, long bibDoc) throws Exception {
    AlephDoc doc = new AlephDoc();
    doc.add("LDR", ' ', ' ', "00000n" + (type.equals("HOL") ? "x" : "m") + "^^^2200000^^^4500");
    doc.add("LKR", ' ', ' ', "$$a" + type + "$$l" + schema(bibLib) + "$$b" + AlephDoc.getStringDocNum(bibDoc));
    doc.strDocNum = "000000000";
    return saveDoc(c, doc.strDocNum, doc).strDocNum;
  }

  /** this library's HOL or ADM records of the bib; a bib with no ADM record gets one */
  static long[] getHolAdm(Connection c, String lib, String type, String bibLib, long bibDoc) throws Exception {
    List<Long> found = new ArrayList<Long>();
    for (String doc : linkedIn(c, lib, type, bibLib, bibDoc))
      found.add(AlephDoc.getLongDocNum(doc));
    if (found.isEmpty() && type.equals("ADM"))
      found.add(AlephDoc.getLongDocNum(createLinked(c, "ADM", bibLib, bibDoc)));
    long[] a = new long[found.size()];
    for (int i = 0; i < a.length; i++)
      a[i] = found.get(i);
    return a;
  }

  // items, vendors, orders, invoices: objects stored by their public fields

  static String key(long docNum, long sequence) {
    return AlephDoc.getStringDocNum(docNum) + "/" + sequence;
  }

  static <T> T load(Connection c, String kind, String key, T o) throws Exception {
    try (PreparedStatement ps = c.prepareStatement("SELECT data FROM obj WHERE kind = ? AND okey = ?")) {
      ps.setString(1, kind);
      ps.setString(2, key);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        return null;
      Properties p = new Properties();
      p.load(new StringReader(rs.getString(1)));
      for (Field f : fields(o)) {
        String v = p.getProperty(f.getName());
        if (v == null)
          continue;
        Class<?> t = f.getType();
        f.set(o, t == String.class ? v : t == long.class ? (Object) Long.valueOf(v)
            : t == int.class ? (Object) Integer.valueOf(v) : Double.valueOf(v));
      }
      return o;
    }
  }

  static <T> T store(Connection c, String kind, String key, T o) throws Exception {
    Properties p = new Properties();
    for (Field f : fields(o))
      if (f.get(o) != null)
        p.setProperty(f.getName(), String.valueOf(f.get(o)));
    StringWriter w = new StringWriter();
    p.store(w, null);
    try (PreparedStatement ps = c.prepareStatement("MERGE INTO obj KEY(kind, okey) VALUES(?, ?, ?)")) {
      ps.setString(1, kind);
      ps.setString(2, key);
      ps.setString(3, w.toString());
      ps.executeUpdate();
    }
    return o;
  }

  /** the public String and number fields of o */
  static List<Field> fields(Object o) {
    List<Field> list = new ArrayList<Field>();
    for (Field f : o.getClass().getFields()) {
      Class<?> t = f.getType();
      if (!Modifier.isStatic(f.getModifiers())
          && (t == String.class || t == long.class || t == int.class || t == double.class))
        list.add(f);
    }
    return list;
  }

  /** the objects of a kind whose key starts with prefix, in key order */
  static <T> List<T> loadAll(Connection c, String kind, String prefix, Class<T> type) throws Exception {
    List<String> keys = new ArrayList<String>();
    try (PreparedStatement ps = c.prepareStatement("SELECT okey FROM obj WHERE kind = ? AND okey LIKE ? ORDER BY okey")) {
      ps.setString(1, kind);
      ps.setString(2, prefix + "%");
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        keys.add(rs.getString(1));
    }
    List<T> list = new ArrayList<T>();
    for (String k : keys)
      list.add(load(c, kind, k, type.getDeclaredConstructor().newInstance()));
    return list;
  }

  /**
   * NEW gives the item the next sequence of its ADM record (10, 20, ...); NEW and REPLACE
   * check its sub-library, collection, material and (when it has one) status against the code
   * tables.
   */
  static Item item(Connection c, String type, Item item) throws Exception {
    if (type.equals("GET")) {
      Item found = load(c, "ITEM", key(item.doc_number, item.item_sequence), new Item());
      if (found == null)
        throw new AlephApplicationException("Item does not exist: " + key(item.doc_number, item.item_sequence));
      return found;
    }
    if (!inTable(c, "SUB-LIBRARY", null, item.sub_library))
      throw new AlephApplicationException("Sub-library does not exist: " + item.sub_library);
    if (!inTable(c, "ITEM-COLLECTION", item.sub_library, item.collection))
      throw new AlephApplicationException("Invalid Collection: " + item.collection);
    if (!inTable(c, "ITEM-MATERIAL", null, item.material))
      throw new AlephApplicationException("Material Type does not exist: " + item.material);
    if (!item.item_status.equals("") && !inTable(c, "ITEM-STATUS", item.sub_library, item.item_status))
      throw new AlephApplicationException("Invalid Item Status: " + item.item_status);
    if (type.equals("NEW")) {
      item.item_sequence = 10;
      for (Item i : loadAll(c, "ITEM", AlephDoc.getStringDocNum(item.doc_number) + "/", Item.class))
        item.item_sequence = Math.max(item.item_sequence, i.item_sequence + 10);
    } else if (load(c, "ITEM", key(item.doc_number, item.item_sequence), new Item()) == null) {
      throw new AlephApplicationException("Item does not exist: " + key(item.doc_number, item.item_sequence));
    }
    return store(c, "ITEM", key(item.doc_number, item.item_sequence), item);
  }

  /** the items of an ADM record with this barcode or order number; "Seq." is the sequence / 10 */
  static Table itemsList(Connection c, long docNum, String barcodeOrOrder) throws Exception {
    Table t = new Table();
    t.addRow(new String[] {"Seq.", "Barcode", "Sub-Library", "Collection", "Status", "Order Number"});
    for (Item i : loadAll(c, "ITEM", AlephDoc.getStringDocNum(docNum) + "/", Item.class))
      if (barcodeOrOrder.equals(i.barcode) || barcodeOrOrder.equals(i.order_number))
        t.addRow(new String[] {"" + i.item_sequence / 10.0, i.barcode, i.sub_library, i.collection,
            i.item_status, i.order_number});
    return t;
  }

  static Object linkItemToHol(Connection c, long docNum, long sequence, long holDocNum) throws Exception {
    Item item = load(c, "ITEM", key(docNum, sequence), new Item());
    if (item == null)
      throw new AlephApplicationException("Item does not exist: " + key(docNum, sequence));
    item.hol_doc_number = holDocNum;
    store(c, "ITEM", key(docNum, sequence), item);
    return null;
  }

  /** GET-V: the vendor of the OBJ table */
  static Vendor vendor(Connection c, Vendor v) throws Exception {
    Vendor found = load(c, "VENDOR", v.vendor_code, new Vendor());
    if (found == null)
      throw new AlephApplicationException("Vendor does not exist: " + v.vendor_code);
    return found;
  }

  /** NEW opens the next order of an ADM record (with the item it orders); returns its sequence. */
  static long createOrder(Connection c, long adm) throws Exception {
    Order o = new Order();
    o.doc_number = adm;
    o.sequence = loadAll(c, "ORDER", AlephDoc.getStringDocNum(adm) + "/", Order.class).size() + 1;
    o.order_number = AlephDoc.getStringDocNum(adm) + "-" + o.sequence;
    store(c, "ORDER", key(adm, o.sequence), o);
    Item item = new Item();
    item.doc_number = adm;
    item.order_number = o.order_number;
    item.item_process_status = "OR";
    item.item_sequence = 10;
    for (Item i : loadAll(c, "ITEM", AlephDoc.getStringDocNum(adm) + "/", Item.class))
      item.item_sequence = Math.max(item.item_sequence, i.item_sequence + 10);
    store(c, "ITEM", key(adm, item.item_sequence), item);
    return o.sequence;
  }

  /** REPLACE of an order that creates items gives its items the order's location and material. */
  static Order order(Connection c, String type, Order o) throws Exception {
    Order found = load(c, "ORDER", key(o.doc_number, o.sequence), new Order());
    if (found == null)
      throw new AlephApplicationException("Order does not exist: " + key(o.doc_number, o.sequence));
    if (type.equals("GET"))
      return found;
    if ("Y".equals(o.item_creation))
      for (Item i : loadAll(c, "ITEM", AlephDoc.getStringDocNum(o.doc_number) + "/", Item.class))
        if (i.order_number.equals(o.order_number)) {
          i.sub_library = o.sub_library;
          i.collection = o.item_collection;
          i.material = o.material_type;
          store(c, "ITEM", key(i.doc_number, i.item_sequence), i);
        }
    return store(c, "ORDER", key(o.doc_number, o.sequence), o);
  }

  static Arrival arrival(Connection c, Arrival a) throws Exception {
    if (load(c, "ORDER", key(a.doc_number, a.sequence), new Order()) == null)
      throw new AlephApplicationException("Order does not exist: " + key(a.doc_number, a.sequence));
    int n = loadAll(c, "ARRIVAL", key(a.doc_number, a.sequence) + "/", Arrival.class).size() + 1;
    return store(c, "ARRIVAL", key(a.doc_number, a.sequence) + "/" + n, a);
  }

  /** GET of an unknown general invoice fails with error code 11 */
  static GenInvoice genInvoice(Connection c, String type, GenInvoice g) throws Exception {
    String k = g.vendor_code + "/" + g.invoice_number;
    GenInvoice found = load(c, "GENINVOICE", k, new GenInvoice());
    if (type.equals("GET")) {
      if (found == null)
        throw new AlephApplicationException("General invoice does not exist: " + k, 11);
      return found;
    }
    if (type.equals("NEW") && found != null)
      throw new AlephApplicationException("General invoice already exists: " + k);
    if (type.equals("REPLACE") && found == null)
      throw new AlephApplicationException("General invoice does not exist: " + k, 11);
    return store(c, "GENINVOICE", k, g);
  }

  /** NEW adds the next line of its general invoice */
  static Invoice invoice(Connection c, Invoice i) throws Exception {
    String k = i.vendor_code + "/" + i.invoice_number;
    if (load(c, "GENINVOICE", k, new GenInvoice()) == null)
      throw new AlephApplicationException("General invoice does not exist: " + k, 11);
    i.line_number = loadAll(c, "INVOICE", k + "/", Invoice.class).size() + 1;
    return store(c, "INVOICE", k + "/" + i.line_number, i);
  }

  static Object budgetTransaction(Connection c, String type, String vendor, String invoice, long line) throws Exception {
    if (load(c, "INVOICE", vendor + "/" + invoice + "/" + line, new Invoice()) == null)
      throw new IllegalStateException("Invoice line does not exist: " + vendor + "/" + invoice + "/" + line);
    if (type.equals("PUT")) {
      Invoice t = new Invoice();
      t.vendor_code = vendor;
      t.invoice_number = invoice;
      t.line_number = line;
      store(c, "BUDGET", vendor + "/" + invoice + "/" + line, t);
    }
    return null;
  }
}
