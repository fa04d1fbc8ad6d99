package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;

/**
 * Assign a campus code to the newly uploaded bib record.
 */
public interface AssignCampus {
	/**
	 * Implementations set the campus on the record, using the shared Control.
	 */
	public void assignCampus(Control ctl, AlephDoc alephDoc, Hashtable hProcessed);
}
