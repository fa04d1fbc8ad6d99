/*
 * Callback contract for handling a record's holdings, given a Control, the record and a table of
 * holdings.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;

public interface Holding {

    public void holding(Control ctrl, AlephDoc doc, Hashtable htblHolx);

}
