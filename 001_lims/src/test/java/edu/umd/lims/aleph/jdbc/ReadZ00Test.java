/*
 * Writes Z00 rows through the Oracle driver URLs and checks how ReadZ00 splits a range or a list
 * of doc numbers into groups, how AlephDoc reads a record from a stream, how BitSet decodes bytes,
 * and what the Indexing and jdbc.Test mains print.
 */
package edu.umd.lims.aleph.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.aleph.BitSet;
import edu.umd.lims.aleph.Programs;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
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
    /**
     * Keeps the last three digits of each nine-digit number, with "|" appended at every group end.
     */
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
      AlephDoc doc = new AlephDoc();
      doc.add("245", ' ', ' ', "$$aTitle");
      // Numbers with gaps, so some groups come back empty.
      for (int n : new int[] {1, 2, 5, 6, 250})
        insert(c, "z00", AlephDoc.getStringDocNum(n), doc.getZ00Record());
      assertEquals(250, ReadZ00.getMax(c));

      Recorder r = new Recorder();
      // The range [1, 251) in groups of 100 gives [1, 101), [101, 201) and [201, 251); groupDone
      // is called after each, even the empty middle one.
      r.read(c, 1, 251, 100);
      assertEquals(List.of("001", "002", "005", "006", "|", "|", "250", "|"), r.seen);
      assertEquals(5, r.lDocsRead);

      r = new Recorder();
      // Groups of 3 up to the highest number: [1, 4) gives 1 and 2, [4, 7) gives 5 and 6, [7, 10)
      // is empty; 83 groups cover [1, 250) and the 84th is [250, 251).
      r.read(c, 3);
      assertEquals(List.of("001", "002", "|", "005", "006", "|", "|"), r.seen.subList(0, 7));
      assertEquals(84 + 5, r.seen.size(), "84 groups of 3 numbers, the last [250, 251), and 5 docs");

      r = new Recorder();
      Vector list = new Vector();
      for (int n = 1; n <= 150; n++)
        list.add(AlephDoc.getStringDocNum(n));
      // 150 listed numbers give two group ends and only the five stored docs are reported; the
      // list keeps its 150 entries.
      r.read(c, list);
      assertEquals(List.of("001", "002", "005", "006", "|", "|"), r.seen);
      assertEquals(150, list.size());
    }
  }

  @Test
  void aReadRecordIsWholeAcrossShortReadsAndScannedFromItsFirstField() throws Exception {
    AlephDoc doc = new AlephDoc();
    doc.add("245", ' ', ' ', "$$aTitle");
    doc.add("500", ' ', ' ', "$$aNote");
    byte[] z00 = doc.getZ00Record();
    while (doc.nextFld());
    // the first read ends inside the first field
    doc.readZ00Record("000000002", new SequenceInputStream(new ByteArrayInputStream(z00, 0, 10),
        new ByteArrayInputStream(z00, 10, z00.length - 10)));
    // The loop had used up every field before the read, so finding 245 and then 500 shows
    // readZ00Record starts the scan again from the first field.
    assertTrue(doc.nextFld("245") && doc.nextFld("500"), doc.toString());

    // Two records; after record 1's fields are used up, the next readRecord must leave the scan at
    // record 2's first field.
    doc.setInputStream(new ByteArrayInputStream("000000001 24500 L $$aOne\n000000002 24500 L $$aTwo\n000000002 500   L $$aNote\n".getBytes()));
    doc.readRecord();
    while (doc.nextFld());
    doc.readRecord();
    assertTrue(doc.nextFld("245"), doc.toString());
  }

  @Test
  void bitSetDecodingSkipsClearFlagsAndReadsLiterals() {
    BitSet bs = new BitSet();
    bs.uncompressZ(new byte[] {(byte) 0x80, (byte) 0x80});
    assertEquals("{7}", bs.toString());
    bs.uncompressZ(new byte[] {(byte) 0x00, (byte) 0x80, (byte) 0x80});
    // uncompressZ replaces what the set held before, while or adds bits to what is already there.
    assertEquals("{71}", bs.toString(), "eight clear flags skip 64 bits; the earlier set is cleared");
    bs.or(new byte[] {(byte) 0x40});
    assertEquals("{1, 71}", bs.toString());
  }

  /** Indexing (schema DB_USER) and jdbc.Test (MAD01 and MAD60) on rows put into their tables */
  @Test
  void indexingAndTestPrintWhatTheirSchemasHold(@TempDir Path dir) throws Exception {
    System.setProperty("lims.db.url", "jdbc:h2:" + dir.resolve("aleph"));
    // Four schemas: DB_USER holds the index tables Indexing prints, and MAD01 and MAD60 the tables
    // jdbc.Test counts.
    aleph.server.AlephApiServer.main(new String[] {"DB_USER", "MAD01", "MAD50", "MAD60"});
    byte[] bitmap = {(byte) 0x80, (byte) 0x80};
    try (Connection c = new oracle.jdbc.driver.OracleDriver().connect("jdbc:oracle:oci8:@", new Properties())) {
      insert(c, "DB_USER.z01", "Heading A", "000000007");
      insert(c, "DB_USER.z02", "000000007000", "000000001");
      insert(c, "DB_USER.z97", "000000001", "graebner");
      insert(c, "DB_USER.z98", "WRD  graebner", "Z", 8, 1, bitmap);
      insert(c, "DB_USER.z95", "000000001", "A", "Z", bitmap);
      AlephDoc doc = new AlephDoc();
      doc.add("245", ' ', ' ', "$$aTitle");
      insert(c, "MAD60.z00", "000000005", doc.getZ00Record());
      insert(c, "MAD60.z00", "000000006", doc.getZ00Record());
      // Two rows link MAD60 records 5 and 6 to MAD01 record 1 and one row sits in MAD60.z103;
      // jdbc.Test is expected to print cBib 2 and cHol 1.
      insert(c, "MAD01.z103", "MAD60000000005", "MAD01000000001", "MAD60");
      insert(c, "MAD01.z103", "MAD60000000006", "MAD01000000001", "MAD60");
      insert(c, "MAD60.z103", "MAD60000000005", "MAD01000000417", "MAD60");
    }
    // Indexing prints each table's rows with columns joined by ':' and a blank line after each
    // section.
    assertEquals("Headings\nHeading A\n\nWords\n000000001:graebner\n\nWRD  graebner:Z:8:1:{7}\n\n000000001:A:Z:{7}\n\n",
        Programs.output(dir, "edu.umd.lims.aleph.Indexing", ""));
    String counts = Programs.output(dir, "edu.umd.lims.aleph.jdbc.Test", "");
    assertTrue(counts.contains("\ncBib: 2\n") && counts.contains("\ncHol: 1\n"), counts);
  }

  static void insert(Connection c, String table, Object... values) throws Exception {
    // One placeholder per value, so every column must be given; setObject passes strings, ints and
    // byte arrays as they are.
    PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?" + ", ?".repeat(values.length - 1) + ")");
    for (int i = 0; i < values.length; i++)
      ps.setObject(i + 1, values[i]);
    ps.executeUpdate();
  }
}
