/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.server.util;

/** A change that the directory schema does not allow. */
public class DirectorySchemaViolation extends Exception {
  public DirectorySchemaViolation(String msg) {
    super(msg);
  }
}
