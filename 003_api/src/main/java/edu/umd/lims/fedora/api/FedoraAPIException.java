/*
 * Checked exception for API failures, carrying a message and optionally the underlying cause.
 */
package edu.umd.lims.fedora.api;

public class FedoraAPIException extends java.lang.Exception {

    public FedoraAPIException(String message) {
        super(message);
    }

    /**
     * Keeps the wrapped cause, such as a remote call failure, in the stack trace.
     */
    public FedoraAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
