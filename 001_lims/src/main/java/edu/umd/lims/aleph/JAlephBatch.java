package edu.umd.lims.aleph;

import edu.umd.lims.util.ErrorHandling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 *  This class allows the user to invoke batched Aleph background jobs.
 *
 *
 */
public class JAlephBatch {
    /** Logging category. */
    static Category cat = Category.getInstance(JAlephBatch.class.getName());

    // Input file types for pPrint03().
    /** Expected input file format is MARC */
    public static final int FILETYPE_MARC = 0;

    /** Expected input file format is Aleph sequential. */
    public static final int FILETYPE_ALEPHSEQ = 1;

    /**
     * Shared by every instance, so scratch names are created one at a time across the whole JVM;
     * the delete methods do not take this lock.
     */
    public static Object oSync = new Object();

    /**
     * Stored upper-case by the constructor; getEnv and util13a pass it lower-case.
     */
    public String strLibrary; // Aleph library
    /**
     * Filled by getEnv in the constructor, which throws if any of these comes back empty, so they
     * are non-empty once construction succeeds.
     */
    public String strProcDir; // aleph_proc
    public String strScratchDir; // data_scratch
    public String strAlepheScratchDir; // alephe_scratch

    /**
     * Set in the constructor before any getEnv call; every helper below launches processes through
     * it.
     */
    public Runtime r;


    /**
     * Performs a blocking read of the contents of a stream and return it as a
     * String.
     * @param is InputStream to read.
     * @return Contents of the InputStream, as a String.
     * @exception java.io.IOException
     */
    public static String collectInputStream(InputStream is) throws IOException {
        // Reads one byte at a time and maps each byte to the char of the same value, so bytes
        // above 127 become Latin-1 characters rather than being decoded as UTF-8. It reads until
        // end of stream, so it blocks until the child closes its end; an empty stream gives an
        // empty string.
        StringBuffer sb = new StringBuffer();
        int cTemp;
        while( (cTemp = is.read()) != -1 ){
            // Exclude control characters except for newline and tab.
            if (Character.isISOControl((char)cTemp)
                    && ((char)cTemp != '\n')
                    && ((char)cTemp != '\t')){
                // isISOControl also matches carriage return, so CRLF output comes back with bare
                // newlines; bytes 0x7F to 0x9F are dropped as well.
                continue;
            }
            sb.append( (char)cTemp );
        }
        return sb.toString();
    }


    /**
     * Collects a stream with collectInputStream on a thread of its own, started at once; after
     * join(), strText holds what was read, or the read's failure.
     */
    static class Collector extends Thread {
        InputStream is;
        String strText;

        Collector(InputStream is) {
            this.is = is;
            start();
        }

        public void run() {
            try {
                strText = JAlephBatch.collectInputStream(is);
            } catch (IOException e) {
                strText = e.toString();
            }
        }
    }


    /**
     * Creates a symbolic link in a scratch subdirectory, pointing to the given
     * file, so that the file can be passed to an Aleph shell script by a
     * scratch name.
     *
     * @param strInPath Real pathname of file.
     * @param strScratchDir Scratch directory in which to create the link.
     * @return Time-based filename (without its absolute path) of the link created
     * within the scratch area.
     * @throws BatchException If an error occurs creating the symbolic link.
     */
    public String createScratchFile(String strInPath, String strScratchDir) throws BatchException {
        String fPathName;
        synchronized (oSync)
        {
            // Get name of file associated with given path.
            String fRealName = (new File(strInPath)).getAbsolutePath();

            // Create a temporary file name based on the current time.
            fPathName = "batchtmp" + Long.toString((new Date()).getTime());

            // Create scratch path of temporary name.
            String fAbsoluteName = strScratchDir + '/' + fPathName;
            // Names have millisecond resolution, and the lock does not stop two calls in the same
            // millisecond from choosing the same name; the second call then fails here instead of
            // reusing the path.
            if ((new File(fAbsoluteName)).exists())
                throw new BatchException(fAbsoluteName + " already exists");



            // Run a Unix command to create a symbolic link from the caller's
            // requested name to our temporary name.
            String batCmd;
            batCmd = "ln -s " + fRealName + ' ' + fAbsoluteName;
            // The target is made absolute because a relative symlink target would be resolved
            // against the scratch directory, not the caller's working directory. The array form
            // runs ln without a shell, so paths with spaces stay single arguments; batCmd is only
            // for logging and the error message.
            String[] batArgs = { "ln", "-s", fRealName, fAbsoluteName };
            try
            {
                Process p = r.exec(batArgs);
                // exitValue is read only after waitFor; on a running process it throws
                // IllegalThreadStateException.
                p.waitFor();
                int result = p.exitValue();
                p.destroy();
                // A non-zero exit ends in the same BatchException as an exec or interrupt failure.
                if (result != 0) throw new Exception();
                cat.debug(batCmd);
            }
            catch(Exception e)
            {
                cat.error("createScratchFile error:\n" + ErrorHandling.getStackTrace(e));
                throw new BatchException("Unable to create scratch link: " + batCmd);
            }
        }
        // Only the bare name is returned; callers must join it with the same scratch directory, as
        // deleteScratchFile does.
        return fPathName;
    }


