/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.ldapv3;

/** The kinds of an LDAP search filter (RFC 4511 context tags). */
public class FilterChoiceEnum {
  public static final int equalityMatch = 3;
  public static final int substrings = 4;
  public static final int present = 7;
}
