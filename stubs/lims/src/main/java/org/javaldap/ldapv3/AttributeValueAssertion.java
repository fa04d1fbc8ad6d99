/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.ldapv3;

/** An attribute name and a value to compare it with. */
public class AttributeValueAssertion {
  public byte[] attributeDesc;
  public byte[] assertionValue;
}
