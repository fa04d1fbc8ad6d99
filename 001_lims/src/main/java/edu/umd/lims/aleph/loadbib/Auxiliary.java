package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;

/**
 * Auxiliary processing of the bibliographic record.
 */
public interface Auxiliary {
	/**
	 * Hook for further per-record work, given the shared Control.
	 */
	public void auxiliary(Control ctl, AlephDoc alephDoc, Hashtable hProcessed);
}