    /**
     * Creates a temporary file within a scratch subdirectory.
     *
     * @param strScratchDir Scratch directory in which to create the file.
     * @return Time-based filename (without its absolute path) of file created within the
     * scratch area.
     * @throws BatchException If an error occurs creating the file.
     */
    public String createScratchFile(String strScratchDir) throws BatchException {
        String fPathName;
        synchronized (oSync)
        {

            // Create a temporary file name based on the current time.
            fPathName = "batchtmp" + Long.toString((new Date()).getTime());

            // Create scratch path of temporary name.
            String fAbsoluteName = strScratchDir + '/' + fPathName;
            // Same collision check as the link variant: a name already taken in this millisecond
            // throws.
            if ((new File(fAbsoluteName)).exists())
                throw new BatchException(fAbsoluteName + " already exists");



            // Run a Unix command to create an empty file with the temporary name.
            String batCmd;
            batCmd = "touch " + fAbsoluteName;
            String[] batArgs = { "touch", fAbsoluteName };
            try
            {
                Process p = r.exec(batArgs);
                p.waitFor();
                int result = p.exitValue();
                p.destroy();
                if (result != 0) throw new Exception();
                cat.debug(batCmd);
            }
            catch(Exception e)
            {
                cat.error("createScratchFile(String) error:\n" + ErrorHandling.getStackTrace(e));
                throw new BatchException("Unable to create scratch file: " + batCmd);
            }
        }
        return fPathName;
    }


    /**
     * Creates a named pipe file within a scratch subdirectory, for use in
     * reading/writing data to a background Aleph batch process.
     *
     * @param strScratchDir Scratch directory in which to create the pipe.
     * @return Full pathname of the pipe created within the
     * scratch area.
     * @throws BatchException If an error occurs creating the file.
     */
    public String createScratchPipe(String strScratchDir) throws BatchException {
        // Unlike the two scratch-file methods, this returns the full path and has no exists check;
        // mknod exits non-zero if the path is taken, which becomes a BatchException.
        String fPathName;
        synchronized (oSync)
        {
            // Create a temporary file name based on the current time.
            fPathName = strScratchDir + "/batchtmp" + Long.toString((new Date()).getTime());

            // Run a Unix command to create a named pipe with the temporary name.
            String batCmd;
            batCmd = "mknod " + fPathName + " p";
            String[] batArgs = { "mknod", fPathName, "p" };
            try
            {
                Process p = r.exec(batArgs);
                p.waitFor();
                int result = p.exitValue();
                p.destroy();
                if (result != 0) throw new Exception();
                cat.debug(batCmd);
            }
            catch(Exception e)
            {
                throw new BatchException("Unable to create scratch pipe: " + batCmd);
            }
        }
        return fPathName;
    }


