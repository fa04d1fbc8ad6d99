package edu.umd.lims.aleph;

/**
 * Error reported by Aleph. lErrCode stays -1 unless the two-argument constructor supplies a code.
 */
public class AlephApplicationException extends Exception {

  /** Aleph error code that generated exception */
  public long lErrCode = -1;

  public AlephApplicationException() {
    super();
  }
  public AlephApplicationException(String sz) {
    super(sz);
  }
  
  /**
   * Constructor.
   * @param sz error text
   * @param l Aleph error code
   */
  public AlephApplicationException(String sz, long l) {
    super(sz);
    lErrCode = l;
  }
}
