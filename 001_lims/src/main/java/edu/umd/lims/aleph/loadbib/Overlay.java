package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;

/**
 * Decides whether an incoming record may replace the matched one. Throwing OverlayException
 * refuses.
 */
public interface Overlay {
    /**
      Determine the overlay action
      @param c - Control
      @param ad - incoming record
      @param adex - existing record
      @param ht - Hashtable
      @exception OverlayException
    */
    void overlay(Control c, AlephDoc ad, AlephDoc adex, Hashtable ht)
        throws OverlayException;
}
