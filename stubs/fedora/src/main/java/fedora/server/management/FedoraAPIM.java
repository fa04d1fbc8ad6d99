/*
 * Stand-in for the Fedora repository client library, which no registry serves: the types that
 * edu.umd.lims.fedora.api calls, with those members only. fedora.stub.Repository implements
 * the two services.
 */
package fedora.server.management;

import fedora.server.types.gen.Datastream;
import fedora.server.types.gen.DatastreamBindingMap;
import fedora.server.types.gen.Disseminator;

import java.rmi.RemoteException;

import org.apache.axis.types.NonNegativeInteger;

/** The repository's management service. */
public interface FedoraAPIM {
  String ingest(byte[] objectXML, String format, String logMessage) throws RemoteException;

  String[] getNextPID(NonNegativeInteger numPIDs, String pidNamespace) throws RemoteException;

  String addDatastream(String pid, String dsID, String[] altIDs, String dsLabel, boolean versionable,
      String mimeType, String formatURI, String dsLocation, String controlGroup, String dsState,
      String logMessage) throws RemoteException;

  Datastream getDatastream(String pid, String dsID, String asOfDateTime) throws RemoteException;

  Datastream[] getDatastreamHistory(String pid, String dsID) throws RemoteException;

  String modifyDatastreamByValue(String pid, String dsID, String[] altIDs, String dsLabel,
      boolean versionable, String mimeType, String formatURI, byte[] dsContent, String dsState,
      String logMessage, boolean force) throws RemoteException;

  String modifyDatastreamByReference(String pid, String dsID, String[] altIDs, String dsLabel,
      boolean versionable, String mimeType, String formatURI, String dsLocation, String dsState,
      String logMessage, boolean force) throws RemoteException;

  String[] purgeDatastream(String pid, String dsID, String endDT, String logMessage, boolean force)
      throws RemoteException;

  String addDisseminator(String pid, String bDefPID, String bMechPID, String dissLabel,
      DatastreamBindingMap bindingMap, String dissState, String logMessage) throws RemoteException;

  Disseminator[] getDisseminators(String pid, String asOfDateTime, String dissState)
      throws RemoteException;

  String[] purgeDisseminator(String pid, String dissID, String endDT, String logMessage)
      throws RemoteException;

  byte[] export(String pid, String format, String exportContext) throws RemoteException;

  String purgeObject(String pid, String logMessage, boolean force) throws RemoteException;
}
