/*
 * Reads a MARC input file, gathers the invoice numbers held in 980 subfield f, and asks the Aleph
 * server whether each one already exists for the configured vendor code. The numbers go into a
 * sorted set first, so each distinct invoice is queried once, in sorted order. A successful GET
 * means the invoice exists and sets the exit status to 1, while error code 11 means it was not
 * found. Any other failure, including missing arguments, ends the run with a stack trace and
 * status 1.
 */
package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.aleph.AlephApplicationException;
import edu.umd.lims.aleph.AlephDoc;
import edu.umd.lims.aleph.GenInvoice;
import edu.umd.lims.aleph.JAlephApi;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

/**
* Class which checks whether the invoices referenced in a MARC file
* already exist in Aleph.
*/
public class PromptCatCheck {
  static Category cat = Category.getInstance(PromptCatCheck.class.getName());

  /**
  *  The program expects two arguments in the form: a configuration file and
  *  an input file.
  *
  *  Exits with status 1 if any invoice already exists or an error occurs.
  */
  public static void main (String args[]) throws IOException {

    int nExit = 0;

    try {

      Category root = Category.getRoot();

      PatternLayout layout = new PatternLayout("%m%n");

      root.addAppender(new ConsoleAppender(layout));
      // At INFO priority, the debug output of the configuration below is not printed.
      root.setPriority(Priority.INFO);


      String strConfig = args[0];
      String strIn = args[1];


      Config config = new Config();
      config.parse(strConfig);

      cat.debug(config);


      String strVendorCode = (String) config.hAuxiliary.get("vendor.code");


      JAlephApi api = new JAlephApi(config.strLoadtoServer, config.strLoadtoAdmLibrary, config.strLoadtoUser, config.strLoadtoPassword);

      FileInputStream fInput = new FileInputStream(strIn);

      AlephDoc aleph = new AlephDoc();
      aleph.setInputStreamMarc(config.strLoadtoLibrary, fInput);


      cat.info("Extracting invoices");
      // Repeated invoice numbers collapse here, so three records whose 980 $f is "A1 " give one
      // check of "A1" once trimmed.
      TreeSet iNumbers = new TreeSet();

      while(aleph.readRecord()) {

        aleph.resetFld();

        if (aleph.nextFld("980") && aleph.nextSfld("f")) {
          String strInvoiceNumber = aleph.getSfld().trim();

          iNumbers.add(strInvoiceNumber);
        }

      }

      cat.info("Checking for existing invoices");

      for (Iterator iIn = iNumbers.iterator(); iIn.hasNext();) {

        String strInvoiceNumber = (String) iIn.next();

        cat.info("  " + strInvoiceNumber);

        try {


          GenInvoice invoice = new GenInvoice();

          invoice.vendor_code = strVendorCode;

          invoice.invoice_number = strInvoiceNumber;


          api.doGenInvoice(JAlephApi.GENINVOICE_GET, invoice);

          // Checking goes on after a hit so that every existing invoice is logged.
          nExit = 1;

          cat.info("    invoice exists");

        }
        catch (AlephApplicationException exc) {

          // anything other than "no invoice" is an error
          if (exc.lErrCode != 11) {
            throw exc;
          }
        }


      }



    }
    catch(Exception exc) {
      exc.printStackTrace();
      nExit = 1;
    }

    System.exit(nExit);
  }
}
