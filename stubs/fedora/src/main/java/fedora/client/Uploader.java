/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Uploads content to the repository's staging area and returns its location. */
public class Uploader {

  /** Stores the content and returns the location the repository reads it from. */
  public String upload(InputStream in) throws IOException {
    File f = File.createTempFile("upload", ".bin");
    f.deleteOnExit();
    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return f.toURI().toString();
  }
}
