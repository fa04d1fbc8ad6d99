/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.server.backend;

import java.util.Hashtable;

/** Holds the parameters the server's configuration gives each backend. */
public class BackendHandler {

  private static Hashtable params = new Hashtable();

  /** Records the parameters of backend (the server does this when it loads the backend). */
  public static void setParams(Backend backend, Hashtable p) {
    params.put(backend, p);
  }

  /** the parameters of backend, or null when it has none */
  public static Hashtable getParams(Backend backend) {
    return (Hashtable) params.get(backend);
  }
}
