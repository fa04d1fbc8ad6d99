/*
 * Runs the Loader against a locally started Aleph API server, using the config files under conf/,
 * and checks the results both in the XML report and on the server. The server keeps its tables in
 * an H2 database inside the test's directory. Each test seeds the server through DocLoad and then
 * loads records with load(). It then splits the report into one piece per <record> and reads
 * documents, HOL, ADM and item records back through JAlephApi. store() runs before every test, so
 * each test starts from a new database holding the same EXPAND codes.
 */
package edu.umd.lims.aleph.loadbib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.aleph.Item;
import edu.umd.lims.aleph.JAlephApi;
import edu.umd.lims.aleph.Programs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The loader into and from the Aleph stand-in, with the shipped configs. */
class LoaderServerTest {

  /**
   * JUnit makes a new empty directory for each test; relative names given to the programs, such as
   * in.seq and out.seq, are written and read here.
   */
  @TempDir
  Path dir;

  String run(String main, String stdin, String... props) throws Exception {
    return Programs.output(dir, main, stdin, props);
  }

  /**
   * Writes records as in.seq and returns the text of the first file whose name starts with report,
   * or null when the Loader wrote none; the config path is made absolute so it does not depend on
   * the directory names are resolved against.
   */
  String load(String config, String records) throws Exception {
    Files.writeString(dir.resolve("in.seq"), records);
    // Without this delete, the second load in fromTheServerRecordsAreTakenOnce could return the
    // first load's report instead of its own.
    for (File f : dir.toFile().listFiles())
      if (f.getName().startsWith("report"))
        f.delete();
    run("edu.umd.lims.aleph.loadbib.Loader", "", "loadbib.config=" + new File("conf/" + config).getAbsolutePath(),
        "loadbib.infile=in.seq");
    for (File f : dir.toFile().listFiles())
      if (f.getName().startsWith("report"))
        return Files.readString(f.toPath());
    return null;
  }

  /**
   * Sends records in Aleph sequential form on stdin to DocLoad, which updates them into the named
   * library on the server.
   */
  void docLoad(String library, String records) throws Exception {
    run("edu.umd.lims.aleph.DocLoad", records, "docload.library=" + library, "docload.server=localhost",
        "docload.action=update");
  }

  @BeforeEach
  void store() throws Exception {
    // hol.xml and its DTD are copied beside the loads before anything runs.
    for (String f : new String[] {"hol.xml", "loadbib-hol.dtd"})
      Files.copy(new File("conf/" + f).toPath(), dir.resolve(f));
    // Set before the server's main runs, so the database URL is in place when it starts.
    System.setProperty("lims.db.url", "jdbc:h2:" + dir.resolve("aleph"));
    aleph.server.AlephApiServer.main(new String[] {"MAI01", "MAI50", "MAI60"});
    try (Connection c = new oracle.jdbc.driver.OracleDriver().connect("jdbc:oracle:oci8:@", new Properties())) {
      // These EXPAND rows define sub-library MCK, collection STACK, item status 01 and material
      // BOOK, the codes that the 852 and 876 fields of the loads use.
      c.createStatement().execute("INSERT INTO MAI50.EXPAND VALUES ('SUB-LIBRARY', 'MAI50', 'MCK', 'McKeldin'),"
          + " ('ITEM-COLLECTION', 'MCK', 'STACK', 'Stacks'), ('ITEM-STATUS', 'MCK', '01', 'Loan'),"
          + " ('ITEM-MATERIAL', '', 'BOOK', 'Book')");
    }
  }

