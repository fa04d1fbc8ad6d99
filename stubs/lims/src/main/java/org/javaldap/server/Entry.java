/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.server;

import java.util.Hashtable;

import org.javaldap.server.syntax.DirectoryString;
import org.javaldap.server.util.InvalidDNException;

/** A directory entry: an id, a distinguished name and attributes with their values. */
public class Entry extends Hashtable {

  private Long id;
  private DirectoryString name;

  public void setID(Long id) {
    this.id = id;
  }

  public DirectoryString getName() {
    return name;
  }

  public void setName(DirectoryString name) throws InvalidDNException {
    if (name.toString().indexOf('=') < 0)
      throw new InvalidDNException("Not a distinguished name: " + name);
    this.name = name;
  }

  public String toString() {
    return "dn: " + name + " " + super.toString();
  }
}
