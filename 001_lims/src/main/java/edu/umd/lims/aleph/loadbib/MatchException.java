/*
 * Checked exception that a match implementation throws, optionally with a message.
 */
package edu.umd.lims.aleph.loadbib;

public class MatchException extends Exception {
    public MatchException() {
    }

    public MatchException(String s) {
        super(s);
    }
}
