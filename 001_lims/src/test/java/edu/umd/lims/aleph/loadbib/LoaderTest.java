/*
 * Runs the loadbib programs in a new temporary directory for each test. These are the Loader
 * reading an Aleph sequential or MARC file into a file, Config parsing and validating a config,
 * and the TCP control port of a running Loader. The small mains LoaderConf, Report and Comm are
 * also run on their own. config() builds the test configs, and port(), command() and answer() are
 * the socket helpers shared by the control-port and Comm tests.
 */
package edu.umd.lims.aleph.loadbib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.umd.lims.aleph.Programs;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderTest {

  /**
   * 101 has a book leader and 049 UMCC, 102 a serial leader and no 049, and 103 no leader, 049
   * TSC[X] and an ampersand in its title for the report's escaping.
   */
  static final String IN =
      "000000101 LDR   L 00000nam^^2200000^a^4500\n"
      + "000000101 049   L $$aUMCC\n"
      + "000000101 24510 L $$aFirst book\n"
      + "000000102 LDR   L 00000nas^^2200000^a^4500\n"
      + "000000102 24500 L $$aA serial\n"
      + "000000103 049   L $$aTSC[X]\n"
      + "000000103 24500 L $$aThird & last\n";

  /**
   * The input file is named [infile], matching the loadbib.infile property each run passes; the
   * DOCTYPE points at conf/loadbib.dtd by absolute URI, so validation works from the temporary
   * directory.
   */
  static String config(String loadto, String extra) {
    return "<?xml version='1.0'?>\n<!DOCTYPE loadbib SYSTEM '"
        + new File("conf/loadbib.dtd").toURI() + "'>\n<loadbib>"
        + "<loadfrom><file name='[infile]'/></loadfrom><loadto>" + loadto + "</loadto>"
        + "<report base='report'/>" + extra + "</loadbib>";
  }

  @Test
  void loadsAnAlephSequentialFileIntoAFileWithItsReport(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("in.seq"), IN);
    Files.writeString(dir.resolve("config.xml"), config("<file name='out.seq'/>", ""));
    Programs.output(dir, "edu.umd.lims.aleph.loadbib.Loader", "", "loadbib.config=config.xml",
        "loadbib.infile=in.seq", "loadbib.title=Books & maps");

    String out = Files.readString(dir.resolve("out.seq"));
    // Only the document numbers change, counted from 1: replacing 00000010 with 00000000 turns
    // 000000101 into 000000001.
    assertEquals(IN.replace("00000010", "00000000"), out);
    String report = Files.readString(dir.resolve("report.xml"));
    assertTrue(report.startsWith("<?xml version=\"1.0\"?>\n<loadbib-report>"), report);
    assertEquals(3, report.split("<record>").length - 1);
    // UMCC gives CP, TSC[X] gives TU and the record without a 049 gives Unknown, and the
    // ampersands of title and loadbib.title are escaped.
    for (String s : new String[] {
        "<docnum-in>file:000000102</docnum-in>", "<docnum-out>file:000000002</docnum-out>",
        "<institution>CP</institution>", "<institution>Unknown</institution>",
        "<institution>TU</institution>", "<biblvls/>", "<title>Third &amp; last</title>",
        "<loadbib-title>Books &amp; maps</loadbib-title>"})
      assertTrue(report.contains(s), s + " in\n" + report);
    // Exactly one record has an empty biblvls element.
    assertEquals(1, report.split("<biblvls/>").length - 1);
  }

  /** MARC input goes through the batch jobs (p_file_01, p_file_02, p_file_10_ansel) */
  @Test
  void loadsAMarcFileThroughTheBatchJobs(@TempDir Path dir) throws Exception {
    // Worked example: the 245 field is two indicators, a delimiter, "aA MARC book" and a
    // terminator, 16 characters, so the directory entry is 245 0016 00000, base = 24+12+1 = 37 and
    // length = 37+16+1 = 54. ISO-8859-1 keeps one byte per character, so these counts hold.
    Files.writeString(dir.resolve("in.mrc"), "00054nam  2200037 a 4500" + "245001600000\u001e"
        + "10\u001faA MARC book\u001e\u001d", java.nio.charset.StandardCharsets.ISO_8859_1);
    Files.writeString(dir.resolve("config.xml"), config("<file name='out.seq'/>", "")
        .replace("<file name='[infile]'/>", "<file name='[infile]' type='marc' library='mai01'/>"));
    Programs.output(dir, "edu.umd.lims.aleph.loadbib.Loader", "", "loadbib.config=config.xml",
        "loadbib.infile=in.mrc");
    // The indicators 10 join the tag, and the record is numbered 000000001.
    assertTrue(Files.readString(dir.resolve("out.seq")).contains("000000001 24510 L $$aA MARC book\n"));
  }

  @Test
  void configIsValidatedAndReadWithItsModules(@TempDir Path dir) throws Exception {
    Path good = dir.resolve("good.xml");
    Files.writeString(good, config("<file name='out.seq' type='marc'/>",
        "<modules><acampus class='edu.umd.lims.aleph.loadbib.Ongoing'>"
        + "<param>CP = UMC, UMB</param><param>verbose</param></acampus></modules>"));
    Config config = new Config();
    config.parse(good.toString());
    assertEquals(Config.LOADFROM_FILE, config.nLoadfrom);
    // An input file with no type attribute is read as Aleph sequential.
    assertEquals(Config.FILETYPE_ALEPHSEQ, config.nLoadfromFileType);
    assertEquals(Config.FILETYPE_MARC, config.nLoadtoFileType);
    // A param "CP = UMC, UMB" is stored under key CP with value "UMC, UMB"; a param without "=",
    // such as verbose, is kept as a key too.
    assertEquals("UMC, UMB", config.hAssignCampus.get("CP"));
    assertTrue(config.hAssignCampus.containsKey("verbose"));

    Path bad = dir.resolve("bad.xml");
    // A loadto with two files is refused, and parse throws with this fixed message.
    Files.writeString(bad, config("<file name='out.seq'/><file name='two.seq'/>", ""));
    Exception e = assertThrows(Exception.class, () -> new Config().parse(bad.toString()));
    assertEquals("Error configuring loadbib", e.getMessage());
  }

  /** the port written to a control file once it appears */
  static int port(Path control) throws Exception {
    // Waits up to 300 × 100 ms, 30 s, until the file exists and ends in a newline, so a
    // half-written line is not parsed; "port=4321\n" gives 4321.
    for (int i = 0; i < 300 && !(Files.exists(control) && Files.readString(control).endsWith("\n")); i++)
      Thread.sleep(100);
    return Integer.parseInt(Files.readString(control).trim().substring("port=".length()));
  }

  /**
   * Sends a command and returns once it is queued: the listener takes one connection at a time,
   * so an invalid command sent after it is answered only then.
   */
  static Socket command(int port, String command) throws Exception {
    Socket s = new Socket("localhost", port);
    // The 60-second timeout keeps answer() from waiting forever on a process that never replies.
    s.setSoTimeout(60000);
    s.getOutputStream().write((command + "\n").getBytes());
    // The "?" probe is sent without a probe of its own, so the recursion stops after one level.
    if (!command.equals("?"))
      assertEquals("Invalid Command: ?\n", answer(command(port, "?")));
    return s;
  }

  static String answer(Socket s) throws Exception {
    // Reads until the other side closes, and then closes s.
    try (s) {
      return new String(s.getInputStream().readAllBytes());
    }
  }

  /** a running Loader answers each command after the record at hand; STOP ends the load */
  @Test
  void controlPortOfARunningLoaderAnswersAndStops(@TempDir Path dir) throws Exception {
    Path in = dir.resolve("in.seq");
    // in.seq is a named pipe, so the Loader waits until each record is written and sees the end
    // only when the test closes the pipe at the end of the try block.
    assertEquals(0, new ProcessBuilder("mkfifo", in.toString()).start().waitFor());
    Process loader = Programs.builder(dir, "edu.umd.lims.aleph.loadbib.Loader", new String[0],
        "loadbib.config=" + new File("conf/file.xml").getAbsolutePath(), "loadbib.infile=in.seq")
        .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
    // opened for reading too, so that this open does not wait for the Loader's
    try (RandomAccessFile fifo = new RandomAccessFile(in.toFile(), "rw")) {
      int port = port(dir.resolve("loadbib.control"));
      // a client that resets its connection unanswered leaves the port listening
      Socket dropped = new Socket("localhost", port);
      dropped.setSoLinger(true, 0);
      dropped.close();
      // STATUS is queued before any record is complete; writing two records completes record 1,
      // and only then is it answered with Active.
      Socket status = command(port, "STATUS");
      // a record is read once the next one begins
      fifo.writeBytes("000000001 24500 L $$aOne\n000000002 24500 L $$aTwo\n");
      assertTrue(answer(status).startsWith("Status:  Active\n"));
      // SUSPEND is answered once record 2 completes, which writing record 3 brings about.
      Socket suspend = command(port, "SUSPEND");
      fifo.writeBytes("000000003 24500 L $$aThree\n");
      assertTrue(answer(suspend).startsWith("Status:  Suspended\n"));
      assertTrue(answer(command(port, "ACTIVATE")).startsWith("Status:  Active\n"));
      // STOP takes effect after record 3 as record 4 begins, so record 4 never reaches out.seq.
      Socket stop = command(port, "STOP");
      fifo.writeBytes("000000004 24500 L $$aFour\n");
      assertTrue(answer(stop).startsWith("Status:  Stopped\n"));
    } finally {
      // Waits at most 60 s, then kills the Loader so that a hung process cannot hang the test.
      if (!loader.waitFor(60, java.util.concurrent.TimeUnit.SECONDS))
        loader.destroyForcibly();
    }
    assertEquals(0, loader.exitValue());
    assertEquals(3, Files.readAllLines(dir.resolve("out.seq")).size(), "the fourth record is not loaded");
  }

  /** the small runs of LoaderConf, Report and Comm */
  @Test
  void loaderConfReportAndCommRunOnTheirOwn(@TempDir Path dir) throws Exception {
    // LoaderConf on conf/loaderconf.xml must report no errors or warnings and end with its
    // fromserver setting.
    String conf = Programs.run(dir, "edu.umd.lims.aleph.loadbib.LoaderConf", "", new String[] {new File("conf/loaderconf.xml").getAbsolutePath()})[0];
    assertTrue(conf.startsWith("Errors: 0\nWarnings: 0\n") && conf.endsWith("fromserver=[aleph, UMD01]\n"), conf);

    Programs.output(dir, "edu.umd.lims.aleph.loadbib.Report", "");
    // Report names its file after today's date as yyyyMMdd; the file holds two records with an
    // escaped ampersand.
    String report = Files.readString(dir.resolve("rpt-" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ".xml"));
    assertEquals(2, report.split("<record>").length - 1);
    assertTrue(report.contains("<overlaid>old title</overlaid>") && report.contains("<test>test &amp;</test>"), report);

    // Comm writes its port to testcomm and answers STATS with "reply: 3"; the finally block ends
    // it in any case.
    Process comm = Programs.builder(dir, "edu.umd.lims.aleph.loadbib.Comm", new String[0])
        .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
    try {
      assertEquals("reply: 3\n", answer(command(port(dir.resolve("testcomm")), "STATS")));
    } finally {
      comm.destroy();
    }
  }
}
