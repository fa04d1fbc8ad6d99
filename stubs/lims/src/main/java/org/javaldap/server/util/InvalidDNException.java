/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.server.util;

/** A distinguished name that cannot be parsed. */
public class InvalidDNException extends Exception {
  public InvalidDNException(String msg) {
    super(msg);
  }
}
