/*
 * Runs the programs that drive Aleph batch jobs, each in a JVM of its own whose PATH, built by
 * Programs, puts the job scripts under ../stubs/bin first. Before each test DocLoad appends three
 * records to mai01; the tests then check what DocExtract, DocFind, ExtractBib and MarciveConvert
 * write, and how JAlephBatch reports a job that fails. Failures are seen as exit codes, messages
 * or BatchException fields.
 */
package edu.umd.lims.aleph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The programs that run Aleph batch jobs, through the stand-in scripts (stubs/batch). */
class BatchTest {

  /**
   * A fresh folder per test holds the H2 store and the job's scratch directory, so runs never
   * share files.
   */
  @TempDir
  Path dir;

  /**
   * Programs.output throws an AssertionError carrying stderr when the exit code is not 0, so a
   * failed setup load stops the test at once.
   */
  String run(String main, String stdin, String... props) throws Exception {
    return Programs.output(dir, main, stdin, props);
  }

  static final String RECORDS = "000000001 LDR   L 00000nam^^2200000^a^4500\n"
      + "000000001 24510 L $$aNorman Graebner and the cold war\n"
      + "000000002 24500 L $$aA history of Maryland\n"
      + "000000003 24500 L $$aGraebner papers\n";

  /**
   * Runs before every test, so each one starts with records 1 to 3 in mai01.
   */
  @BeforeEach
  void load() throws Exception {
    run("edu.umd.lims.aleph.DocLoad", RECORDS, "docload.library=mai01", "docload.server=localhost",
        "docload.action=append");
  }

  /**
   * Input numbers are accepted with or without the library suffix; the output is the sequential
   * lines of records 1 and 3 in input order.
   */
  @Test
  void docExtractPrintsTheListedRecords() throws Exception {
    assertEquals("000000001 LDR   L 00000nam^^2200000^a^4500\n"
        + "000000001 24510 L $$aNorman Graebner and the cold war\n"
        + "000000003 24500 L $$aGraebner papers\n",
        run("edu.umd.lims.aleph.DocExtract", "000000001MAI01\n000000003\n", "docextract.library=mai01"));
    // p_print_03 fails on a record it cannot read, and so does the run
    try (Connection c = new org.h2.Driver().connect("jdbc:h2:" + dir.resolve("aleph"), new Properties())) {
      // Opens the same H2 file directly to add a Z00 row whose bytes are not a readable record.
      c.createStatement().execute("INSERT INTO MAI01.Z00 VALUES ('000000009', X'41424344')");
    }
    // Element 2 is the exit code: one unreadable record makes the whole run end with 1.
    assertEquals("1", Programs.run(dir, "edu.umd.lims.aleph.DocExtract", "000000009\n", new String[0], "docextract.library=mai01")[2]);
  }

  @Test
  void docFindPrintsWholeLinesOfEveryQuery() throws Exception {
    assertEquals("000000001MAI01\n000000003MAI01\n",
        run("edu.umd.lims.aleph.DocFind", "", "docfind.library=mai01", "docfind.ccl=WRD=graebner"));
    assertEquals("1", Programs.run(dir, "edu.umd.lims.aleph.DocFind", "", new String[0], "docfind.library=mai01",
        "docfind.ccl=graebner")[2], "p_ret_03 fails on a query with no code");
    // Update with the new numbers 4 to 120 adds 117 records, so the volume query alone prints more
    // than 1 KB of lines.
    StringBuilder many = new StringBuilder();
    for (int i = 4; i <= 120; i++)
      many.append(String.format("%09d 24500 L $$aVolume %d\n", i, i));
    run("edu.umd.lims.aleph.DocLoad", many.toString(), "docload.library=mai01", "docload.server=localhost",
        "docload.action=update");
    // With docfind.ccl set to "-" the queries come from stdin, one per line; the empty line adds
    // no output, leaving 117 + 1 + 1 = 119 lines.
    String out = run("edu.umd.lims.aleph.DocFind", "WRD=volume\nWRD=maryland\n\nWRD=cold\n",
        "docfind.library=mai01", "docfind.ccl=-");
    String[] lines = out.split("\n");
    assertEquals(119, lines.length, "117 volumes, 2 and 1, more than 1 KB of lines");
    // Output is in doc-number order, not query order: record 1 from the last query comes first and
    // record 120 last.
    assertEquals("000000001MAI01", lines[0]);
    assertEquals("000000120MAI01", lines[118]);
  }

