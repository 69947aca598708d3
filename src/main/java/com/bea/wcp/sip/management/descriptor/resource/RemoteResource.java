package com.bea.wcp.sip.management.descriptor.resource;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Files of the application router directory, read remotely: managed servers fetch a custom
 * application router jar and the jars of its lib directory through this interface, which the
 * admin server publishes in JNDI.
 */
public interface RemoteResource extends Remote {

    /**
     * The bytes of the named file; refused names and unreadable files throw.
     */
    byte[] getRemoteFileContent(String fileName) throws RemoteException;

    /**
     * The names of the files in the lib directory beside the named file.
     */
    String[] getAdditionalJarNamesInLib(String arFileName) throws RemoteException;
}
