/*
 * Scans a library's Z00 records over JDBC in parallel and prints the doc numbers whose fields
 * match a regex, or do not match when docmatch.reverse is not "false". main splits the work either
 * as a list of doc numbers read from stdin or as a numeric range, where a stop of 0 means the
 * highest number in Z00. run cuts the work into up to ten chunks, each held in its own Param with
 * its own connection, and hands the threads to MPBatch.run on a shared monitor. Every ReadZ00 adds
 * qualifying numbers to one synchronized sorted set. run prints that set after the thread counts
 * are summed.
 */
package edu.umd.lims.aleph;

import edu.umd.lims.aleph.jdbc.Util;
import edu.umd.lims.util.ErrorHandling;
import edu.umd.lims.util.MPBatch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

/**
 * Scan records looking for docs that match a regex pattern.
 * Return a list of matching records IDs.
 */
public class DocMatch
{
    static Category cat = Category.getInstance(DocMatch.class.getName());

    /**
     * Passed as the step argument to the range form of ReadZ00.read.
     */
    static long READZ00_INC = 10000;

    /**
     * Per-thread work description: the connection belongs to that thread and is closed by it,
     * while sDocNums is the one set shared by all threads.
     */
    class Param
    {
        Object oSync;
        Connection c;
        long lStart;
        long lStop;
        Vector vDocList;
        Set sDocNums;
        String strMatch;
        /**
         * True keeps docs with a matching field; false keeps docs with none.
         */
        boolean bMatch;
    }

    static class MPBatchThread extends edu.umd.lims.util.MPBatchThread
    {
        Param p;
        long lDocsRead = 0;

        public void doWork ()
        {
            ReadZ00 reader = new ReadZ00(p);

            try
            {
                try
                {
                    // A non-null doc list selects list mode; the range fields are used only when
                    // it is null.
                    if (p.vDocList != null)
                        reader.read(p.c, p.vDocList);
                    else
                        reader.read(p.c, p.lStart, p.lStop, READZ00_INC);
                }
                finally
                {
                    // Closed in finally so the connection is released even when the read fails; an
                    // exception from close is also caught below.
                    p.c.close();
                }
            }
            catch (Exception ex)
            {
                exception = ex;
            }

            // Copied even after a failure, so the total in run reflects partial reads.
            lDocsRead = reader.lDocsRead;

            cat.debug("[" + getName() + "]\n"
                + "Docs read:  " + lDocsRead + "\n"
                + "Docs error: " + reader.lDocsError);
        }

        public MPBatchThread (Param p)
        {
            super(p.oSync);
            this.p = p;
        }
    }

    private static class ReadZ00 extends edu.umd.lims.aleph.jdbc.ReadZ00
    {
        Param p = null;
        Pattern pMatch;

        public void handleDoc (AlephDoc doc)
        {
            try
            {
                // Fields are walked from the start, and the loop stops at the first matching
                // field.
                doc.resetFld();
                boolean fMatch = false;
                while (!fMatch && doc.nextFld())
                {
                    // matches() needs the whole raw field to match, so a pattern "abc" only hits a
                    // field that is exactly "abc" in any case; ".*abc.*" is needed for a
                    // substring.
                    if (pMatch.matcher(doc.strRawData).matches())
                        fMatch = true;
                }
                // Keeps the doc when fMatch equals bMatch; with reverse set, bMatch is false and
                // only docs with no matching field are added.
                if ((fMatch && p.bMatch) || (!fMatch && !p.bMatch))
                    p.sDocNums.add(doc.strDocNum);
            }
            catch (Exception ex)
            {
                // A doc that throws is moved from the read count to the error count.
                lDocsRead--;
                lDocsError++;
                handleException(doc.strDocNum, ex);
            }
        }

        public void handleException (String strDocNum, Exception ex)
        {
            cat.error("Error reading doc " + strDocNum + ": " + ex.getMessage());
        }

        public void groupDone ()
        {
            if (cat.isDebugEnabled())
                cat.debug("Last doc: " + strDocNum + " [" + Thread.currentThread().getName() + ']');
        }


        public ReadZ00 (Param p)
        {
            this.p = p;
            // Compiled once per reader, case-insensitive.
            pMatch = Pattern.compile(p.strMatch, Pattern.CASE_INSENSITIVE);
        }

    }