    /**
     * Deletes a scratch filename
     *
     * @param scratchFileName Scratch file name.
     * @param strScratchDir Scratch directory containing the file.
     */
    public void deleteScratchFile(String scratchFileName, String strScratchDir) throws BatchException {
        String fAbsoluteName = strScratchDir + '/' + scratchFileName;
        String batCmd;
        batCmd = "rm " + fAbsoluteName;
        // rm on a symbolic link removes only the link, so the real file behind a scratch link is
        // kept.
        String[] batArgs = { "rm", fAbsoluteName };
        try
        {
            Process p = r.exec(batArgs);
            p.waitFor();
            int result = p.exitValue();
            p.destroy();
            if (result != 0) throw new Exception();
            cat.debug(batCmd);
        }
        catch(Exception e)
        {
            throw new BatchException("Unable to remove scratch file: " + batCmd);
        }
    }


    /**
     * Deletes a scratch pipe name
     *
     * @param scratchFileName Scratch file name of pipe.
     */
    public void deleteScratchPipe(String scratchFileName) throws BatchException {
        // Takes the full path, matching what createScratchPipe returns.
        String batCmd;
        batCmd = "rm " + scratchFileName;
        String[] batArgs = { "rm", scratchFileName };
        try
        {
            Process p = r.exec(batArgs);
            p.waitFor();
            int result = p.exitValue();
            p.destroy();
            if (result != 0) throw new Exception();
            cat.debug(batCmd);
        }
        catch(Exception e)
        {
            throw new BatchException("Unable to remove scratch pipe: " + batCmd);
        }
    }


    /**
     * Retrieves the value of an Aleph library's environment variable.
     *
     * @return Value of variable, or empty string if it could not be retrieved.
     */
    public String getEnv(String strName)
    {
        String envValue;
        try
        {
            envValue = strLibrary.toLowerCase();
            String[] envArgs = { "/lims/bin/get_env", envValue, strName };
            Process p = r.exec(envArgs);

            // stdout is drained before waitFor so a child with more output than the pipe holds
            // cannot stall.
            envValue = JAlephBatch.collectInputStream(p.getInputStream());

            p.waitFor();
            int result = p.exitValue();
            p.destroy();

            // A non-zero exit, like any exception below, yields an empty string, which the
            // constructor treats as a missing variable.
            if (result != 0) /* Error running script. */
                return "";

            // Only one trailing newline is removed; for example "abc\n\n" becomes "abc\n".
            if (envValue.endsWith("\n"))
                envValue = envValue.substring(0,envValue.length()-1);
            return envValue;
        }
        catch (Exception e)
        {
            return "";
        }
    }



    /**
     * Runs a csh shell script with the given first argument and throws
     * exceptions on error.
     *
     * @param scriptName Name of the script.  It is assumed that the script is
     * to be found in the aleph_proc directory, so only the base filename should be
     * specified, without any pathname.
     * @param scriptArgs First and only argument to script.  There is no option
     * to pass multiple arguments.
     * @return stdout output (returned as a String) of the script.
     * @exception IOException, BatchException, InterruptedException
     */
    private final String runBatch(String scriptName, String scriptArgs)
    throws IOException, InterruptedException, BatchException
    {
        return runBatch(scriptName, scriptArgs, true);
    }


