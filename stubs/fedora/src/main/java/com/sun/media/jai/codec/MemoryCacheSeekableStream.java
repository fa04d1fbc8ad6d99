/*
 * Stand-in for Java Advanced Imaging, which no registry serves: the stream that JAI.create
 * reads an image from.
 */
package com.sun.media.jai.codec;

import java.io.FilterInputStream;
import java.io.InputStream;

public class MemoryCacheSeekableStream extends FilterInputStream {

  public MemoryCacheSeekableStream(InputStream in) {
    super(in);
  }
}
