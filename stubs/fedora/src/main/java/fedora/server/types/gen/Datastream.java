/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.server.types.gen;

/** One version of a datastream. */
public class Datastream {
  private String label, mimeType, createDate;
  private boolean versionable;
  private DatastreamControlGroup controlGroup;

  public Datastream(String label, boolean versionable, String mimeType, String controlGroup,
      String createDate) {
    this.label = label;
    this.versionable = versionable;
    this.mimeType = mimeType;
    this.controlGroup = new DatastreamControlGroup(controlGroup);
    this.createDate = createDate;
  }

  public String getLabel() { return label; }
  public boolean isVersionable() { return versionable; }
  public String getMIMEType() { return mimeType; }
  public DatastreamControlGroup getControlGroup() { return controlGroup; }
  public String getCreateDate() { return createDate; }
}
