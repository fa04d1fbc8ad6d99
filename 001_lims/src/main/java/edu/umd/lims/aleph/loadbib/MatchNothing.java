/*
 * Match implementation that never searches: each call returns a new empty Vector, so no incoming
 * record has existing matches.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Category;

public class MatchNothing implements Match {
    static Category cat =
        Category.getInstance(MatchNothing.class.getName());

    public MatchNothing() {
    }

    public Vector match(Control c, AlephDoc ad, Hashtable ht)
        throws MatchException {

        cat.debug("match(): return an empty list of matches");
        return new Vector();
    }

}
