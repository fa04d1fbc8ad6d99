/*
 * Checked exception with an optional message and, unlike AlephApplicationException, no error code.
 */
package edu.umd.lims.aleph;

public class AlephConnectionException extends Exception {

  public AlephConnectionException() {
    super();
  }
  public AlephConnectionException(String sz) {
    super(sz);
  }
}
