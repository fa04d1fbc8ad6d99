/*
 * Tests three groups of util helpers. MPBatch.run waits on one shared lock object for a list of
 * MPBatchThread workers. A PipedObjectWriter and PipedObjectReader carry objects from one thread
 * to another. Small StringBuffer, TreeSet and Xalan helpers handle text, sets and padding.
 */
package edu.umd.lims.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class MPBatchTest {

  /**
   * Worker n sleeps 20 ms times n, so workers 1 to 3 end after about 20, 40 and 60 ms. Worker 2
   * throws before it sets strOut.
   */
  static class Work extends MPBatchThread {
    int n;

    Work(Object sync, int n) {
      super(sync);
      this.n = n;
    }

    public void doWork() {
      try {
        Thread.sleep(20 * n);
      } catch (InterruptedException e) {
      }
      // Worker 2 fails after its sleep. The test still expects fDone to be set for it while strOut
      // stays null.
      if (n == 2)
        throw new IllegalStateException("failed");
      strOut = "done " + n;
    }
  }

  @Test
  void runReturnsWhenAllAreDoneEvenAfterAFailure() throws Exception {
    Object sync = new Object();
    Vector threads = new Vector();
    for (int i = 1; i <= 3; i++)
      threads.add(new Work(sync, i));
    // run must return only after every worker is done, including the one that threw.
    MPBatch.run(sync, threads);
    for (int i = 0; i < 3; i++)
      assertTrue(((MPBatchThread) threads.get(i)).fDone);
    assertEquals("done 1", ((MPBatchThread) threads.get(0)).strOut);
    assertNull(((MPBatchThread) threads.get(1)).strOut);
    assertEquals("done 3", ((MPBatchThread) threads.get(2)).strOut);
  }

  @Test
  void objectPipePassesObjectsInOrderThenNull() throws Exception {
    PipedObjectWriter writer = new PipedObjectWriter();
    PipedObjectReader reader = new PipedObjectReader(writer);
    Thread t = new Thread(() -> {
      try {
        for (int i = 0; i < 3000; i++)
          writer.write(Integer.valueOf(i));
        // Closing the writer is what makes read return null, which ends the reading loop below.
        writer.close();
      } catch (PipeException e) {
        throw new RuntimeException(e);
      }
    });
    t.start();
    int expected = 0;
    Object o;
    while ((o = reader.read()) != null)
      assertEquals(expected++, o);
    assertEquals(3000, expected);
  }

  @Test
  void textAndSetHelpers() {
    assertEquals("a\nb\n", new StringBuffer().appendln("a").appendln((Object) "b").toString());
    TreeSet set = new TreeSet();
    // addAll returns true when at least one element is new. The duplicate "b" is stored once, and
    // adding "a" again returns false.
    assertTrue(set.addAll(new Object[] {"b", "a", "b"}));
    assertFalse(set.addAll(new Object[] {"a"}));
    // getAll gives the elements in sorted order.
    assertEquals(java.util.List.of("a", "b"), java.util.List.of(set.getAll()));
    // pad fills with spaces up to the width and cuts anything longer, so "abcdef" at width 3 gives
    // "abc".
    assertEquals("ab  ", new Xalan().pad("ab", 4));
    assertEquals("abc", new Xalan().pad("abcdef", 3));
  }
}
