/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.server.types.gen;

/** Content with its MIME type. */
public class MIMETypedStream {
  private String mimeType;
  private byte[] stream;

  public MIMETypedStream(String mimeType, byte[] stream) {
    this.mimeType = mimeType;
    this.stream = stream;
  }

  public String getMIMEType() { return mimeType; }
  public byte[] getStream() { return stream; }
}
