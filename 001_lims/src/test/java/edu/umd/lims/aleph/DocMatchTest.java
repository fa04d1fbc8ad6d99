/*
 * Loads four records whose LST and 245 fields differ, then runs DocMatch with several options and
 * CheckLST, each in a JVM of its own, and compares the doc numbers they print.
 */
package edu.umd.lims.aleph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DocMatch and CheckLST over records loaded by DocLoad, through the Oracle stand-in. */
class DocMatchTest {

  @TempDir
  Path dir;

  String run(String main, String stdin, String... props) throws Exception {
    return Programs.output(dir, main, stdin, props);
  }

  @BeforeEach
  void load() throws Exception {
    // Record 1's first LST is READY plus another subfield, record 2's first is PROCESSED and its
    // second READY, record 3's is lower case with spaces, and record 4 has none; only records 1
    // and 3 have graebner in their 245, in mixed case.
    run("edu.umd.lims.aleph.DocLoad",
        "000000001 LST   L $$aREADY$$bx\n000000001 24500 L $$aGraebner one\n"
        + "000000002 LST   L $$aPROCESSED\n000000002 LST   L $$aREADY\n000000002 24500 L $$aTwo\n"
        + "000000003 LST   L $$a ready \n000000003 24500 L $$aGRAEBNER three\n"
        + "000000004 24500 L $$aFour\n",
        "docload.library=mai01", "docload.server=localhost", "docload.action=append");
  }

  @Test
  void docMatchPrintsTheDocsWhoseFieldsMatch() throws Exception {
    // The pattern starts with the tag, so it is matched against the tag and body together;
    // GRAEBNER in record 3 matches too, so case is ignored.
    String m = "docmatch.match=245.*graebner.*";
    assertEquals("000000001MAI01\n000000003MAI01\n", run("edu.umd.lims.aleph.DocMatch", "", "docmatch.library=mai01", m));
    // Three threads give the same lines in the same order.
    assertEquals("000000001MAI01\n000000003MAI01\n",
        run("edu.umd.lims.aleph.DocMatch", "", "docmatch.library=mai01", m, "docmatch.threads=3"));
    assertEquals("000000002MAI01\n000000004MAI01\n",
        run("edu.umd.lims.aleph.DocMatch", "", "docmatch.library=mai01", m, "docmatch.reverse=true"));
    // start=2 leaves out record 1, so record 3 alone of the matching records is printed.
    assertEquals("000000003MAI01\n", run("edu.umd.lims.aleph.DocMatch", "",
        "docmatch.library=mai01", m, "docmatch.start=2", "docmatch.stop=4", "docmatch.threads=2"));
    // With doclist the numbers come from stdin; record 4 does not match, so only 3 is printed.
    assertEquals("000000003MAI01\n", run("edu.umd.lims.aleph.DocMatch", "000000003\n000000004\n",
        "docmatch.library=mai01", m, "docmatch.doclist=true"));
  }

  @Test
  void checkLstPrintsTheDocsWhoseFirstLstIsReady() throws Exception {
    // Record 1 counts though its LST has another subfield, and record 3 though its value differs
    // in case and spacing; record 2 is left out because only its second LST is READY.
    assertEquals("000000001MAI01\n000000003MAI01\n",
        run("edu.umd.lims.aleph.CheckLST", "", "checklst.library=mai01"));
  }
}
