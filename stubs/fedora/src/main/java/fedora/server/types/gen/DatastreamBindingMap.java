/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.server.types.gen;

/** The bindings of a disseminator. */
public class DatastreamBindingMap {
  private String dsBindMapID, dsBindMechanismPID, state;
  private DatastreamBinding[] dsBindings;

  public void setDsBindMapID(String id) { dsBindMapID = id; }
  public void setDsBindMechanismPID(String pid) { dsBindMechanismPID = pid; }
  public void setState(String s) { state = s; }
  public void setDsBindings(DatastreamBinding[] b) { dsBindings = b; }
  public DatastreamBinding[] getDsBindings() { return dsBindings; }
}