  @Test
  void intoTheServerRecordsAreAddedOverlaidKeptOrRejected() throws Exception {
    // Seeds four MAI01 records: 1 with ocm222 and a K at leader position 17, 2 with ocm333 and a
    // blank there, and 3 and 4, both with ocm444 and no leader.
    docLoad("mai01",
        "000000001 LDR   L 00000nam^^2200000K^^4500\n000000001 035   L $$aocm222\n000000001 24500 L $$aOld low\n"
        + "000000002 LDR   L 00000nam^^2200000^a^4500\n000000002 035   L $$aocm333\n000000002 24500 L $$aOld full\n"
        + "000000003 035   L $$aocm444\n000000004 035   L $$aocm444\n");
    // 101 (ocm111) matches nothing and is added as MAI01 record 5; 102 (ocm222) overlays record 1;
    // 103 (ocm333, with K) is refused against record 2; 104 (ocm444) finds two matches; 105 has an
    // 090 but no 852; 106 repeats ocm111 and so matches the record 101 just added.
    String report = load("toserver.xml",
        "000000101 LDR   L 00000nam^^2200000^a^4500\n000000101 001   L ocm111\n000000101 049   L $$aUMCC\n"
        + "000000101 24500 L $$aNew\n000000101 85200 L $$bMCK$$cSTACK$$hQA76\n"
        + "000000101 876   L $$pBC1$$j01$$9BOOK\n"
        + "000000102 LDR   L 00000nam^^2200000^a^4500\n000000102 001   L ocm222\n000000102 24500 L $$aBetter\n"
        + "000000103 LDR   L 00000nam^^2200000K^^4500\n000000103 001   L ocm333\n000000103 24500 L $$aWorse\n"
        + "000000104 001   L ocm444\n000000104 24500 L $$aTwins\n"
        + "000000105 LDR   L 00000nam^^2200000^a^4500\n000000105 001   L ocm555\n000000105 049   L $$aUMCC\n"
        + "000000105 090   L $$aPS3500$$b.X1\n000000105 24500 L $$aDefaults\n"
        + "000000106 LDR   L 00000nam^^2200000^a^4500\n000000106 001   L ocm111\n000000106 24500 L $$aNew again\n"
        + "000000106 85200 L $$bMCK$$cSTACK$$hQA77\n000000106 876   L $$pBC2$$j01$$9BOOK\n");
    // Splitting on <record> leaves the report's head at index 0, so six records give seven pieces
    // and records[n] belongs to the nth input record.
    String[] records = report.split("<record>");
    assertEquals(7, records.length, report);
    // 101's 852 becomes the first HOL record in MAI60 with its $b, $c and $h copied, and its 876
    // gives item BC1.
    assertTrue(records[1].contains("<holcreated>MAI60:000000001 $$bMCK$$cSTACK$$hQA76</holcreated>"), records[1]);
    assertTrue(records[1].contains("<itemcreated>") && records[1].contains("barcode=BC1") && records[1].contains("<new/>"), records[1]);
    assertTrue(records[2].contains("<overlay/>") && records[2].contains("<docnum-out>MAI01:000000001</docnum-out>"), records[2]);
    assertTrue(records[3].contains("<rejected>Overlay rejected"), records[3]);
    assertTrue(records[4].contains("<rejected>Too many matching records in MAI01: [000000003, 000000004]"), records[4]);
    // With no 852, default holdings are made from the 090: its $a PS3500 goes to $h and its $b .X1
    // to $i.
    assertTrue(records[5].contains("<defholcreated>MAI60:000000002 $$bMCK$$cSTACK$$hPS3500$$i.X1</defholcreated>"), records[5]);
    assertTrue(records[5].contains("<defitemcreated>"), records[5]);

    JAlephApi bib = new JAlephApi("localhost", "MAI01", null, null);
    AlephDoc better = bib.doGetDoc("000000001");
    // The overlay replaced the title but kept the existing 035 ocm222.
    assertTrue(better.fldExists("24500L$$aBetter") && better.fldExists("035  L$$aocm222"), better.toString());
    AlephDoc worse = bib.doGetDoc("000000002");
    assertTrue(worse.fldExists("24500L$$aOld full"), "kept: " + worse);
    // Four seeded records plus one means record 5 is 101's; its 001 ocm111 is stored as 035
    // $$aocm111, and the load adds OWN SHARED and a 950 starting $$aLOADED$$c.
    AlephDoc added = bib.doGetDoc("000000005");
    assertTrue(added.fldExists("OWN  L$$aSHARED"), added.toString());
    assertTrue(added.fldExists("035  L$$aocm111") && added.toString().contains("\n950    L $$aLOADED$$c"), added.toString());
    // Two HOL records point at MAI01 record 5, one from 101's 852 and one from 106's.
    long[] hols = new JAlephApi("localhost", "MAI60", null, null).doGetHolAdm("HOL", "MAI01", 5);
    assertEquals(2, hols.length, "one for each 852");
    JAlephApi adm = new JAlephApi("localhost", "MAI50", null, null);
    long[] adms = adm.doGetHolAdm("ADM", "MAI01", 5);
    Item item = new Item();
    // The item at sequence 10 of the first ADM record of record 5 must carry barcode BC1 and link
    // to the first HOL record.
    item.doc_number = adms[0];
    item.item_sequence = 10;
    item = adm.doItem("GET", item);
    assertEquals("BC1", item.barcode);
    assertEquals(hols[0], item.hol_doc_number);
    // the cataloger level is recorded in a CAT field per update; the ADM, verified, is written once
    assertTrue(records[6].contains("barcode=BC2"), records[6]);
    assertTrue(!added.toString().contains("LVL") && added.toString().contains("CAT    L $$a$$b20"), added.toString());
    AlephDoc admDoc = adm.doGetDoc(AlephDoc.getStringDocNum(adms[0]));
    // Only fields starting with CAT or LVL pass the filter, and exactly one CAT field remains in
    // the ADM even though two loads touched record 5.
    assertEquals(List.of("CAT  L$$a$$b20"), admDoc.stream().filter(f -> ((String) f).matches("(CAT|LVL).*")).toList(), admDoc.toString());
  }

