package edu.umd.lims.aleph.loadbib;

/**
  Thrown when a record is not to be overlaid
*/
public class OverlayException extends Exception {
    public OverlayException() {
    }
    /**
     * The message gives the reason the overlay was refused.
     */
    public OverlayException(String s) {
        super(s);
    }
}
