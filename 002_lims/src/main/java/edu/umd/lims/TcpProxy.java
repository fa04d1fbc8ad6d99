/*
 * Accepts TCP connections on a local port, opens a matching connection to a remote host and port
 * for each one, and relays bytes both ways through two threads per connection. Each thread copies
 * one input stream to one output stream until the input ends, passing every chunk to an optional
 * per-connection Logger along with its direction flag. The static buffer size is set in main
 * before any thread starts, and each thread allocates its own buffer of that size.
 */
package edu.umd.lims;

import edu.umd.lims.util.ErrorHandling;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;

public class TcpProxy extends Thread {
    static Category cat;
    static {cat = Category.getInstance(TcpProxy.class.getName());}
    /**
     * Default chunk size; main replaces it with the tcpproxy.buffersize system property when that
     * property is set.
     */
    static int nBufferSize = 1024;

    private final void clearStreams(){
        is = null;
        os = null;
    }
    public void run(){
        boolean bDebug = cat.isDebugEnabled();
        try {
            byte[] buf = new byte[nBufferSize];
            int bytes;
            try {
                // read returns -1 at end of stream; each pass forwards at most nBufferSize bytes,
                // so a 2500-byte message with the default size takes at least three passes (1024,
                // 1024, 452).
                while((bytes = is.read(buf, 0, nBufferSize)) > -1){
                    os.write(buf, 0, bytes);
                    if (log != null) log.write(buf, 0, bytes, bClient);
                    
                    if (bDebug){
                        cat.debug(getName()+": "+bytes+" bytes");
                    }
                }
            } catch (SocketException se) {
                   // read => Connection reset
                   cat.info(getName()+": socket closed");
            }
            // Closing a socket's stream closes the socket itself, so the thread relaying the other
            // direction then fails its blocked read with a SocketException and ends too.
            os.close();
            cat.info(getName()+": closed");
            if (log != null) log.close();
        } catch (Exception e) {
            cat.fatal(getName()+
              ": Error in Session:\n" + ErrorHandling.getStackTrace(e));
        }
    }
    InputStream is;
    OutputStream os;
    /**
     * True for the client-to-server direction; it is passed to the Logger so writes from the two
     * threads of one connection can be told apart.
     */
    boolean bClient;
    Logger log;
    public TcpProxy(String name, InputStream is, OutputStream os, boolean bClient, Logger log){
        clearStreams();
        this.is = is;
        this.os = os;
        this.bClient = bClient;
        this.log = log;
        setName(name);
        cat.info(getName()+": opened");
    }
    static public void main(String[] args){
        File f = new File("log4j.conf");
        if (f.canRead()){
            PropertyConfigurator.configure(f.getName());
            cat.info("Using log conf file: "+f.getAbsolutePath());
        } else {
            // fall back to console logging at WARN level on the root category
            Category cat = Category.getRoot();
            cat.addAppender(new ConsoleAppender(new SimpleLayout()));
            cat.setPriority(Priority.WARN);
        }
        
        ServerSocket ss = null;
        try {
            String sLocalPort;
            String sRemoteHost;
            String sRemotePort;
            
            // Arguments are local port, remote host, remote port; with fewer than three, the outer
            // catch logs a fatal error and no listener is opened.
            sLocalPort = args[0];
            sRemoteHost = args[1];
            sRemotePort = args[2];
        
            String prop;
            Properties props = System.getProperties();
        
            // Get the buffer to read from one stream and write to the other stream
            prop = props.getProperty("tcpproxy.buffersize");
            if (prop != null){
                // A non-numeric value throws NumberFormatException here, ending main before it
                // listens.
                nBufferSize = new Integer(prop).intValue();
            }
            
            // if a logger is defined, get a logger for each connection
            String sLoggerClassName = props.getProperty("tcpproxy.logger");
        
            // setup socket connections
            int nSeq = -1;
            ss = new ServerSocket(new Integer(sLocalPort).intValue());
            while (true) {
                Socket client = ss.accept();
                String sClient = client.getInetAddress()+":"+client.getPort();
                cat.info("New client connection: "+sClient);
                // nSeq starts at -1, so the first connection gets sequence 0.
                nSeq++;
                Logger log = null;
                if (sLoggerClassName != null){
                    // One Logger per connection, shared by both direction threads.
                    log = new Logger(sLoggerClassName, nSeq);

                }
                try {
                    // Connection refusal closes only this client and the loop keeps accepting; any
                    // other exception leaves the loop.
                    Socket server = new Socket(sRemoteHost, new Integer(sRemotePort).intValue());
        
                    InputStream isClient = client.getInputStream();
                    OutputStream osClient = client.getOutputStream();
                    InputStream isServer = server.getInputStream();
                    OutputStream osServer = server.getOutputStream();
                    
                    // Neither thread is joined; main returns straight to accept.
                    new TcpProxy(sClient+" (c -> s)", isClient, osServer, true, log).start();
                    new TcpProxy(sClient+" (s -> c)", isServer, osClient, false, log).start();
                } catch (ConnectException e) {
                    cat.error("Unable to connect to the server");
                    client.close();
                }
            }
        } catch (Exception e) {
            cat.fatal("Error handling connections:\n"+ErrorHandling.getStackTrace(e));
        } finally {
            // Reached only when the accept loop is left through an exception.
            if (ss != null){
                cat.info("Closing listener");
                try {
                    ss.close();
                } catch (Exception e) {
                    cat.error("Error in main:\n"+ErrorHandling.getStackTrace(e));
                }
            }
        }
    }
}
