/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.server.util;

/** A failed directory operation, with its LDAP result code. */
public class DirectoryException extends Exception {

  private int ldapResultCode;

  public DirectoryException(int ldapResultCode) {
    this(ldapResultCode, null);
  }

  public DirectoryException(int ldapResultCode, String msg) {
    super(msg);
    this.ldapResultCode = ldapResultCode;
  }

  public int getLDAPResultCode() {
    return ldapResultCode;
  }
}
