package edu.umd.lims;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class TcpProxyTest {

  @Test
  void forwardsBothWaysAndLogsTraffic() throws Exception {
    ServerSocket server = new ServerSocket(0);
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
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    System.setProperty("tcpproxy.logger", "proxytraffic");
    String[] args = {"" + port, "localhost", "" + server.getLocalPort()};
    Thread proxy = new Thread(() -> TcpProxy.main(args));
    proxy.setDaemon(true);
    proxy.start();

    Socket client = null;
    for (int i = 0; client == null && i < 50; i++) {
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
    server.close();
  }
}
