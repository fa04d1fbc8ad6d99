/*
 * Runs MergeHolds on a MARC holdings file from the test resources in a JVM of its own and checks
 * its exit code, its count message and the merged sequential records it writes.
 */
package edu.umd.lims.aleph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeHoldsTest {

  @Test
  void mergesHoldingsOfOneSystemAndLocation(@TempDir Path dir) throws Exception {
    // Read from the class path and turned into a file path, since the program takes file names as
    // arguments.
    File in = new File(getClass().getResource("/holdings.mrc").toURI());
    Path out = dir.resolve("out.seq");
    // Arguments are the input MARC file and the output sequential file.
    String[] r = Programs.run(dir, "edu.umd.lims.aleph.MergeHolds", "", new String[] {in.getPath(), out.toString()});
    String log = r[0] + r[1];
    assertEquals("0", r[2], log);
    assertTrue(log.contains("*** Holdings Written: 3"), log);

    // Record 1 keeps its three 001 values, one with no suffix and two with -1 and -2, under a
    // single 852, with the item fields 876 and 877 after it.
    List<String> lines = Files.readAllLines(out);
    List<String> first = lines.stream().filter(l -> l.startsWith("000000001"))
        .collect(Collectors.toList());
    assertEquals(List.of(
        "000000001 LDR   L 00000nx^^^22000001 ^4500",
        "000000001 001   L xx0000000001",
        "000000001 001   L xx0000000001-1",
        "000000001 001   L xx0000000001-2",
        "000000001 008   L 0001010u    8   4001uueng0000000",
        "000000001 85201 L $$bMAIN$$cSTACK$$hQA76$$i.Jé3",
        "000000001 876   L $$abc1",
        "000000001 876   L $$abc2",
        "000000001 877   L $$abc2s"), first);
    // the serial: one caption, issues and items renumbered under it, the ISSN's delimiter as $$
    assertTrue(lines.contains("000000003 85320 L $$81$$av.$$bno."));
    assertTrue(lines.contains("000000003 86340 L $$81.2$$a2$$b1"));
    assertTrue(lines.contains("000000003 876   L $$81.2$$abc5"));
    assertTrue(lines.contains("000000003 022   L $$a1234-5678"));
    // The serial gets exactly one 853 caption, with issues and items renumbered under it.
    assertEquals(1, lines.stream().filter(l -> l.startsWith("000000003 853")).count());
  }
}
