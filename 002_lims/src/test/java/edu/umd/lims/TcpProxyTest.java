/*
 * Starts TcpProxy as a separate java process between a client socket and an in-test server that
 * answers five bytes with their upper case. It then checks the reply, the traffic that Logger
 * writes through log4j to traffic.log, and that a client is closed once the server is gone.
 */
package edu.umd.lims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TcpProxyTest {

  @Test
  void forwardsBothWaysAndLogsTraffic(@TempDir Path dir) throws Exception {
    ServerSocket server = new ServerSocket(0);
    // The server thread reads exactly five bytes and sends them back upper-cased; as a daemon it
    // cannot keep the JVM running.
    Thread echo = new Thread(() -> {
      try (Socket s = server.accept()) {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] b = new byte[5];
        new DataInputStream(in).readFully(b);
        out.write(new String(b).toUpperCase().getBytes());
        out.flush();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    echo.setDaemon(true);
    echo.start();

    int port;
    // Binds and closes a socket only to learn a port number that was free, for the proxy to listen
    // on.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // the README's run: ./log4j.conf sends the logger's category to a file
    Files.writeString(dir.resolve("log4j.conf"), "log4j.category.traffic=INFO, T\n"
        + "log4j.appender.T=org.apache.log4j.FileAppender\nlog4j.appender.T.File=traffic.log\n"
        + "log4j.appender.T.layout=org.apache.log4j.SimpleLayout\n");
    // The arguments are the listen port, remote host and remote port; tcpproxy.logger names the
    // category that log4j.conf sends to traffic.log.
    Process proxy = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
        "-Dtcpproxy.logger=traffic", "edu.umd.lims.TcpProxy", "" + port, "localhost", "" + server.getLocalPort())
        .directory(dir.toFile()).inheritIO().start();
    try {
      Socket client = null;
      // Retries up to 100 × 100 ms while the proxy is not yet listening.
      for (int i = 0; client == null && i < 100; i++) {
        try {
          client = new Socket("localhost", port);
        } catch (java.net.ConnectException e) {
          Thread.sleep(100);
        }
      }
      client.getOutputStream().write("hello".getBytes());
      byte[] b = new byte[5];
      new DataInputStream(client.getInputStream()).readFully(b);
      assertEquals("HELLO", new String(b));
      client.close();
      Path log = dir.resolve("traffic.log");
      // Waits up to 5 s for "closed", which Logger writes only after both threads of connection 0
      // have closed it.
      for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains("closed")); i++)
        Thread.sleep(100);
      String traffic = Files.readString(log);
      assertTrue(traffic.contains("[0] c -> s 5 bytes:\nhello") && traffic.contains("[0] s -> c 5 bytes:\nHELLO"), traffic);
      // with the remote server gone, the proxy closes the client it accepted
      server.close();
      try (Socket refused = new Socket("localhost", port)) {
        refused.setSoTimeout(5000);
        // A read of -1 means the proxy ended the stream without sending data.
        assertEquals(-1, refused.getInputStream().read());
      }
    } finally {
      proxy.destroy();
      server.close();
    }
  }
}
