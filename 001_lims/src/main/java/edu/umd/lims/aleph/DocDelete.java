package edu.umd.lims.aleph;

import edu.umd.lims.util.ErrorHandling;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Delete all records in a list
 */
public class DocDelete {

   static {
     cat = Category.getInstance(DocDelete.class.getName());
   }

  /** logging category */
  static Category cat;
  
   /**
    * Read list of document numbers from stdin
    * @param args Command line arguments
    */
   public static void main(String[] args) {

      // initialize logging
      ErrorHandling.setDefaultLogging();

      // get library and server parameters (for batch processing)
      Properties pr = System.getProperties();
      String strLibrary = pr.getProperty("docdelete.library", null);
      String strServer = pr.getProperty("docdelete.server", null);

      // verify and save the library name in uppercase
      if (strLibrary == null) {
         System.err.println("docdelete.library parameter is required");
         // Exits before connecting if either property is missing.
         System.exit(1);
      }
      strLibrary = strLibrary.toUpperCase();

      // verify server name
      if (strServer == null) {
        System.err.println("docdelete.server parameter is required");
        System.exit(1);
      }

      // open server connection
      String[] rgstrUserUtility = JAlephApi.getUserUtility();
      // Elements 0 and 1 from getUserUtility are passed as the user name and password.
      JAlephApi api = null;

      // open server connection and check for aleph problems
      try {
        api = new JAlephApi(strServer, strLibrary, rgstrUserUtility[0], rgstrUserUtility[1]);
        // A probe read of doc 000000000 tests the connection. A "Record does not exist" reply
        // counts as success; any other error exits with code 1.
        api.doGetDoc("000000000");
      } catch (Exception e) {
        if (!String.valueOf(e.getMessage()).startsWith("Record does not exist")) {
          System.err.println("Unable to open server connection: " + e.getMessage());
          System.exit(1);
        }
      }

      // open the input stream
      try {

        // read input stream (to eof)
        String strDocNum;
        BufferedReader brIn = new BufferedReader(new InputStreamReader(System.in));
        while ((strDocNum = brIn.readLine()) != null) {
           // Only lines of exactly 9 characters are taken as doc numbers; others are skipped
           // without a message.
           if (strDocNum.length() != 9) {
              continue;
           }

           // get document
           AlephDoc doc = null;
           // A failed read or delete is reported and the next line is processed. Only a failure
           // reading stdin stops the run.
           try {
              doc = api.doGetDoc(strDocNum);
           } catch (Exception e) {
              System.err.println("Error reading doc " + strDocNum + ": " + e.getMessage());
              continue;
           }

           // delete document!
           Table t;
           try {
              t = api.doDeleteDoc(doc);
              // A null table means the delete succeeded, and the doc number plus library go to
              // stdout. Otherwise the entries of column 2 of the table go to stderr.
              if (t == null) {
                 System.out.println(strDocNum + strLibrary);
              } else {
                 System.err.println("Doc not deleted " + strDocNum);
                 String[] sz = t.getColumn(2);
                 for (int i = 0; i < sz.length; i++) {
                    System.err.println(" " + sz[i]);
                 }
              }
           } catch (Exception e) {
              System.err.println("Error deleting doc " + strDocNum + ": " + e.getMessage());
           }
        }
      } catch (IOException e) {
         System.err.println("Error reading docnums");
         System.err.println(ErrorHandling.getStackTrace(e));
         System.exit(1);
      }

      // exit
      System.exit(0);
   }
}
