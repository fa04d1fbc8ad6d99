/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.server.util;

/** The server's log: messages at or below the level set by -Djavaldap.debug (default 0). */
public class Logger {

  private static Logger instance = new Logger();
  private int level = Integer.getInteger("javaldap.debug", 0);

  public static Logger getInstance() {
    return instance;
  }

  public void log(int msgLevel, String msg) {
    if (msgLevel <= level)
      System.err.println(msg);
  }
}
