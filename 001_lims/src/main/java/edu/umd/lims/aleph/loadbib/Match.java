package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephDoc;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Finds existing bib records matching an incoming record. An empty Vector means no match.
 */
public interface Match {

    long MAX_MATCHES = 10L; // maximum number of matches

    /**
     * find matches in the database for the incoming record d
     * 
     * @return Vector of matching bib records
     */
    Vector match(Control c, AlephDoc d, Hashtable ht) throws MatchException;

}
