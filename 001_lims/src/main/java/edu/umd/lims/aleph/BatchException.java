/*
 * Checked exception that can carry returned error text and an exit code.
 */
package edu.umd.lims.aleph;

public class BatchException extends Exception {

  /** error text */
  public String strErr = "";

  /** exit code */
  public int nRet = -1;

  public BatchException() {
    super();
  }
  public BatchException(String sz) {
    super(sz);
  }
  /**
   * Other constructors leave strErr empty and nRet at -1.
   */
  public BatchException(String sz, String strReturned, int n) {
    super(sz);
    strErr = strReturned;
    nRet = n;
  }
}
