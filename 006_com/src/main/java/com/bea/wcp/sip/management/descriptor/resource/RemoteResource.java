package com.bea.wcp.sip.management.descriptor.resource;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What a managed server asks of the administration server's app-router resource through JNDI:
 * the content of a custom application router file and the jars beside it.
 */
public interface RemoteResource extends Remote {
  public Object getProperty(String name) throws RemoteException;

  public byte[] getRemoteFileContent(String fileName) throws RemoteException;

  public String[] getAdditionalJarNamesInLib(String arFileName) throws RemoteException;
}
