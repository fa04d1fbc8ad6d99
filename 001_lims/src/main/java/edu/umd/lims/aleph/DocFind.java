/*
 * Runs a CCL query against one Aleph library and prints the IDs of the matching records. main
 * takes the library and the query from system properties. A query of "-" means one query per
 * non-blank stdin line, each passed to doWork in turn. For each query, doWork starts a PRet03 job
 * that writes into a fresh scratch pipe and a Read thread that drains it, with both sharing one
 * monitor. It then waits until both threads report done, deletes the pipe and merges the lines
 * read into a sorted set. That set removes IDs found by more than one query, and main prints it at
 * the end.
 */
package edu.umd.lims.aleph;

import edu.umd.lims.util.ErrorHandling;
import edu.umd.lims.util.MPBatchThread;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Category;

/**
 *  Find records that match a search query within a particular library.
 *  Return a list of matching records IDs.
 *
 */
public class DocFind
{
    static Category cat = Category.getInstance(DocFind.class.getName());

    /**
     * Set by main before doWork is called; doWork reads strLibrary to build its batch object.
     */
    public static String strLibrary = null;
    public static String strCcl = null;

    /**
     * A TreeSet, so IDs from every query end up sorted and unique; each element already ends in a
     * newline added by Read, which is why main prints with print rather than println.
     */
    public Set sDocNums = new TreeSet();

    /**
     * Drains the scratch pipe while p_ret_03 writes into it. Each line, with its newline, becomes
     * one set element, so identical lines collapse into one.
     */
    class Read extends MPBatchThread
    {
        public Category cat = DocFind.cat;

        public String strInFile = null;
        /**
         * Unordered per-thread set; ordering only happens when doWork merges it into the outer
         * TreeSet.
         */
        public Set sDocNums = new HashSet();

        public void doWork ()
        {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(strInFile)));
                String strLine;
                while ((strLine = in.readLine()) != null)
                    sDocNums.add(strLine + "\n");
                in.close();
            }
            catch (Exception ex)
            {
                // Stored rather than thrown, so doWork can rethrow it on its own thread once both
                // workers have finished.
                exception = ex;
            }
        }


        public Read (Object oSync, String strInFile)
        {
            super(oSync);
            this.strInFile = strInFile;
        }
    }

    public void doWork (String strQueryString)
    {
        try
        {
            // A new batch object per call gives each query its own scratch pipe.
            JAlephBatch b = new JAlephBatch(strLibrary);

            String strInFile = b.createScratchPipe(b.strScratchDir);

            // Monitor shared by both worker threads and the wait loop below.
            Object oWaitSync = new Object();

            PRet03 pRet03 = new PRet03(oWaitSync, b, strQueryString, strInFile);
            pRet03.setName("p_ret_03");
            Read read = new Read(oWaitSync, strInFile);
            read.setName("Read");

            synchronized (oWaitSync)
            {
                pRet03.start();
                read.start();

                // Both flags are re-checked after every wake-up, so the wait ends only when both
                // threads are done, not on the first notification.
                while (!read.fDone || !pRet03.fDone)
                {
                    oWaitSync.wait();
                }
            }

            // Deleted before any stored exception is rethrown, so a failed job still removes its
            // pipe.
            b.deleteScratchPipe(strInFile);

            // a failed job or read fails the run
            if (pRet03.exception != null) throw pRet03.exception;
            if (read.exception != null) throw read.exception;

            // Results are merged only when both the job and the read succeeded.
            sDocNums.addAll(read.sDocNums);
        }
        catch (Exception ex)
        {
            System.err.println("Error in DocFind:\n" + ErrorHandling.getStackTrace(ex));
            // Any failure ends the whole process with status 1, so later stdin queries are not run
            // and nothing is printed.
            System.exit(1);
        }
    }

    public static void main (String args[]) throws IOException
    {
        ErrorHandling.setDefaultLogging();

        Properties p = System.getProperties();
        strLibrary = p.getProperty("docfind.library", null);
        strCcl = p.getProperty("docfind.ccl", null);

        if (strLibrary == null)
        {
            System.err.println("docfind.library parameter is required");
            System.exit(1);
        }
        // Library codes are uppercased, so "abc01" and "ABC01" behave the same.
        strLibrary = strLibrary.toUpperCase();

        if (strCcl == null)
        {
            System.err.println("docfind.ccl parameter is required");
            System.exit(1);
        }

        DocFind header = new DocFind();

        if (strCcl.equals("-"))
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String strLine = null;
            while((strLine = in.readLine()) != null)
            {
                // Lines are trimmed, and blank lines are skipped rather than sent as empty
                // queries.
                strLine = strLine.trim();
                if (!strLine.equals(""))
                    header.doWork(strLine);
            }
        }
        else
        {
            header.doWork(strCcl);
        }

        Iterator iDocNums = header.sDocNums.iterator();
        while (iDocNums.hasNext())
            System.out.print(iDocNums.next());

        System.exit(0);
    }

}
