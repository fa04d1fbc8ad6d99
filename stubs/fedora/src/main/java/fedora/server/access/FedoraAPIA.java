/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.server.access;

import fedora.server.types.gen.MIMETypedStream;
import fedora.server.types.gen.ObjectMethodsDef;
import fedora.server.types.gen.Property;

import java.rmi.RemoteException;

/** The repository's access service. */
public interface FedoraAPIA {
  MIMETypedStream getDissemination(String pid, String bDefPID, String methodName,
      Property[] parameters, String asOfDateTime) throws RemoteException;

  MIMETypedStream getDatastreamDissemination(String pid, String dsID, String asOfDateTime)
      throws RemoteException;

  ObjectMethodsDef[] listMethods(String pid, String asOfDateTime) throws RemoteException;
}