    /**
     * Runs a csh shell script with the given first argument and throws
     * exceptions on error.
     *
     * @param scriptName Name of the script.  It is assumed that the script is
     * to be found in the aleph_proc directory, so only the base filename should be
     * specified, without any pathname.
     * @param scriptArgs First and only argument to script.  There is no option
     * to pass multiple arguments.
     * @param errorsAsExceptions if true, a non-zero return value of the script
     * is treated as failure.  If false, pass/fail status
     * is determined by checking to see if the script's stderr was empty.
     * @return stdout output (returned as a String) of the script.
     * @exception IOException, BatchException, InterruptedException
     */
    private final String runBatch(String scriptName, String scriptArgs,
            boolean errorsAsExceptions)
    throws IOException, InterruptedException, BatchException
    {
        // csh -f skips the user's startup files. All job parameters travel in one argument,
        // comma-separated, for example "LIB,batchtmp123,batchtmp124,04".
        String sArray[] = {
                "/bin/csh",
                "-f",
                strProcDir + '/' + scriptName,
                scriptArgs
        };

        if (cat.isDebugEnabled())
        {
            StringBuffer logString = new StringBuffer();
            for (int i=0; i< sArray.length; ++i)
            {
                if (i>0)
                    logString.append(" ");
                logString.append(sArray[i]);
            }
            cat.debug(logString.toString());
        }

        Process p = r.exec(sArray);
        // Both streams are read to end before waitFor, stderr on a thread of its own, so a child
        // that writes more than a pipe holds to either is not left waiting for a reader, and all
        // output is collected before the exit code is taken.
        Collector err = new Collector(p.getErrorStream());
        String output = JAlephBatch.collectInputStream(p.getInputStream());
        err.join();
        String errput = err.strText;

        if (cat.isDebugEnabled())
        {
            cat.debug("stdout: "+output);
            cat.debug("stderr: "+errput);
        }

        p.waitFor();
        int result = p.exitValue();
        cat.debug("return code = "+result);
        p.destroy();

        // With errorsAsExceptions the exit code alone decides and stderr is ignored. Without it
        // the exit code is ignored and any non-empty stderr fails, even a lone newline, since
        // newlines survive the filtering in collectInputStream.
        if (errorsAsExceptions && result != 0)
            throw new BatchException("Batch error; return="+result,errput,result);
        else if (!errorsAsExceptions && errput != null && !errput.equals(""))
            throw new BatchException("Batch error; return="+result,errput,result);

        return output;
    }


    /**
     * Runs a program with the given first argument and throws
     * exceptions on error.
     *
     * @param progName Name of the program.
     * @param progArgs First and only argument to program.  There is no option
     * to pass multiple arguments.
     * @param inputString String to provide as program input.
     * @return stdout output (returned as a String) of the program.
     * @exception IOException, BatchException, InterruptedException
     */
    private final String runGeneric(String progName, String progArgs,
            String inputString)
    throws IOException, InterruptedException, BatchException
    {
        // progArgs is passed as one argv element, spaces included.
        String sArray[] = {
                progName,
                progArgs
        };

        if (cat.isDebugEnabled())
        {
            StringBuffer logString = new StringBuffer();
            for (int i=0; i< sArray.length; ++i)
            {
                if (i>0)
                    logString.append(" ");
                logString.append(sArray[i]);
            }
            cat.debug(logString.toString());
        }

        Process p = r.exec(sArray);

        // When input is given it is written in full and stdin closed before output is read, so the
        // program sees end of input; getBytes uses the platform default charset.
        if (inputString != null) {
            OutputStream stdin = p.getOutputStream();
            stdin.write( inputString.getBytes() );
            stdin.flush();
            stdin.close();
        }

        Collector err = new Collector(p.getErrorStream());
        String output = JAlephBatch.collectInputStream(p.getInputStream());
        err.join();
        String errput = err.strText;

        if (cat.isDebugEnabled())
        {
            cat.debug("stdout: "+output);
            cat.debug("stderr: "+errput);
        }

        p.waitFor();
        int result = p.exitValue();
        cat.debug("return code = "+result);
        p.destroy();

        // Only stderr decides failure here; the exit code is logged and carried in the exception
        // but never checked on its own.
        if (errput != null && !errput.equals(""))
            throw new BatchException("Batch error; return="+result,errput,result);

        return output;
    }



    /**
     * Runs Aleph background job <i>p_file_01</i>.
     *
     * @param inPath The real pathname of the input file.
     * @param outPath The real pathname of the output file.
     * @return The output provided by the background job.
     * @throws BatchException if any non-zero shell script return code is
     * provided.
     */
    public String pFile01(String inPath, String outPath)
    throws IOException, InterruptedException, BatchException
    {
        String strInFile;
        String strOutFile;
        String strArgs;

        // Links are made before outPath exists; the output link dangles until createNewFile below,
        // which leaves an existing file unchanged.
        strInFile = createScratchFile(inPath, strScratchDir);
        strOutFile = createScratchFile(outPath, strScratchDir);

        // Create the output file before running the job.
        (new File(outPath)).createNewFile();

        // Run the script.
        strArgs = strLibrary + ',' + strInFile + ',' + strOutFile
                + ",04";
        String result;
        try {
            result = runBatch("p_file_01",strArgs);
        } finally {
            // Deleting removes the scratch links only; the files at inPath and outPath remain.
            deleteScratchFile(strInFile, strScratchDir);
            deleteScratchFile(strOutFile, strScratchDir);
        }

        return result;
    }


