/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.server.backend;

import java.util.Vector;

import org.javaldap.ldapv3.Filter;
import org.javaldap.ldapv3.LDAPResultEnum;
import org.javaldap.server.Entry;
import org.javaldap.server.EntrySet;
import org.javaldap.server.syntax.DirectoryString;
import org.javaldap.server.util.DirectoryException;
import org.javaldap.server.util.DirectorySchemaViolation;

/** A store of directory entries that the LDAP server searches and changes. */
public interface Backend {
  LDAPResultEnum add(Entry entry);

  LDAPResultEnum delete(DirectoryString dn);

  EntrySet get(DirectoryString baseDN, int scope, Filter filter, boolean attributesOnly,
      Vector attributeDescription) throws DirectoryException;

  Entry getByDN(DirectoryString dn) throws DirectoryException;

  Entry getByID(Long id);

  void modify(DirectoryString baseDN, Vector modifications)
      throws DirectorySchemaViolation, DirectoryException;

  LDAPResultEnum rename(DirectoryString oldDN, DirectoryString newDN);
}
