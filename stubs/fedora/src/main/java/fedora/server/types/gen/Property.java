/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.server.types.gen;

/** A method parameter: name and value. */
public class Property {
  private String name, value;

  public void setName(String name) { this.name = name; }
  public void setValue(String value) { this.value = value; }
  public String getName() { return name; }
  public String getValue() { return value; }
}