  @Test
  void fromTheServerReadyRecordsAreTakenOnce() throws Exception {
    // MAI02 gets three records whose LST fields read READY, HELD and READY.
    docLoad("mai02",
        "000000001 LST   L $$aREADY\n000000001 24500 L $$aOne\n000000002 LST   L $$aHELD\n000000002 24500 L $$aTwo\n"
        + "000000003 LST   L $$aREADY\n000000003 24500 L $$aThree\n");
    load("fromserver.xml", "");
    // Only the two READY records reach out.seq, renumbered 1 and 2 in order and without their LST
    // field.
    assertEquals("000000001 24500 L $$aOne\n000000002 24500 L $$aThree\n", Files.readString(dir.resolve("out.seq")));
    AlephDoc taken = new JAlephApi("localhost", "MAI02", null, null).doGetDoc("000000003");
    // A taken record is marked PROCESSED on the server, which is why the second load finds
    // nothing: out.seq is empty and the report has no record.
    assertTrue(taken.fldExists("LST  L$$aPROCESSED"), taken.toString());
    String report = load("fromserver.xml", "");
    assertEquals("", Files.readString(dir.resolve("out.seq")));
    assertTrue(!report.contains("<record>"), report);
  }

  @Test
  void marciveFullOverlaysTheTmpMatchAndAddsItsXpt() throws Exception {
    // The existing record has 035 tmp12, the same number the incoming record carries beside ocm77,
    // so the incoming record overlays it rather than being added.
    docLoad("mai01", "000000001 035   L $$atmp12\n000000001 24500 L $$aOld\n");
    String report = load("marcive-full.xml", "000000101 LDR   L 00000nam^^2200000^a^4500\n"
        + "000000101 035   L $$atmp12\n000000101 035   L $$aocm77\n000000101 049   L $$aUMCC\n"
        + "000000101 074   L $$a0001 (online)\n000000101 090   L $$aPS3500$$b.X1\n000000101 24500 L $$aNew\n");
    assertTrue(report.contains("<marcive-overlay-tmp") && report.contains("<defholcreated>MAI60:000000001")
        && report.contains("<defitemcreated>"), report);
    AlephDoc doc = new JAlephApi("localhost", "MAI01", null, null).doGetDoc("000000001");
    // The overlay brings the new title and adds an XPT field with $$aY$$bUMC.
    assertTrue(doc.fldExists("24500L$$aNew") && doc.fldExists("XPT  L$$aY$$bUMC"), doc.toString());
  }

