/*
 * Stand-in for the Zoomify tile service beside the Fedora repository: an HTTP server on this
 * machine's loopback address answering GET /services/ZoomifyImage?pid=P (cut the object's
 * "image" datastream into 256-pixel JPEG tiles under a directory of its own) and
 * ?pid=P&action=delete (remove them). It answers
 * <response><responseCode>0</responseCode>...</response>, a code other than 0 with a
 * responseMessage on failure.
 */
package fedora.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ZoomifyServer {

  static final int TILE = 256;

  private final Repository repository;
  private final File tiles;
  private final HttpServer server;

  /** Listens on port (0: any free one) of the loopback address; tiles go under dir. */
  public ZoomifyServer(Repository repository, int port, File dir) throws IOException {
    this.repository = repository;
    this.tiles = dir;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/services/ZoomifyImage", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** the directory of pid's tile set */
  public File tileSet(String pid) {
    return new File(tiles, pid.replace(':', '_'));
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> q = new HashMap<String, String>();
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : (query == null ? "" : query).split("&"))
      if (pair.indexOf('=') > 0)
        q.put(pair.substring(0, pair.indexOf('=')),
            URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
    String pid = q.get("pid");
    String reply;
    try {
      if (pid == null)
        throw new IllegalArgumentException("No pid given");
      File dir = tileSet(pid);
      if ("delete".equals(q.get("action"))) {
        if (!dir.isDirectory())
          throw new IllegalArgumentException("No tile set for " + pid);
        for (File f : dir.listFiles())
          f.delete();
        dir.delete();
        reply = "<responseCode>0</responseCode><responseMessage>Tile set deleted</responseMessage>";
      } else {
        int n = cut(repository.getDatastreamDissemination(pid, "image", null).getStream(), dir);
        reply = "<responseCode>0</responseCode><responseMessage>" + n + " tiles</responseMessage>"
            + "<title>" + pid + "</title><srcSWF>/zoomify/zoomifyViewer.swf</srcSWF>"
            + "<imagePath>/zoomify/" + dir.getName() + "</imagePath>";
      }
    } catch (Exception e) {
      reply = "<responseCode>1</responseCode><responseMessage>" + e.getMessage()
          + "</responseMessage>";
    }
    byte[] body = ("<response>" + reply + "</response>").getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/xml");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Writes the image's tiles (0-x-y.jpg) and ImageProperties.xml into dir; returns the count. */
  private static int cut(byte[] content, File dir) throws IOException {
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
    if (image == null)
      throw new IOException("Not an image");
    dir.mkdirs();
    int n = 0;
    for (int y = 0; y < image.getHeight(); y += TILE)
      for (int x = 0; x < image.getWidth(); x += TILE) {
        BufferedImage tile = image.getSubimage(x, y, Math.min(TILE, image.getWidth() - x),
            Math.min(TILE, image.getHeight() - y));
        BufferedImage rgb = new BufferedImage(tile.getWidth(), tile.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(tile, 0, 0, null);
        ImageIO.write(rgb, "jpeg", new File(dir, "0-" + x / TILE + "-" + y / TILE + ".jpg"));
        n++;
      }
    Files.writeString(new File(dir, "ImageProperties.xml").toPath(), "<IMAGE_PROPERTIES WIDTH=\""
        + image.getWidth() + "\" HEIGHT=\"" + image.getHeight() + "\" NUMTILES=\"" + n
        + "\" TILESIZE=\"" + TILE + "\"/>");
    return n;
  }
}
