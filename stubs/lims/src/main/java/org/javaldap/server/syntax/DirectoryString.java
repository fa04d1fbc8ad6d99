/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.server.syntax;

/** A directory string value: names and attribute values, compared without case. */
public class DirectoryString {

  private String value;

  public DirectoryString(String value) {
    this.value = value;
  }

  public boolean equals(Object o) {
    return o instanceof DirectoryString && value.equalsIgnoreCase(((DirectoryString) o).value);
  }

  public int hashCode() {
    return value.toLowerCase().hashCode();
  }

  public String toString() {
    return value;
  }
}