  @Test
  void marciveSlsOverlaysOnlyTheSameStampAndMarksTheLeader() throws Exception {
    // Records 1 and 2 carry tmp1 and tmp2 with 950 $x stamps S1 and S0; incoming 101 has tmp1 with
    // S1, and 102 has tmp2 with S2.
    docLoad("mai01", "000000001 035   L $$atmp1\n000000001 950   L $$xS1\n000000001 24500 L $$aOne\n"
        + "000000002 035   L $$atmp2\n000000002 950   L $$xS0\n000000002 24500 L $$aTwo\n");
    String report = load("marcive-sls.xml", "000000101 LDR   L 00000nam^^2200000^a^4500\n"
        + "000000101 035   L $$atmp1\n000000101 049   L $$aUMCC\n000000101 090   L $$aPS1$$b.A1\n"
        + "000000101 24500 L $$aOne again\n000000101 950   L $$xS1\n"
        + "000000102 035   L $$atmp2\n000000102 24500 L $$aTwo again\n000000102 950   L $$xS2\n");
    String[] records = report.split("<record>");
    // The record with the matching stamp overlays and gets default holdings from its 090; the
    // other is rejected, so record 2 keeps the title Two.
    assertTrue(records[1].contains("<overlay/>") && records[1].contains("<defholcreated>"), records[1]);
    assertTrue(records[2].contains("<rejected>Overlay rejected: Existing record with same tmp number: tmp2"), records[2]);
    JAlephApi bib = new JAlephApi("localhost", "MAI01", null, null);
    // Leader position 17 of record 1, blank (^) in the incoming 2200000^a, now holds 3, giving
    // 22000003a.
    assertTrue(bib.doGetDoc("000000001").fldExists("LDR  L00000nam^^22000003a^4500"), bib.doGetDoc("000000001").toString());
    assertTrue(bib.doGetDoc("000000002").fldExists("24500L$$aTwo"));
  }

  /** an ISO 2709 record of the fields given as tag, data ($ for the subfield delimiter) */
  static String marc(String... tagData) {
    StringBuilder dir = new StringBuilder(), data = new StringBuilder();
    for (int i = 0; i < tagData.length; i += 2) {
      // '$' becomes the subfield delimiter 1F, and each field ends with the field terminator 1E.
      String f = tagData[i + 1].replace('$', '\u001f') + '\u001e';
      // Each directory entry is 12 characters: the tag, the field length in four digits and its
      // start within the data in five.
      dir.append(tagData[i]).append(String.format("%04d%05d", f.length(), data.length()));
      data.append(f);
    }
    // Worked example: marc("980", "  $fINV1") gives a 9-character field and directory
    // 980000900000, so base = 24+12+1 = 37 and the record length is 37+9+1 = 47.
    int base = 24 + dir.length() + 1;
    // The length adds the 1D record terminator, and the leader carries the base at positions
    // 12-16.
    return String.format("%05dnam  22%05d   4500", base + data.length() + 1, base) + dir + '\u001e' + data + '\u001d';
  }

