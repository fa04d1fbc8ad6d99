package edu.umd.lims.aleph.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.aleph.BitSet;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadZ00Test {

  /** what the reader saw: doc numbers, and "|" where a group ended */
  static class Recorder extends ReadZ00 {
    List<String> seen = new ArrayList<>();

    public void handleDoc(AlephDoc doc) {
      seen.add(doc.strDocNum.substring(6));
    }

    public void groupDone() {
      seen.add("|");
    }
  }

  @Test
  void rangesAreReadInHalfOpenGroupsAndListsInBatches(@TempDir Path dir) throws Exception {
    System.setProperty("lims.db.url", "jdbc:h2:" + dir.resolve("aleph"));
    aleph.server.AlephApiServer.main(new String[] {"MAI01"});
    Properties user = new Properties();
    user.setProperty("user", "mai01");
    try (Connection c = new oracle.jdbc.driver.OracleDriver().connect("jdbc:oracle:thin:@localhost:1521:ALEPH", user)) {
      PreparedStatement ps = c.prepareStatement("INSERT INTO z00 VALUES (?, ?)");
      AlephDoc doc = new AlephDoc();
      doc.add("245", ' ', ' ', "$$aTitle");
      for (int n : new int[] {1, 2, 5, 6, 250}) {
        ps.setString(1, AlephDoc.getStringDocNum(n));
        ps.setBytes(2, doc.getZ00Record());
        ps.executeUpdate();
      }
      assertEquals(250, ReadZ00.getMax(c));

      Recorder r = new Recorder();
      r.read(c, 1, 251, 100);
      assertEquals(List.of("001", "002", "005", "006", "|", "|", "250", "|"), r.seen);
      assertEquals(5, r.lDocsRead);

      r = new Recorder();
      r.read(c, 3);
      assertEquals(List.of("001", "002", "|", "005", "006", "|", "|"), r.seen.subList(0, 7));
      assertEquals(84 + 5, r.seen.size(), "84 groups of 3 numbers, the last [250, 251), and 5 docs");

      r = new Recorder();
      Vector list = new Vector();
      for (int n = 1; n <= 150; n++)
        list.add(AlephDoc.getStringDocNum(n));
      r.read(c, list);
      assertEquals(List.of("001", "002", "005", "006", "|", "|"), r.seen);
      assertEquals(150, list.size());
    }
  }

  @Test
  void bitSetDecodingSkipsClearFlagsAndReadsLiterals() {
    BitSet bs = new BitSet();
    bs.uncompressZ(new byte[] {(byte) 0x80, (byte) 0x80});
    assertEquals("{7}", bs.toString());
    bs.uncompressZ(new byte[] {(byte) 0x00, (byte) 0x80, (byte) 0x80});
    assertEquals("{71}", bs.toString(), "eight clear flags skip 64 bits; the earlier set is cleared");
    bs.or(new byte[] {(byte) 0x40});
    assertEquals("{1, 71}", bs.toString());
  }
}
