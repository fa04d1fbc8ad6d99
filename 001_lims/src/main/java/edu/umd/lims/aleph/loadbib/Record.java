package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;

/**
 * Implementations get the run control, the current document and the inbound attributes all at once
 * through init.
 */
public interface Record {

    /**
      *     Initialize this object with the input doc, inbound input file and status.
      *     @param  control A Control object for this run.
      *     @param  record A AlephDoc object for this doc.
      *     @param  hInbound A Hashtable of inbound attributes for bibs 
      *                      in this doc indexed by doc number.
      */
    void init(Control control,
              AlephDoc record,
          Hashtable hInbound);

}