    void run (String strLibrary, long lStart, long lStop, Vector vDocList, int iThreads, String strMatch, boolean bMatch) throws Exception
    {
        // Synchronized because every thread adds to it at once; the TreeSet prints doc numbers in
        // string order.
        Set sDocNums = Collections.synchronizedSortedSet(new TreeSet());

        // At most ten threads, each with its own database connection.
        if (iThreads > 10) iThreads = 10;

        Vector vThreads = new Vector();
        Object oSync = new Object();

        if (vDocList != null)
        {
            // More threads than docs falls back to a single thread, e.g. 3 docs with 5 threads
            // gives 1.
            if (iThreads > vDocList.size()) iThreads = 1;
            // Chunk size: 25 docs on 4 threads gives 25/4+1 = 7, so chunks of 7, 7, 7 and 4; the
            // number of chunks can end up below iThreads.
            long lInc = (long)vDocList.size()/iThreads + 1;

            int i = 0;
            // Removes entries from the caller's vector, which is empty once this loop ends.
            while (vDocList.size() > 0)
            {
                i++;
                Vector v = new Vector();
                for (long r = 0; (r < lInc && vDocList.size() > 0); r++)
                    v.add(vDocList.remove(0));

                Param p = new Param();
                p.oSync = oSync;
                p.c = Util.getConnection(strLibrary);
                p.vDocList = v;
                p.sDocNums = sDocNums;
                p.strMatch = strMatch;
                p.bMatch = bMatch;
                MPBatchThread t = new MPBatchThread(p);
                t.setName("ReadZ00 (" + i + ": " + v.elementAt(0));
                vThreads.add(t);
            }
        }

        else
        {
            // More threads than numbers in the range falls back to one thread.
            if (iThreads > (lStop-lStart+1)) iThreads = 1;
            // Example: start 1, stop 100, 4 threads gives (101-1+1)/4+1 = 26, so the threads get
            // 1-27, 27-53, 53-79 and 79-101.
            long lInc = (lStop+1-lStart+1)/iThreads + 1;

            long lStartThread = lStart;
            long lStopThread = lStart + lInc;;
            if (lStopThread > lStop+1)
                lStopThread = lStop+1;

            int i = 0;
            while (lStartThread < lStop+1)
            {
                i++;
                Param p = new Param();
                p.oSync = oSync;
                p.c = Util.getConnection(strLibrary);
                p.lStart = lStartThread;
                p.lStop = lStopThread;
                p.vDocList = null;
                p.sDocNums = sDocNums;
                p.strMatch = strMatch;
                p.bMatch = bMatch;
                MPBatchThread t = new MPBatchThread(p);
                t.setName("ReadZ00 (" + i + ": " + lStartThread + '-' + lStopThread + ')');
                vThreads.add(t);

                // Each thread's stop becomes the next one's start, and the last stop is capped at
                // lStop+1.
                lStartThread = lStopThread;
                lStopThread = lStartThread + lInc;
                if (lStopThread > lStop+1)
                    lStopThread = lStop+1;
            }
        }

        // Once MPBatch.run returns, the per-thread counts and the shared set are read below.
        MPBatch.run(oSync, vThreads);

        long lDocsRead = 0;
        for (int i=0; i<vThreads.size(); i++)
        {
            MPBatchThread t = (MPBatchThread)vThreads.elementAt(i);
            lDocsRead += t.lDocsRead;
        }

        cat.debug("Total docs read: " + lDocsRead);

        Iterator iDocNums = sDocNums.iterator();
        while (iDocNums.hasNext())
            System.out.println(((String)iDocNums.next()) + strLibrary);
    }

    public static void main (String args[])
    {
        try
        {
            DocMatch docMatch = new DocMatch();

            Properties p = System.getProperties();
            String strLibrary = p.getProperty("docmatch.library", null);
            // Stop defaults to 0, which main replaces with the highest doc number in Z00.
            String strStart = p.getProperty("docmatch.start", "1");
            String strStop = p.getProperty("docmatch.stop", "0");
            String strThreads = p.getProperty("docmatch.threads", "1");
            String strMatch = p.getProperty("docmatch.match", null);
            String strReverse = p.getProperty("docmatch.reverse", "false");
            String strDebug = p.getProperty("docmatch.debug", "false");
            String strDocList = p.getProperty("docmatch.doclist", "false");

            if (strDebug != null && strDebug.equals("true"))
                ErrorHandling.setDebugLogging("System.err");
            else
                ErrorHandling.setDefaultLogging("System.err");

            // A non-numeric value throws here and ends the run with status 1.
            int iThreads = new Integer(strThreads).intValue();

            if (strLibrary == null)
                throw new Exception("docmatch.library parameter is required");

            if (strMatch == null)
                throw new Exception("docmatch.match parameter is required");

            strLibrary = strLibrary.toUpperCase();
            // Any reverse value other than exactly "false" turns on reverse mode.
            boolean bMatch = strReverse.equals("false");

            // List mode ignores start and stop and reads doc numbers from stdin.
            if (strDocList.equals("true"))
            {
                // Put doc nums into list
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                Vector vDocList = new Vector();
                String strLine = null;
                Object oSync = null;
                // a line too short to hold a doc number, such as a trailing blank one, is skipped
                while ((strLine = in.readLine()) != null)
                    if (strLine.length() >= 9)
                        vDocList.add(strLine.substring(0,9));
                // The 0, 0 range is ignored because a non-null list is passed.
                docMatch.run(strLibrary, 0, 0, vDocList, iThreads, strMatch, bMatch);
            }
            else
            {
                long lStart = new Long(strStart).longValue();
                long lStop = new Long(strStop).longValue();

                // Use max doc number in Z00 if stop not provided
                if (lStop == 0)
                {
                    Connection c = Util.getConnection(strLibrary);
                    // Uses a short-lived connection of its own, closed before the worker
                    // connections are opened.
                    lStop = ReadZ00.getMax(c);
                    c.close();
                }
                docMatch.run(strLibrary, lStart, lStop, null, iThreads, strMatch, bMatch);
            }
        }
        catch (Exception ex)
        {
            // Every failure, including missing parameters, prints a stack trace and exits with
            // status 1.
            ex.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Holds a DocMatch in a final field.
     */
    static final class DocMatchHolder
    {
        final DocMatch docMatch;

        DocMatchHolder(DocMatch docMatch)
        {
            this.docMatch = docMatch;
        }
    }
}