    /**
     * Runs Aleph background job <i>p_file_02</i>.
     *
     * @param inPath The real pathname of the input file.
     * @param outPath The real pathname of the output file.
     * @return The output provided by the background job.
     * @throws BatchException if any non-zero shell script return code is
     * provided.
     */
    public String pFile02(String inPath, String outPath)
    throws IOException, InterruptedException, BatchException
    {
        String strInFile;
        String strOutFile;
        String strArgs;

        strInFile = createScratchFile(inPath, strScratchDir);
        strOutFile = createScratchFile(outPath, strScratchDir);

        // Create the output file before running the job.
        (new File(outPath)).createNewFile();

        // Run the script.
        strArgs = strLibrary + ',' + strInFile + ','+ strOutFile
                + ",01";
        String result;
        try {
            result = runBatch("p_file_02",strArgs);
        } finally {
            deleteScratchFile(strInFile, strScratchDir);
            deleteScratchFile(strOutFile, strScratchDir);
        }

        return result;
    }


    /**
     * Runs Aleph background job <i>p_file_10_ansel</i>.
     *
     * This background job does not terminate with a zero return code, so
     * failure is detected by output on stderr.
     *
     * @param inPath The real pathname of the input file.
     * @param outPath The real pathname of the output file.
     * @return The output provided by the background job.
     * @throws BatchException if the shell script writes anything to stderr.
     */
    public String pFile10Ansel(String inPath, String outPath)
    throws IOException, InterruptedException, BatchException
    {
        String strInFile;
        String strOutFile;
        String strArgs;

        strInFile = createScratchFile(inPath, strScratchDir);
        strOutFile = createScratchFile(outPath, strScratchDir);

        // Create the output file before running the job.
        (new File(outPath)).createNewFile();

        // Run the script.
        strArgs = strLibrary + ',' + strInFile + ','+ strOutFile;
        // false: this job's exit code is not used, so only stderr output marks failure.
        String result;
        try {
            result = runBatch("p_file_10_ansel",strArgs,false);
        } finally {
            deleteScratchFile(strInFile, strScratchDir);
            deleteScratchFile(strOutFile, strScratchDir);
        }

        return result;
    }


    /**
     * Runs Aleph background job <i>p_file_08</i>, discarding rejected
     * records to /dev/null.
     *
     * @param inPath The real pathname of the input file.
     * @param outPath The real pathname of the output file.
     * @param options Options passed to the background job.
     * @return The output provided by the background job.
     * @throws BatchException if any non-zero shell script return code is
     * provided.
     */
    public String pFile08(String inPath, String outPath, String options)
    throws IOException, InterruptedException, BatchException
    {
        // Rejects go to /dev/null through a scratch link, like the other paths.
        return pFile08(inPath,outPath,"/dev/null",options);
    }


    /**
     * Runs Aleph background job <i>p_file_08</i>.
     *
     * @param inPath The pathname of the input file.
     * @param outPath The pathname of the output file.
     * @param rejPath The pathname of the reject file.  Pass '/dev/null' if
     * output from this file is to be discarded.
     * @param options Options passed to the background job.
     * @return The output provided by the background job.
     * @throws BatchException if any non-zero shell script return code is
     * provided.
     */
    public String pFile08(String inPath, String outPath, String rejPath,
            String options)
    throws IOException, InterruptedException, BatchException
    {
        String strInFile;
        String strOutFile;
        String strRejFile;
        String strArgs;

        strInFile = createScratchFile(inPath, strScratchDir);
        strOutFile = createScratchFile(outPath, strScratchDir);
        strRejFile = createScratchFile(rejPath, strScratchDir);

        // Create the output file before running the job.
        (new File(outPath)).createNewFile();
        // Run the script.
        strArgs = strLibrary + ',' + strInFile + ','+ strOutFile
                + ',' + strRejFile + ',' + options;
        String result;
        try {
            result = runBatch("p_file_08",strArgs);
        } finally {
            deleteScratchFile(strInFile, strScratchDir);
            deleteScratchFile(strOutFile, strScratchDir);
            deleteScratchFile(strRejFile, strScratchDir);
        }

        return result;
    }


