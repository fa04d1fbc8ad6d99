package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;

/**
 * What the result means is up to each implementer. MarciveFull returns whether it added an XPT.
 */
public interface Post {
    /**
      A post process action
      @param c - Control
      @param m - AlephDoc
      @param ht - doc-based hashtable
    */
    boolean post(Control c, AlephDoc m, Hashtable ht);
}
