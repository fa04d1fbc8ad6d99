/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.server.backend;

import java.util.Vector;

import org.javaldap.server.Entry;
import org.javaldap.server.EntrySet;

/** The entries a search found, as entry ids that the backend turns into entries one by one. */
public class GenericEntrySet implements EntrySet {

  private Backend backend;
  private Vector ids;
  private int next = 0;

  public GenericEntrySet(Backend backend, Vector ids) {
    this.backend = backend;
    this.ids = ids;
  }

  public boolean hasMore() {
    return next < ids.size();
  }

  public Entry getNext() {
    return backend.getByID((Long) ids.elementAt(next++));
  }
}
