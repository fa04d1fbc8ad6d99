package edu.umd.lims.aleph.loadbib;

import edu.umd.lims.util.ErrorHandling;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Threaded communication class that allows programmatic control of a running loadbib process.
 *
 * <p>Sockets are used for the client/server communication.
 * The class is instantiated as the server which 'listens'
 * for client connections in a separate thread.
 * The <code>LoadBib</code> process makes calls to the class
 * to check if there are new requests
 * and to fulfill the request when there are.
 */



public class Comm extends Thread {

	static Category cat = Category.getInstance(Comm.class.getName());

	/**
	 * Order must match the CMD_ constants: the index of the matching string is the command code
	 * that gets queued.
	 */
	public static final String[] strCommands={"STATUS","SUSPEND","STOP","STATS","ACTIVATE","CONFIG"};

	public static final int CMD_STATUS=0;
	public static final int CMD_SUSPEND=1;
	public static final int CMD_STOP=2;
	public static final int CMD_STATS=3;
	public static final int CMD_ACTIVATE=4;
	public static final int CMD_CONFIG=5;

    // Hold client requests that are waiting to be processed
    private static Vector vQueue = new Vector();

    // To synchronize the changes to the queue
    private static Object oSync = new Object();
    
    // Listen for connections on this port
    private static int nPort;

    // Name of control file that stores the port number
    static String strControl;

    // Listens for client connections
    private static ServerSocket sListen=null;

    // Server side: remember the name of the control file
	public Comm(String strControl) {
	    // Sets a static field, so the listener thread built with the no-arg constructor sees the
	    // same control file name.
	    this.strControl = strControl;
	}
	
	// Used for the listening thread
	public Comm() {
	}

    // Examine queue to determine if there is a request
    public boolean isRequestAvailable() {
        synchronized (oSync) {
            if (vQueue.size()==0) return(false);
            else return(true);
        }
    }
    
    // Get a request off the queue
    public int getRequest() {
        // Peeks without removing; the request stays queued until reply() runs. Throws on an empty
        // queue, so check isRequestAvailable() first.
        synchronized (oSync) {
            Vector vRequest = (Vector) vQueue.elementAt(0);
            return (((Integer) vRequest.elementAt(0)).intValue());
        }
    }

    /**
     * Removes the head request and answers it, so it must follow getRequest() for that same
     * request. Writing while holding oSync makes the listener wait to queue.
     */
    public void reply(String strReply) {
        try {
            synchronized (oSync) {
                Vector vRequest = (Vector) vQueue.remove(0);
                Socket sClient = (Socket) vRequest.elementAt(1);
                try {
                    OutputStreamWriter writer = new OutputStreamWriter(sClient.getOutputStream());
                    writer.write(strReply,0,strReply.length());
                    writer.flush();
                } finally {
                    sClient.close();
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the request is not put back.
            cat.warn("Error replying to client request: "+ErrorHandling.getStackTrace(e));
        }
    }


    // Listen for incoming connections and add them to the queue if they are valid
    public void run() {
        try {
            cat.info("Listening for connections");
            while (true) {
                // One line is read per connection. readLine blocks this thread, so a client that
                // never sends a line stops other clients from being accepted.
                Socket sClient = sListen.accept();
                // A client that fails while its line is read or answered is dropped, and the
                // listener goes on.
                try {
                    cat.debug("Connection: "+sClient);
                    BufferedReader inFromClient = new BufferedReader(new InputStreamReader(sClient.getInputStream()));
                    String strRequest = inFromClient.readLine();

                    boolean bCommandValid=false;
                    int nCommandIdx=0;
                    // A null line (client closed without sending) is invalid. Matching is exact and
                    // case-sensitive.
                    if (strRequest!=null) {
                        for (int j=0;j<strCommands.length;j++) {
                            if (strRequest.equals(strCommands[j])) {
                                bCommandValid=true;
                                nCommandIdx=j;
                            }
                        }
                    }

                    // Invalid commands are answered and closed at once and never queued.
                    if (!bCommandValid) {
                        cat.warn("Invalid command: "+strRequest);
                        OutputStreamWriter writer = new OutputStreamWriter(sClient.getOutputStream());
                        String strReply = "Invalid Command: "+strRequest+"\n";
                        writer.write(strReply,0,strReply.length());
                        writer.flush();
                        sClient.close();
                    } else {
                        cat.debug("Received command: "+strRequest);
                        // The socket stays open until reply() answers it from the polling thread.
                        synchronized (oSync) {
                            Vector vRequest = new Vector();
                            vRequest.addElement(new Integer(nCommandIdx));
                            vRequest.addElement(sClient);
                            vQueue.addElement(vRequest);
                        }
                    }
                } catch (IOException e) {
                    cat.warn("Error reading a client request: "+ErrorHandling.getStackTrace(e));
                    sClient.close();
                }
            }
        } catch (Exception e) {
            // A failure to accept ends the loop, and no further connections are accepted.
            cat.error("Exception accepting a Comm connection:\n"+ErrorHandling.getStackTrace(e));
        }
    }


    // Start listening for connections
    public void startListening() throws IOException {
        // Port 0 picks a free port, and the backlog is 50. getByName(null) is the loopback
        // address, so only local clients can connect.
        sListen = new ServerSocket(0, 50, InetAddress.getByName(null));
        nPort=sListen.getLocalPort();
        cat.debug("Listening for connections on port "+nPort);
        // Open and save config file
        FileWriter writer = new FileWriter(strControl);
        String strPort = "port="+nPort+"\n";
        writer.write(strPort,0,strPort.length());
        writer.flush();
        writer.close();
        // The listener uses the static socket, queue and lock, so a fresh instance is enough.
        new Comm().start();
    }
    
	/**
	 * Test harness: it replies with the command index and polls every 100 ms.
	 */
	public static void main(String[] args) throws IOException {
		ErrorHandling.setDebugLogging();

        Comm ciServer = new Comm("testcomm");
		ciServer.startListening();

	    while (true) {
	        if (ciServer.isRequestAvailable()) {
	            int nRequest = ciServer.getRequest();
                ciServer.reply("reply: "+nRequest+"\n");
	            cat.info("reply: "+nRequest);
	        }
	        try {
	            Thread.sleep(100);
	        } catch (Exception e) {}
	    }
	}
}
