package edu.umd.lims;

import org.apache.log4j.Category;

/**
 * Logs the traffic of one proxied connection to a log4j category, each block marked with the
 * connection number and its direction. Both threads of the connection share one Logger and
 * each closes it once.
 */
public class Logger {

  Category cat;
  int nConnection;
  int nOpen = 2;

  public Logger(String strName, int nConnection) {
    cat = Category.getInstance(strName);
    this.nConnection = nConnection;
    cat.info("[" + nConnection + "] opened");
  }

  public synchronized void write(byte[] buf, int off, int len, boolean bClient) {
    cat.info("[" + nConnection + "] " + (bClient ? "c -> s" : "s -> c") + " " + len
             + " bytes:\n" + new String(buf, off, len));
  }

  public synchronized void close() {
    if (--nOpen == 0)
      cat.info("[" + nConnection + "] closed");
  }
}
