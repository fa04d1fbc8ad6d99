package edu.umd.lims.aleph;

import edu.umd.lims.util.ErrorHandling;
import edu.umd.lims.util.MPBatchThread;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Pipes stdin through p_print_03 to stdout, using two scratch pipes and three threads.
 */
public class DocExtract {

   static {
     cat = Category.getInstance(DocExtract.class.getName());
   }

  /** logging category */
  static Category cat;
  
  /** library name */
  public static String strLibrary = null;

   /**
    * Copies stdin into the first scratch pipe, which p_print_03 reads.
    */
   static class Write extends MPBatchThread {

     /** logging category */
     public Category cat = DocExtract.cat;

     /** creating DocExtract */ final DocExtract docExtract;

     /** scratch pipe to write stdin to */
     public String strOutFile;

     /**
      * Constructor
      *
      * @param  docExtractNew  the creating DocExtract
      * @param  sync  synchronization object
      * @param  strOutFileNew  scratch pipe to write to
      */
     public Write(DocExtract docExtractNew, Object sync, String strOutFileNew) {
        super(sync);
        docExtract = docExtractNew;
        strOutFile = strOutFileNew;
     }

     /**  Copy stdin to the scratch pipe */
     public void doWork() {
        // Errors are stored in exception rather than thrown, so they do not escape the thread.
        // create; the pipe is closed on every path, so p_print_03 sees the end of its input
        try (FileOutputStream os = new FileOutputStream(strOutFile)) {

           // write
           int i;
           byte[] rgbByte = new byte[1024];
           // The pipe is closed once stdin reaches end-of-file, or on a failure.
           while ((i = System.in.read(rgbByte)) != -1) {
              os.write(rgbByte, 0, i);
           }

           // close output
           os.close();
        } catch (Exception e) {
           exception = e;
        }
     }
  }

  /**
   * Copies a scratch pipe to stdout
   */
   static class Read extends MPBatchThread {

     /** logging category */
     public Category cat = DocExtract.cat;

     /** creating DocExtract */ final DocExtract docExtract;

     /** scratch pipe to read from */
     public String strInFile;

     /**
      * Constructor
      *
      * @param  docExtractNew  the creating DocExtract
      * @param  sync  synchronization object
      * @param  strInFileNew  scratch pipe to read from
      */
     public Read(DocExtract docExtractNew, Object sync, String strInFileNew) {
        super(sync);
        docExtract = docExtractNew;
        strInFile = strInFileNew;
     }

     /**  Copy the scratch pipe to stdout */
     public void doWork() {
        // open stream; it is closed on every path
        try (FileInputStream is = new FileInputStream(strInFile)) {

           // copy to stdout
           byte[] rgchMsg = new byte[1024];
           int nCount;
           // Copies until the second pipe reaches end-of-file. Errors are stored in exception.
           while ((nCount = is.read(rgchMsg)) != -1) {
              System.out.write(rgchMsg, 0, nCount);
           }

           // close stream
           is.close();
        } catch (Exception e) {
           exception = e;
        }
     }
   }

   /**
    * Pipe stdin through p_print_03 to stdout
    */
   public void doWork() {
      try {

         // open aleph connection
         JAlephBatch batch = new JAlephBatch(strLibrary);

         // create scratch pipes
         String strPipe00 = batch.createScratchPipe(batch.strScratchDir);
         // strPipe00 carries stdin to p_print_03, and strPipe01 carries its output to Read.
         String strPipe01 = batch.createScratchPipe(batch.strScratchDir);

         // create threads
         java.lang.Object syncIPC = new java.lang.Object();
         // All three threads share syncIPC; the wait loop below wakes on it and rechecks each
         // fDone flag.
         Write write = new Write(this, syncIPC, strPipe00);
         write.setName("Write");
         PPrint03 p_print_03 = new PPrint03(syncIPC, batch, strPipe00, strPipe01);
         p_print_03.setName("p_print_03");
         Read read = new Read(this, syncIPC, strPipe01);
         read.setName("Read");

         // run the threads and wait for them
         synchronized (syncIPC) {

            // begin
            write.start();
            // Threads are started while holding syncIPC. No notify on it can run before wait()
            // releases the lock, so a completion cannot be missed.
            p_print_03.start();
            read.start();

            // complete
            while (!write.fDone || !p_print_03.fDone || !read.fDone) {
               // Waiting in a loop handles wakeups that occur before all three threads have
               // finished.
               syncIPC.wait();
            }
         }

         // delete scratch pipes
         batch.deleteScratchPipe(strPipe00);
         // Reached only when no exception occurred; the catch exits with code 1 without deleting
         // the pipes.
         batch.deleteScratchPipe(strPipe01);

         // a failed thread fails the run
         if (write.exception != null) throw write.exception;
         if (p_print_03.exception != null) throw p_print_03.exception;
         if (read.exception != null) throw read.exception;

      } catch (Exception e) {
         System.err.println("Error in DocExtract:\n" + ErrorHandling.getStackTrace(e));
         System.exit(1);
      }
   }

   /**
    * Extract documents of the library given by docextract.library
    * @param args Command line arguments
    */
   public static void main(String[] args) {

      // initialize logging
      ErrorHandling.setDefaultLogging();

      // get library parameters
      Properties pr = System.getProperties();

      // library for exports
      strLibrary = pr.getProperty("docextract.library", null);

      // verify library
      if (strLibrary == null) {
         System.err.println("docextract.library parameter is required");
         System.exit(1);
      }
      // Uppercased before it is handed to JAlephBatch.
      strLibrary = strLibrary.toUpperCase();

      // run the extract
      new DocExtract().doWork();

      // exit
      System.exit(0);
   }
}
