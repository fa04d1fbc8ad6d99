package edu.umd.lims.aleph.loadbib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.umd.lims.aleph.Programs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderTest {

  static final String IN =
      "000000101 LDR   L 00000nam^^2200000^a^4500\n"
      + "000000101 049   L $$aUMCC\n"
      + "000000101 24510 L $$aFirst book\n"
      + "000000102 LDR   L 00000nas^^2200000^a^4500\n"
      + "000000102 24500 L $$aA serial\n"
      + "000000103 049   L $$aTSC[X]\n"
      + "000000103 24500 L $$aThird & last\n";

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
        "loadbib.infile=in.seq");

    String out = Files.readString(dir.resolve("out.seq"));
    assertEquals(IN.replace("00000010", "00000000"), out);
    String report = Files.readString(dir.resolve("report.xml"));
    assertTrue(report.startsWith("<?xml version=\"1.0\"?>\n<loadbib-report>"), report);
    assertEquals(3, report.split("<record>").length - 1);
    for (String s : new String[] {
        "<docnum-in>file:000000102</docnum-in>", "<docnum-out>file:000000002</docnum-out>",
        "<institution>CP</institution>", "<institution>Unknown</institution>",
        "<institution>TU</institution>", "<biblvls/>", "<title>Third &amp; last</title>"})
      assertTrue(report.contains(s), s + " in\n" + report);
    assertEquals(1, report.split("<biblvls/>").length - 1);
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
    assertEquals(Config.FILETYPE_ALEPHSEQ, config.nLoadfromFileType);
    assertEquals(Config.FILETYPE_MARC, config.nLoadtoFileType);
    assertEquals("UMC, UMB", config.hAssignCampus.get("CP"));
    assertTrue(config.hAssignCampus.containsKey("verbose"));

    Path bad = dir.resolve("bad.xml");
    Files.writeString(bad, config("<file name='out.seq'/><file name='two.seq'/>", ""));
    Exception e = assertThrows(Exception.class, () -> new Config().parse(bad.toString()));
    assertEquals("Error configuring loadbib", e.getMessage());
  }
}
