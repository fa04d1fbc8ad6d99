/*
 * Runs the Aleph programs (DocLoad, Search, DocDelete and several small mains) each in a JVM of
 * its own through Programs.run, and also calls JAlephApi directly in the test's JVM. Both sides
 * use one H2 store in a fresh temporary folder per test. Most tests first append records with
 * DocLoad, then check what the programs print on stdout and stderr and what JAlephApi reads back
 * afterwards.
 */
package edu.umd.lims.aleph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DocLoad, DocDelete and Search through the native library and the Aleph stand-in. */
class AlephApiTest {

  /**
   * Records in the sequential format, one field per line with the nine-digit doc number first;
   * records 1 and 3 hold the word graebner in their 245 and record 2 does not, which the search
   * tests rely on.
   */
  static final String RECORDS =
      "000000001 LDR   L 00000nam^^2200000^a^4500\n"
      + "000000001 24510 L $$aNorman Graebner and the cold war\n"
      + "000000002 24500 L $$aA history of Maryland\n"
      + "000000003 24500 L $$aGraebner papers\n";

  /**
   * JUnit gives each test a new empty folder, so records loaded by one test never reach another.
   */
  @TempDir
  Path dir;
  String url;

  @BeforeEach
  void store() {
    // The same path that Programs gives child processes as LIMS_DB_URL, so in-process JAlephApi
    // calls and the programs read and write one database.
    url = "jdbc:h2:" + dir.resolve("aleph");
    // A system property stays set for the rest of this JVM, so the next @BeforeEach must overwrite
    // it before any in-process call.
    System.setProperty("lims.db.url", url);
  }

  /**
   * Returns {stdout, stderr, exit code} without checking the exit code, so failure cases can be
   * asserted on.
   */
  String[] run(String main, String stdin, String... props) throws Exception {
    return Programs.run(dir, main, stdin, new String[0], props);
  }

  /**
   * Loads the records given on stdin into library mai01 on localhost; stdout holds one line per
   * record, the doc number followed by the library in upper case.
   */
  String[] load(String action, String records) throws Exception {
    return run("edu.umd.lims.aleph.DocLoad", records, "docload.library=mai01",
        "docload.server=localhost", "docload.action=" + action);
  }

  /**
   * Appending three records gives 1 to 3; appending one more gets 4 although its input line says
   * 000000001, so append ignores the input number, while update keeps 000000002.
   */
  @Test
  void docLoadAppendsWithNewNumbersAndUpdatesInPlace() throws Exception {
    assertEquals("000000001MAI01\n000000002MAI01\n000000003MAI01\n", load("append", RECORDS)[0]);
    assertEquals("000000004MAI01\n", load("append", "000000001 24500 L $$aFourth\n")[0]);
    assertEquals("000000002MAI01\n", load("update", "000000002 24500 L $$aA history, revised\n")[0]);
    // Only the new 245 is left after the update, so update replaces the whole record instead of
    // adding fields to it.
    AlephDoc doc = new JAlephApi("localhost", "MAI01", null, null).doGetDoc("000000002");
    assertEquals("24500L$$aA history, revised", doc.elementAt(0));
    assertEquals(1, doc.size());
  }

  @Test
  void searchPrintsTheMatchingNumbers() throws Exception {
    load("append", RECORDS);
    // Search prints bare doc numbers without the library suffix; the hit count goes to stderr
    // instead.
    String[] r = run("edu.umd.lims.aleph.Search", "", "search.ccl=WRD=graebner", "aleph.library=MAI01");
    assertEquals("000000001\n000000003\n", r[0]);
    assertTrue(r[1].contains("hits=2"), r[1]);
  }

  @Test
  void docDeleteDeletesListedNumbersAndSaysWhichWereNot() throws Exception {
    load("append", RECORDS);
    // The MAI60 record created for MAI01 record 1 is what the assertions below expect to stop
    // DocDelete from deleting record 1.
    JAlephApi hol = new JAlephApi("localhost", "MAI60", null, null);
    hol.doCreateHol("MAI01", "000000001");
    // Numbers come one per line on stdin; only records actually deleted appear on stdout, and each
    // of the others is reported on stderr with its reason.
    String[] r = run("edu.umd.lims.aleph.DocDelete", "000000003\n000000001\n000000009\n",
        "docdelete.library=mai01", "docdelete.server=localhost");
    assertEquals("000000003MAI01\n", r[0]);
    assertTrue(r[1].contains("Doc not deleted 000000001"), r[1]);
    assertTrue(r[1].contains("Error reading doc 000000009: Record does not exist"), r[1]);
    JAlephApi api = new JAlephApi("localhost", "MAI01", null, null);
    // The first element of doFind's result is the hit count: 0 for the deleted record, 1 for the
    // one kept.
    assertEquals(0, api.doFind("SYS=000000003")[0]);
    assertEquals(1, api.doFind("SYS=000000001")[0]);
  }

