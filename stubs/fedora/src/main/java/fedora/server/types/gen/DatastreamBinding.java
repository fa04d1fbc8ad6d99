/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.server.types.gen;

/** Binds a mechanism's binding key to a datastream of the object. */
public class DatastreamBinding {
  private String bindKeyName, bindLabel, datastreamID, seqNo;

  public DatastreamBinding(String bindKeyName, String bindLabel, String datastreamID, String seqNo) {
    this.bindKeyName = bindKeyName;
    this.bindLabel = bindLabel;
    this.datastreamID = datastreamID;
    this.seqNo = seqNo;
  }

  public String getBindKeyName() { return bindKeyName; }
  public String getDatastreamID() { return datastreamID; }
}
