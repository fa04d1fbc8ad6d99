/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.server;

/** The result of a search. */
public interface EntrySet {
  boolean hasMore();

  Entry getNext();
}
