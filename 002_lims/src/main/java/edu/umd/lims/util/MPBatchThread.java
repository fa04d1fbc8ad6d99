package edu.umd.lims.util;

/**
 * A worker thread of a batch. run() calls doWork(), then, even after a failure, sets fDone and
 * notifies the threads waiting on the sync object. doWork() keeps its result in strOut and a
 * failure in exception.
 */
public abstract class MPBatchThread extends Thread {

  /** set when doWork() has returned or failed */
  public volatile boolean fDone = false;

  /** the failure of doWork(), if any */
  public Exception exception = null;

  /** the result of doWork(), if any */
  public String strOut = null;

  /** the object the starter waits on */
  protected Object sync;

  public MPBatchThread(Object sync) {
    this.sync = sync;
  }

  public abstract void doWork();

  public void run() {
    try {
      doWork();
    } finally {
      synchronized (sync) {
        fDone = true;
        sync.notifyAll();
      }
    }
  }
}
