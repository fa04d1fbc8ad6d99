package edu.umd.lims;

import edu.umd.lims.util.ErrorHandling;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;

/**
 * Forwards traffic between a client and a server.
 * Each connection is handled by two threads, one per direction; a thread
 * closes its output stream when its input stream reaches end-of-file.
 */
public class TcpProxy extends java.lang.Thread {

  /** logging category */
  static Category cat = Category.getInstance(((TcpProxy.tcpProxyClass==null) ? (TcpProxy.tcpProxyClass = classForName("edu.umd.lims.TcpProxy")) : TcpProxy.tcpProxyClass).getName());

  /** input stream */
  InputStream is = null;

  /** output stream */
  OutputStream os = null;

  /** buffer size */
  static int nBufferSize = 1024;

  /**
   * Constructor.
   * @param strName the name of the thread
   * @param isNew the socket input stream
   * @param osNew the socket output stream
   */
  public TcpProxy (String strName, InputStream isNew, OutputStream osNew) {
    is = isNew;
    os = osNew;
    setName(strName);
    cat.info(getName() + ": opened");
  }

  /**
   * Copy the input stream to the output stream until end-of-file
   */
  public void run() {
    // Checked once per thread, so the per-chunk debug message is never built when debug logging is
    // off.
    boolean fDebug = cat.isDebugEnabled();
    try {

      // how many bytes have been read?
      int nCharsRead;

      //
      // read from the input stream
      // write to the output stream
      //
      byte[] rgby = new byte[nBufferSize];
      try {
        // The loop ends at end-of-file (-1). It also ends on a SocketException, which is raised
        // when the opposite thread closes this socket.
        while ((nCharsRead = is.read(rgby, 0, nBufferSize)) > -1) {
          os.write(rgby, 0, nCharsRead);
          if (fDebug) {
            cat.debug(getName() + ": " + nCharsRead + " bytes");
          }
        }
      } catch (SocketException e) {
        cat.info(getName() + ": socket closed");
      }
      // Closing a socket's output stream closes the whole socket. The other direction's read then
      // fails with SocketException, so both threads end together.
      os.close();
      cat.info(getName() + ": closed");

    } catch (Exception e) {
      cat.fatal(getName() + ": Error in Session:\n" + ErrorHandling.getStackTrace(e));
    }
  }

  /**
   *  Main processing method for the TcpProxy object
   *
   * @param  args  The command line arguments
   */
  public static void main(String[] args) {

    // configure log4j
    File filePropFile = new File("log4j.conf");
    // Without a readable log4j.conf, only warnings and above reach the console, so the info and
    // debug messages are dropped.
    if (filePropFile.canRead()) {
      PropertyConfigurator.configure(filePropFile.getName());
      cat.info("Using log conf file: " + filePropFile.getAbsolutePath());
    } else {
      Category rootCategory = Category.getRoot();
      rootCategory.addAppender(new ConsoleAppender(new SimpleLayout()));
      rootCategory.setPriority(Priority.WARN);
    }

    // listening port, remote host, and remote port
    String strListenPort, strRemoteHost, strRemotePort;

    // listening channel when acting as a server
    ServerSocket socketServer = null;

    // Fewer than three arguments, or a non-numeric port or buffer size, lands in the fatal catch
    // below before anything listens.
    try {

      // listening port (e.g., 80)
      strListenPort = args[0];

      // remote host
      strRemoteHost = args[1];

      // remote port (e.g., 80)
      strRemotePort = args[2];

      // set buffer size
      String strBufferSize = System.getProperties().getProperty("tcpproxy.buffersize");
      if (strBufferSize != null) {
        // Set once before accepting, so every forwarding thread allocates a buffer of the same
        // size.
        nBufferSize = (new Integer(strBufferSize)).intValue();
      }

      // accept client connections on listening port
      socketServer = new ServerSocket( (new Integer(strListenPort)).intValue());
      // Runs until accept() or the outbound connection throws. Any such exception ends the whole
      // proxy and closes the listener, not just one client.
      while (true) {

        // get the client socket when there is a connection
        Socket socketClient = socketServer.accept();
        String strClient = socketClient.getInetAddress() + ":" + socketClient.getPort();
        cat.info("New client connection: " + strClient);

        // connect to the server
        Socket socketServer_ = new Socket(strRemoteHost, (new Integer(strRemotePort)).intValue());

        // client input and output streams
        InputStream isClient = socketClient.getInputStream();
        OutputStream osClient = socketClient.getOutputStream();

        // server input and output streams
        InputStream isServer = socketServer_.getInputStream();
        OutputStream osServer = socketServer_.getOutputStream();

        // create threads to forward traffic between client and server
        TcpProxy tcpProxyClientToServer = new TcpProxy(strClient + " (c -> s)", isClient, osServer);
        TcpProxy tcpProxyServerToClient = new TcpProxy(strClient + " (s -> c)", isServer, osClient);

        // start forwarding threads 
        tcpProxyClientToServer.start();
        tcpProxyServerToClient.start();

      }

    } catch (Exception e) {

      // main loop for creating listening socket fails
      cat.fatal("Error handling connections:\n" + ErrorHandling.getStackTrace(e));
    } finally {

      // cleanup
      if (socketServer != null) {
        cat.info("Closing listener");
        try {
          socketServer.close();
        } catch (Exception ee) {
          cat.error("Error in main:\n" + ErrorHandling.getStackTrace(ee));
        }
      }
    }
  }

   /**
    * Load a class and convert it to a <code>Class</code> object.  Translates a
    * <code>java.lang.ClassNotFoundException</code> into a
    * <code>java.lang.NoClassDefFoundError</code>.
    * @return the class.
    * @param strClass The fully qualified name of the class to return.
    * @exception NoClassDefFoundError Thrown if the class doesn't exist.
    * @see java.lang.NoClassDefFoundError
    */
   static Class classForName(String strClass) {
       try {
           return Class.forName(strClass);
       } catch (ClassNotFoundException cx) {
           throw new java.lang.NoClassDefFoundError(cx.getMessage());
       }
   }

  /**
   * Cache for the class looked up by the logging category initializer.
   */
  static Class tcpProxyClass;
}
