/*
 * Loads records from stdin into an Aleph library through JAlephApi. It reads the library, server
 * and action ("update" or "append") from system properties and logs in with the credentials from
 * getUserUtility. It probes the connection by fetching document 000000000 before any record is
 * loaded. Each record parsed by AlephDoc is sent with doUpdateDoc, and the resulting number is
 * printed. A failure on one record is reported to stderr and loading goes on, while a read error
 * on stdin ends the run with status 1.
 */
package edu.umd.lims.aleph;

import edu.umd.lims.util.ErrorHandling;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Category;

public class DocLoad
{
    static Category cat = Category.getInstance(DocLoad.class.getName());

    public static void main (String args[])
    {
        ErrorHandling.setDefaultLogging();

        Properties p = System.getProperties();

        String strLibrary = p.getProperty("docload.library", null);
        String strServer = p.getProperty("docload.server", null);
        String strAction = p.getProperty("docload.action", null);

        if (strLibrary == null)
        {
            System.err.println("docload.library parameter is required");
            System.exit(1);
        }
        strLibrary = strLibrary.toUpperCase();

        if (strServer == null)
        {
            System.err.println("docload.server parameter is required");
            System.exit(1);
        }

        if (strAction == null)
        {
            System.err.println("docload.action parameter is required");
            System.exit(1);
        }
        // Only these two exact, case-sensitive values are accepted.
        if (!strAction.equals("update") && !strAction.equals("append"))
        {
            System.err.println("docload.action parameter is invalid");
            System.exit(1);
        }

        // Only the first two elements are used, as login id and password.
        String[] userUtility = JAlephApi.getUserUtility();
        String strLoginId = userUtility[0];
        String strLoginPw = userUtility[1];

        JAlephApi api = null;
        try
        {
            api = new JAlephApi(strServer, strLibrary, strLoginId, strLoginPw);

            // Check the connection
            api.doGetDoc("000000000");
        }
        catch (Exception ex)
        {
            // A "Record does not exist" error means the server answered, so it counts as a working
            // connection; String.valueOf turns a null message into "null" so the check cannot
            // throw.
            if (!String.valueOf(ex.getMessage()).startsWith("Record does not exist"))
            {
                System.err.println("Unable to open server connection: " + ex.getMessage());
                System.exit(1);
            }
        }

        try
        {
            AlephDoc doc = new AlephDoc();
            doc.setInputStream(new BufferedInputStream(System.in));

            // readRecord returns false at end of input, which ends the loop.
            while (doc.readRecord())
            {
                // In append mode every record's number is replaced with 000000000 before the
                // update call, so its original number from the input is not used.
                if (strAction.equals("append"))
                    doc.strDocNum = "000000000";
                try
                {
                    AlephDoc docUpdated = api.doUpdateDoc(JAlephApi.UPDATE_UPDATE, doc);
                    // One output line per loaded record: the returned doc number followed directly
                    // by the library code, with no separator.
                    System.out.println(docUpdated.strDocNum + strLibrary);
                }
                catch (Exception ex)
                {
                    // Per-record failures are only reported; the loop moves on to the next record.
                    System.err.println("Error loading doc: ");
                    System.err.println(doc.strDocNum + strLibrary + " [" + doc.getTitle() + ']');
                    System.err.println(ex.getClass().getName());
                    System.err.println(ex.getMessage());
                }
            }
        }
        catch (IOException ex)
        {
            System.err.println("Error reading docs");
            System.err.println(ErrorHandling.getStackTrace(ex));
            System.exit(1);
        }

        System.exit(0);
    }
}
