/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.server.types.gen;

/** A disseminator of an object: its id and the behaviour it provides. */
public class Disseminator {
  private String id, bDefPID;

  public Disseminator(String id, String bDefPID) {
    this.id = id;
    this.bDefPID = bDefPID;
  }

  public String getID() { return id; }
  public String getBDefPID() { return bDefPID; }
}