  @Test
  void deleteAddsOneDelFieldAndExpandTablesAreCachedAndChecked() throws Exception {
    load("append", RECORDS);
    JAlephApi api = new JAlephApi("localhost", "MAI01", null, null);
    AlephDoc doc = api.doGetDoc("000000002");
    // The record read back has one field; with the DEL field added by hand the size stays 2 after
    // doDeleteDoc returns null, so the delete adds no second DEL field.
    doc.add("DEL", ' ', ' ', "$$aY");
    assertNull(api.doDeleteDoc(doc));
    assertEquals(2, doc.size());

    JAlephApi adm = new JAlephApi("localhost", "MAI50", null, null);
    aleph.server.AlephApiServer.main(new String[] {"MAI50"});
    try (Connection c = new oracle.jdbc.driver.OracleDriver().connect("jdbc:oracle:oci8:@",
        new java.util.Properties())) {
      // One sub-library row and one collection row for MCK; the three validSC calls below accept
      // only MCK with STACK.
      c.createStatement().execute("INSERT INTO MAI50.EXPAND VALUES ('SUB-LIBRARY', 'MAI50', 'MCK', 'McKeldin'),"
          + " ('ITEM-COLLECTION', 'MCK', 'STACK', 'Stacks')");
    }
    // The expand tables are cached in static fields, so these must be cleared or validSC would use
    // tables cached by an earlier test in this JVM.
    JAlephApi.hExpandSublib = null;
    JAlephApi.hExpandCollection = null;
    assertTrue(JAlephApi.validSC(adm, "MCK", "STACK"));
    assertFalse(JAlephApi.validSC(adm, "MCK", "REF"));
    assertFalse(JAlephApi.validSC(adm, "ART", "STACK"));
    try (Connection c = new oracle.jdbc.driver.OracleDriver().connect("jdbc:oracle:oci8:@",
        new java.util.Properties())) {
      c.createStatement().execute("INSERT INTO MAI50.EXPAND VALUES ('ITEM-COLLECTION', 'MCK', 'REF', 'Reference')");
    }
    // REF was inserted after the first lookups filled the cache, so validSC still rejects it.
    assertFalse(JAlephApi.validSC(adm, "MCK", "REF"), "cached");
  }

  /** the small programs that try one call each, on what the test puts in the store */
  @Test
  void tryOutProgramsPrintWhatTheyFind() throws Exception {
    load("append", RECORDS);
    // Update into a second library, mad01; edu.umd.lims.aleph.Test is then expected to print this
    // 245 body.
    run("edu.umd.lims.aleph.DocLoad", "000000001 24500 L $$aBook one\n000000001 WFM   L $$abk\n",
        "docload.library=mad01", "docload.server=localhost", "docload.action=update");
    aleph.server.AlephApiServer.main(new String[] {"MAI50", "MA250"});
    try (Connection c = new oracle.jdbc.driver.OracleDriver().connect("jdbc:oracle:oci8:@", new java.util.Properties())) {
      c.createStatement().execute("INSERT INTO MAI50.PATRON VALUES ('ID1', '21234567890123', 'Smith, Ann', NULL, 0, 0, 0)");
      c.createStatement().execute("INSERT INTO MA250.EXPAND VALUES ('SUB-LIBRARY', 'MA250', 'MCK', 'McKeldin'),"
          + " ('ITEM-COLLECTION', 'MCK', 'STACK', 'Stacks'), ('ITEM-MATERIAL', '', 'BOOK', 'Book')");
    }
    // Its sub-library, collection and material all appear in the MA250 rows inserted above;
    // creating the item gives JAlephApi's main and JAlephBatch's main something to print.
    Item item = new Item();
    item.doc_number = 44080;
    item.barcode = "CP0300901004";
    item.sub_library = "MCK";
    item.collection = "STACK";
    item.material = "BOOK";
    new JAlephApi("localhost", "MA250", null, null).doItem("NEW", item);

    String x = run("edu.umd.lims.aleph.x", "")[0];
    assertTrue(x.contains("lHits = 1\n") && x.endsWith("BRIEFLIST\n000000001\n"), x);
    assertTrue(run("edu.umd.lims.aleph.Test", "")[0].contains("$$aBook one"));
    // A main in the default package, distinct from edu.umd.lims.aleph.Test; it is expected to
    // print the MAI50 patron row.
    String user = run("Test", "")[0];
    assertTrue(user.startsWith("ID: ID1\n") && user.contains("Smith, Ann"), user);
    String items = run("edu.umd.lims.aleph.JAlephApi", "")[0];
    assertTrue(items.contains("CP0300901004") && items.contains("STACK"), items);
    assertTrue(run("edu.umd.lims.aleph.JAlephBatch", "")[0].contains("size=1\n"));

    assertTrue(run("edu.umd.lims.aleph.Table", "")[0].contains("col (II)=[1, 2, 3, 4]\ncol (IV)=null"));
    assertTrue(run("edu.umd.lims.aleph.AlephDoc", "")[0].contains("TS1    L $$xxxx$$y$$zzzz"));
    // AlephDoc2 reads test.seq from its working folder, which Programs sets to dir, and prints the
    // title on stderr.
    java.nio.file.Files.writeString(dir.resolve("test.seq"), "000000001 24510 L $$aA title$$bsub\n");
    assertTrue(run("edu.umd.lims.aleph.AlephDoc2", "")[1].startsWith("Title: A title sub\n"), "on stderr");
  }

  @Test
  void tableColumnsLeaveOutTheHeader() {
    Table t = new Table();
    t.addRow(new String[] {"Seq.", "Barcode"});
    t.addRow(new String[] {"1.0", "B1"});
    t.addRow(new String[] {"2.0", "B2"});
    // The first of the three rows is taken as the header, so nRows is 2 and neither getColumn form
    // returns it; an unknown name or an index past the last column gives null.
    assertEquals(2, t.nRows);
    assertArrayEquals(new String[] {"B1", "B2"}, t.getColumn("Barcode"));
    assertArrayEquals(new String[] {"1.0", "2.0"}, t.getColumn(0));
    assertNull(t.getColumn("Status"));
    assertNull(t.getColumn(2));
  }
}
