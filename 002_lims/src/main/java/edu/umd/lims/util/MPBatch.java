package edu.umd.lims.util;

import java.util.Vector;

/**
 * Runs a batch of MPBatchThreads that share one sync object.
 */
public class MPBatch {

  /** Starts every thread of threads and returns when all are done. */
  public static void run(Object sync, Vector threads) throws InterruptedException {
    synchronized (sync) {
      for (int i = 0; i < threads.size(); i++)
        ((MPBatchThread) threads.elementAt(i)).start();
      for (int i = 0; i < threads.size(); i++)
        while (!((MPBatchThread) threads.elementAt(i)).fDone)
          sync.wait();
    }
  }
}
