/*
 * Overlay policy that only logs and returns normally, so every matched record may be overlaid.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;

import org.apache.log4j.Category;

public class OverlayAlways implements Overlay {
    static Category cat =
        Category.getInstance(OverlayAlways.class.getName());

    public OverlayAlways() {
    }

    public void overlay(Control c, AlephDoc ad, AlephDoc adex, Hashtable ht)
        throws OverlayException {
        cat.debug("overlay(): overlay the record");
    }
}
