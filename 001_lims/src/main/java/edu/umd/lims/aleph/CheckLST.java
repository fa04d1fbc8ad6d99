package edu.umd.lims.aleph;

import edu.umd.lims.aleph.jdbc.ReadZ00;
import edu.umd.lims.aleph.jdbc.Util;

import java.sql.Connection;

/**
 * Reads the records of an Aleph library and prints the doc number and
 * library of each record whose first LST field has subfield a "READY".
 */
public class CheckLST extends ReadZ00 {

  /** library code, appended to each printed doc number */
  public static String strLibrary = null;

  /**
   * Handle document read from the database
   * @param doc document read from database
   */
  public void handleDoc(AlephDoc doc) {

    // check the first LST field in doc
    doc.resetFld();
    // The status is trimmed and compared without regard to case, so " ready " also matches.
    if (doc.nextFld("LST")) {

      // get first subfield
      if (doc.nextSfld("a")) {
        String strStatus = doc.getSfld().trim();
        if (strStatus.equalsIgnoreCase("READY")) {
          // The doc number is followed directly by the library code, with no separator.
          System.out.println(doc.strDocNum + strLibrary);
        }
      }
    }
  }

  /**
   * Read all records in the library
   * @param args Command line arguments
   */
  public static void main(String[] args) {

    // exit code
    int nExitCode = 0;

    // Any failure, including a missing checklst.library property, is printed and ends with exit
    // code 1.
    try {

        // library
        strLibrary = System.getProperties().getProperty("checklst.library", null);
        if (strLibrary == null) {
          throw new Exception("checklst.library parameter is required");
        }
        strLibrary = strLibrary.toUpperCase();

        // get database connection
        Connection con = Util.getConnection(strLibrary);

        // create object
        CheckLST checkLst = new CheckLST();

        // read all records
        checkLst.read(con, 100);
    } catch (Exception e) {
        e.printStackTrace();
        nExitCode = 1;
    }
    System.exit(nExitCode);
  }
}