    /**
     * Runs Aleph background job <i>p_file_12</i>.
     *
     * @param inPath The real pathname of the input file.
     * @param outPath The real pathname of the output file.
     * @return The output provided by the background job.
     * @throws BatchException if any non-zero shell script return code is
     * provided.
     */
    public String pFile12(String inPath, String outPath)
    throws IOException, InterruptedException, BatchException {
        String strInFile;
        String strOutFile;
        String strArgs;

        strInFile = createScratchFile(inPath, strScratchDir);
        strOutFile= createScratchFile(outPath, strScratchDir);

        // Run the script.
        strArgs = strLibrary + ',' + strInFile + ',' + "Eng" + ','
                + strOutFile
                + ',' + "M";
        // Unlike the other p_file jobs, outPath is not created here before the run.
        String result;
        try {
            result = runBatch("p_file_12",strArgs);
        } finally {
            deleteScratchFile(strInFile, strScratchDir);
            deleteScratchFile(strOutFile, strScratchDir);
        }

        return result;
    }


    /**
     * Runs Aleph background job <i>p_print_03</i> on a MARC input file.
     *
     * @param inPath File to display.
     * @param outPath The output file.
     * @return p_print_03 batch the stdout return.
     * @throws BatchException
     */
    public String pPrint03(String inPath, String outPath)
    throws IOException, InterruptedException, BatchException {
        return pPrint03( inPath, outPath, JAlephBatch.FILETYPE_MARC);
    }


    /**
     * Runs Aleph background job <i>p_print_03</i>.
     *
     * @param inPath File to display.
     * @param outPath The output file.
     * @param type FILETYPE_MARC or FILETYPE_ALEPHSEQ
     * @return p_print_03 batch the stdout return.
     * @throws BatchException
     */
    public String pPrint03(String inPath, String outPath, int type)
    throws IOException, InterruptedException, BatchException
    {
        // Set up parameter strings for calling shell script.
        String typeCode;
        // Any value other than FILETYPE_MARC, not only FILETYPE_ALEPHSEQ, selects "A".
        if (type == FILETYPE_MARC)
            typeCode = "M";
        else
            typeCode = "A";

        // Create the output file before running the job.
        (new File(outPath)).createNewFile();

        // Create temporary marc file, etc, for this job.
        String intoAleph = createScratchFile(inPath, strAlepheScratchDir);
        // The input link lives in alephe_scratch and the output link in data_scratch; each must be
        // deleted from the directory it was made in.
        String toAleph = createScratchFile(outPath,strScratchDir);

        // The output scratch name follows the run of commas directly, with no separator of its
        // own.
        String strArgs = strLibrary + ',' + intoAleph + ','+ "Eng"
                + ',' + "ALL##,,,,,,,,"
                + toAleph + ','+ typeCode + ',' + "NONE"
                + ',' + ",";

        // Run the shell script.
        String result;
        try {
            result = runBatch("p_print_03",strArgs);
        } finally {
            // Delete this job's temporary marc file, etc.
            deleteScratchFile(intoAleph, strAlepheScratchDir);
            deleteScratchFile(toAleph, strScratchDir);
        }

        return result;
    }


    /**
     * Runs Aleph background job <i>p_ret_03</i>.
     *
     * @param query The search query for retrieval.
     * @param outPath real path to output file.
     * @return The STDOUT returned by the Aleph batch job.
     * @throws BatchException if any non-zero shell script return code is
     * provided.
     */
    public String pRet03(String query, String outPath)
    throws IOException, InterruptedException, BatchException {
        // Create the output file before running the job.
        (new File(outPath)).createNewFile();

        // The output link is placed in alephe_scratch, not data_scratch.
        String scratchName = createScratchFile(outPath, strAlepheScratchDir);

        String strArgs = strLibrary + ',' + scratchName + ','+ query;

        // Run the script.
        String result;
        try {
            result = runBatch("p_ret_03",strArgs);
        } finally {
            deleteScratchFile(scratchName, strAlepheScratchDir);
        }

        return result;
    }


