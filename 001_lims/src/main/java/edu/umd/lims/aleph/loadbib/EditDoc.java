/*
 * Contract for editing a bibliographic record, given both source and destination documents.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;

/**
 * Edit the bibliographic record.
 */

public interface EditDoc {
	public void editDoc(Control ctl, AlephDoc alephDocSrc, AlephDoc alephDocDst, Hashtable hProcessed);
}
