/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.ldapv3;

/** An LDAP result code (RFC 4511). */
public class LDAPResultEnum {

  public static final int inappropriateMatching = 18;
  public static final int unwillingToPerform = 53;

  private int value;

  public LDAPResultEnum(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
