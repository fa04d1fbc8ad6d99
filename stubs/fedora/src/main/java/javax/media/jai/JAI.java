/*
 * Stand-in for Java Advanced Imaging, which no registry serves: the "stream" operation, which
 * decodes an image through javax.imageio.
 */
package javax.media.jai;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class JAI {

  /** The image decoded from source (an InputStream) by the operation "stream". */
  public static RenderedOp create(String operation, Object source) {
    if (!operation.equals("stream"))
      throw new IllegalArgumentException("Unsupported operation: " + operation);
    try {
      return new RenderedOp(ImageIO.read((InputStream) source));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