  @Test
  void marcFilesGoThroughTheConversionPipeline() throws Exception {
    File mrc = dir.resolve("bib.mrc").toFile();
    // filetype=M writes MARC records, each ending with the 0x1D terminator, so splitting on it
    // gives 2 pieces for records 1 and 3.
    run("edu.umd.lims.aleph.batch.ExtractBib", "", "library=mai01", "numsfile=" + write("nums", "000000001\n000000003\n"),
        "outfile=" + mrc, "filetype=M");
    String marc = Files.readString(mrc.toPath());
    assertTrue(marc.contains("aNorman Graebner and the cold war") && marc.contains("aGraebner papers"), marc);
    assertEquals(2, marc.split("\u001d").length);

    // a MARC-8 acute accent before the e, three 049s
    byte[] ansel = ("00094nam  2200061 a 4500" + "049000900000" + "049000900009" + "245001400018\u001e"
        + "  \u001faUMCC\u001e" + "  \u001faTSCC\u001e" + "10\u001faCaf\u00e2e bar\u001e\u001d").getBytes("ISO-8859-1");
    Files.write(dir.resolve("ansel.mrc"), ansel);
    // Arguments are the library, the input MARC file, the output sequential file and a source
    // label; exit code 0 is required before the output is read.
    assertEquals("0", Programs.run(dir, "edu.umd.lims.aleph.loadbib.MarciveConvert", "",
        new String[] {"mai01", "ansel.mrc", "out.seq", "SRS"})[2]);
    String seq = Files.readString(dir.resolve("out.seq"));
    assertTrue(seq.contains("000000001 24510 L $$aCafé bar\n"), seq);
    // The two 049 values land in records 1 and 2, so each 049 starts its own output record, and
    // record 2's 950 field carries the label given as the last argument.
    assertTrue(seq.contains("000000001 049   L $$aUMCC\n") && seq.contains("000000002 049   L $$aTSCC\n"), seq);
    assertTrue(seq.contains("000000002 950   L $$aMARCIVE SRS"), seq);

    // with no scratch directory the pipeline cannot start: the run ends, and says why
    Files.move(dir.resolve("scratch"), dir.resolve("old-scratch"));
    // A plain file where the scratch directory was makes the pipeline fail; the preemptive timeout
    // turns a hang into a failed test rather than a stuck one.
    write("scratch", "not a directory");
    String[] r = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Programs.run(dir,
        "edu.umd.lims.aleph.loadbib.MarciveConvert", "", new String[] {"mai01", "ansel.mrc", "out.seq", "SRS"}));
    assertTrue((r[0] + r[1]).contains("Unable to obtain Aleph environment variables for MAI01"), r[0] + r[1]);
  }

  /**
   * Returns the written file's path as a string, ready to pass as a property or argument.
   */
  String write(String name, String content) throws Exception {
    return Files.writeString(dir.resolve(name), content).toString();
  }

  @Test
  void jobsFailByExitCodeOrByStderr() throws Exception {
    // Called in this JVM, so the BatchException fields nRet and strErr can be checked directly.
    JAlephBatch b = new JAlephBatch("mai01");
    BatchException e = assertThrows(BatchException.class,
        () -> b.pFile01(write("bad.mrc", "not a MARC record"), dir.resolve("o1").toString()));
    assertTrue(e.nRet != 0, e.getMessage());
    // more on stderr than a pipe holds
    e = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(BatchException.class,
        () -> b.pFile10Ansel(write("bad.seq", "000000001 24500 L $$a\u001b(Zbad\n".repeat(300)), dir.resolve("o2").toString())));
    // The job exits with 0, so this failure is detected from what it wrote on stderr alone, more
    // than 64 KiB of it.
    assertEquals(0, e.nRet, "p_file_10_ansel ends with 0 even when it fails");
    assertTrue(e.strErr.length() > 65536);
    // A good sequential file comes out of pFile02 byte for byte equal to its input.
    b.pFile02(write("ok.seq", RECORDS), dir.resolve("o3").toString());
    assertEquals(RECORDS, Files.readString(dir.resolve("o3")));
  }
}