    /**
     * Updates Aleph documents from a data file using the updatedoc program.
     *
     * @param filename of data to load.
     * @return diagnostic output, if any.   Only fatal errors are returned
     * as a BatchException.
     */
    public String util13a(String filename)
    throws IOException, InterruptedException, BatchException {
        String strArgs;

        strArgs = strLibrary.toLowerCase() + ' ' + filename;
        return runGeneric("/lims/bin/batch/updatedoc",strArgs,null);
    }


    /**
     * Sends a Find command to Aleph's p_ret_03 batch utility.
     * @param query query string.
     * @return Document numbers of the records found.
     */
    public Vector Find(String query)
    throws IOException, InterruptedException, BatchException
    {
        Vector recnos = new Vector();
        // The empty file reserves a name; pRet03 then links a second scratch name to it in the
        // same directory, and the job writes through that link.
        String scratchName = createScratchFile(strAlepheScratchDir);
        String scratchPath = strAlepheScratchDir + '/' + scratchName;
        pRet03(query, scratchPath);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(scratchPath)));
        String line;
        while ((line = in.readLine()) != null)
        {
            // Each line must hold at least 9 characters; a shorter line throws
            // StringIndexOutOfBoundsException. For example, a line starting "000123456" yields
            // "000123456".
            String recno = line.substring(0,9); // First 9 characters is doc number.
            recnos.add(recno);
        }
        in.close();
        deleteScratchFile(scratchName, strAlepheScratchDir);

        // No matches give an empty Vector; elements are Strings.
        return recnos;
    }

    /**
     * Manual check: looks up library MAD01 and prints how many records match the query.
     */
    public static void main(String args[])
    throws IOException, InterruptedException
    {
        ErrorHandling.setDebugLogging();
        JAlephBatch aleph=null;

        try
        {
            aleph = new JAlephBatch("MAD01");
            Vector v = aleph.Find("wfm=bk");
            System.out.println("size="+v.size());
        }
        catch (BatchException e)
        {
            e.printStackTrace();
            System.err.println(e.strErr);
        }
    }


/**
 * Constructs a new <code>JAlephBatch</code> object for a given Aleph library.
 * The constructor needs to discover Aleph environment variables and will throw a
 * <code>BatchException</code> if it cannot.
 *
 * @param library The Aleph library identifier.
 * @exception BatchException if an error occurs searching for the environment
 * variables.
 */
public JAlephBatch(String library)
throws BatchException
{
    // Order matters: getEnv uses strLibrary and r, so both are set before the first lookup.
    initFields();
    strLibrary = library.toUpperCase();
    r = Runtime.getRuntime();

    // Each directory is required; the first empty lookup aborts construction.
    strProcDir = getEnv("aleph_proc");
    if (strProcDir == null || strProcDir.equals(""))
    {
        throw new BatchException("Unable to obtain Aleph environment variables");
    }
    strScratchDir = getEnv("data_scratch");
    if (strScratchDir == null || strScratchDir.equals(""))
    {
        throw new BatchException("Unable to obtain Aleph environment variables for "+strLibrary);
    }
    strAlepheScratchDir = getEnv("alephe_scratch");
    if (strAlepheScratchDir == null || strAlepheScratchDir.equals(""))
    {
        throw new BatchException("Unable to obtain Aleph environment variables for alephe");
    }

    if (cat.isDebugEnabled()) {
        cat.debug( "strLibrary=          " + library + '\n'
        + "strProcDir=          " + strProcDir + '\n'
        + "strScratchDir=       " + strScratchDir + '\n'
        + "strAlepheScratchDir= " + strAlepheScratchDir);
    }
}

/**
 * Resets fields to empty strings and null; the constructor overwrites them all right after.
 */
private final void initFields() {
    strProcDir = "";
    strScratchDir = "";
    strAlepheScratchDir = "";
    r = null;
}
}