  /** PromptCat orders, arrives, invoices and budgets each record; PromptCatCheck then finds its invoice */
  @Test
  void promptCatRecordsGetTheirAcquisitionsAndTheCheckFindsTheirInvoices() throws Exception {
    // Registers vendor CP-*2002 in MAI50 OBJ, the vendor that promptcat.xml names, as the replace
    // further down shows.
    try (Connection c = new oracle.jdbc.driver.OracleDriver().connect("jdbc:oracle:oci8:@", new Properties())) {
      c.createStatement().execute("INSERT INTO MAI50.OBJ VALUES ('VENDOR', 'CP-*2002', 'vendor_code=CP-*2002')");
    }
    // One MARC record whose 980 field carries the amounts and invoice number INV1 that the load
    // turns into acquisitions.
    String report = load("promptcat.xml",
        marc("035", "  $aocm42", "245", "10$aOrdered", "980", "  $a2026-12-01$b20.00$e18.00$fINV1"));
    assertTrue(report.contains("<ordercreated>") && report.contains("<holcreated>MAI60:000000001 $$bMCK$$cSTACK")
        && report.contains("<invoicecreated>vendor=CP-*2002; invoice=INV1; line=1"), report);
    try (Connection c = new oracle.jdbc.driver.OracleDriver().connect("jdbc:oracle:oci8:@", new Properties())) {
      ResultSet rs = c.createStatement().executeQuery("SELECT kind FROM MAI50.OBJ ORDER BY kind");
      List<String> kinds = new java.util.ArrayList<>();
      while (rs.next())
        kinds.add(rs.getString(1));
      // Sorted by kind, the objects are the inserted vendor plus one of each kind the load made.
      assertEquals(List.of("ARRIVAL", "BUDGET", "GENINVOICE", "INVOICE", "ITEM", "ORDER", "VENDOR"), kinds);
    }
    // Two concatenated records whose 980 $f name INV1, which the load invoiced, and INV2, which it
    // did not.
    Files.writeString(dir.resolve("check.mrc"), marc("980", "  $fINV1") + marc("980", "  $fINV2"));
    String[] r = Programs.run(dir, "edu.umd.lims.aleph.loadbib.PromptCatCheck", "",
        new String[] {new File("conf/promptcat.xml").getAbsolutePath(), "check.mrc"});
    // The third string returned by the run is "1", and the output lists INV1 with "invoice exists"
    // and INV2 without it.
    assertEquals("1", r[2], "an invoice exists");
    assertTrue(r[0].contains("  INV1\n    invoice exists\n  INV2\n") && !r[0].contains("INV2\n    invoice"), r[0]);
    // other.xml is written into the run directory rather than conf, so loadbib.dtd is copied
    // beside it for its DOCTYPE.
    Files.copy(new File("conf/loadbib.dtd").toPath(), dir.resolve("loadbib.dtd"));
    // Naming vendor OTHER means INV1 no longer belongs to the configured vendor, so the check
    // returns "0".
    Files.writeString(dir.resolve("other.xml"), Files.readString(new File("conf/promptcat.xml").toPath()).replace("CP-*2002", "OTHER"));
    assertEquals("0", Programs.run(dir, "edu.umd.lims.aleph.loadbib.PromptCatCheck", "",
        new String[] {"other.xml", "check.mrc"})[2], "no invoice of the configured vendor");
  }

  /** MatchNothing adds a record that would match, BibNot makes no HOL, the campus codes come from the parameters */
  @Test
  void modulesXmlAddsEveryRecordMakesNoHolAndTakesItsCampusCodes() throws Exception {
    // Record 1 carries ocm1, which incoming 101 would match.
    docLoad("mai01", "000000001 035   L $$aocm1\n000000001 24500 L $$aOld\n");
    String report = load("modules.xml", "000000101 001   L ocm1\n000000101 049   L $$aTSCC\n"
        + "000000101 24500 L $$aAgain\n000000101 85200 L $$bMCK$$cSTACK$$hQA1\n"
        + "000000102 001   L ocm2\n000000102 049   L $$aUMAX\n000000102 24500 L $$aElsewhere\n");
    String[] records = report.split("<record>");
    // 101 is still added, as MAI01 record 2; its institution TU comes from TSCC, and no holcreated
    // appears despite its 852.
    assertTrue(records[1].contains("<new/>") && records[1].contains("<docnum-out>MAI01:000000002")
        && records[1].contains("<institution>TU</institution>") && !records[1].contains("holcreated"), records[1]);
    assertTrue(records[2].contains("<institution>Unknown</institution>"), "UMA is not in the parameters: " + records[2]);
    // No HOL record in MAI60 points at MAI01 record 2.
    assertEquals(0, new JAlephApi("localhost", "MAI60", null, null).doGetHolAdm("HOL", "MAI01", 2).length);
  }
}
