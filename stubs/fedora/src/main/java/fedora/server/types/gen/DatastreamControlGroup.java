/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.server.types.gen;

/** A datastream's control group: X inline XML, M managed, E external, R redirect. */
public class DatastreamControlGroup {
  private String value;

  public DatastreamControlGroup(String value) { this.value = value; }
  public String getValue() { return value; }
}
