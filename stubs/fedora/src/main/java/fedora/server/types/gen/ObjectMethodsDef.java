/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.server.types.gen;

/** A method an object disseminates: its behaviour definition and name. */
public class ObjectMethodsDef {
  private String bDefPID, methodName;

  public ObjectMethodsDef(String bDefPID, String methodName) {
    this.bDefPID = bDefPID;
    this.methodName = methodName;
  }

  public String getBDefPID() { return bDefPID; }
  public String getMethodName() { return methodName; }
}
