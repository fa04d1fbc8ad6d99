/*
 * Overlay policy that refuses every overlay: after logging, it always throws OverlayException with
 * a fixed message.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;

import org.apache.log4j.Category;

public class OverlayNever implements Overlay {
    static Category cat =
        Category.getInstance(OverlayNever.class.getName());

    public OverlayNever() {
    }

    public void overlay(Control c, AlephDoc ad, AlephDoc adex, Hashtable ht)
        throws OverlayException {

        cat.debug("overlay(): don't overlay the record");
        throw new OverlayException("Configuration set to never overlay");
    }
}
