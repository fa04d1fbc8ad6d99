/*
 * Stand-in for Java Advanced Imaging, which no registry serves: the result of JAI.create.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {

  private BufferedImage image;

  RenderedOp(BufferedImage image) {
    if (image == null)
      throw new IllegalArgumentException("Unsupported image format");
    this.image = image;
  }

  public BufferedImage getAsBufferedImage() {
    return image;
  }
}
