package com.bea.wcp.sip.management.descriptor.resource;

import com.bea.wcp.sip.i18n.ResourceTextTextFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.AccessController;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.application.ApplicationLifecycleListener;
import weblogic.application.ModuleException;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.descriptor.DescriptorBean;
import weblogic.jndi.Environment;
import weblogic.management.extension.Resource;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * This class contains a handler that is triggered in a variety of deployment
 * situations and also methods for looking up external resource definitions.
 */
public class AppRouterResource
        extends ApplicationLifecycleListener
        implements Resource, RemoteResource {

    public static final String JNDI_NAME = "weblogic/wcp/sip/resource/AppRouterResource";

    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Admin");
    private static final DebugCategory DEPLOYMENT = Debug.getCategory("wlss.Deployment");

    public final static ResourceTextTextFormatter textFormatter = new ResourceTextTextFormatter();

    public static final String APP_ROUTER_RESOURCE_NAME = "approuter";

    // MANIFEST field name constants
    private static final String BEA_VENDOR_STRING = "BEA Systems";

    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    /**
     * Both constants are evaluated once, when the class is loaded. The kernel identity is needed
     * to read the runtime server for SERVER_NAME.
     */
    private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController.doPrivileged(
            PrivilegedActions.getKernelIdentityAction());

    private static final String SERVER_NAME = ManagementService.getRuntimeAccess(KERNEL_ID).getServer().getName();

    private boolean started = false;

    /**
     * Stays null until the first initialize. Each later initialize overwrites it, and unprepare
     * does not clear it.
     */
    public static AppRouterResource THE_ONE;

    public AppRouterResource() {
    }


    public void initialize(DescriptorBean configuration) throws ModuleException {
        // Set before publish, so the static reference exists once the JNDI binding is visible.
        this.THE_ONE = this;
        publish();
    }


    public void prepare() throws ModuleException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("APPROUTER prepare() start... ");
        }
    }


    public void activate() throws ModuleException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("APPROUTER activate() start... ");
        }
    }


    public void unprepare() throws ModuleException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("APPROUTER unprepare() start... ");
        }
        // Removes the binding made by initialize. Lookups by JNDI_NAME fail after this.
        unpublish();
    }


    public void deactivate() throws ModuleException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("APPROUTER deactivate() start... ");
        }
    }


    public void remove() {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("APPROUTER remove() start... ");
        }
        // does nothing
    }


    public void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("APPROUTER prepareUpdate() start... ");
        }
        // does nothing
    }


    public void activateUpdate(BeanUpdateEvent event) throws BeanUpdateFailedException {
        DescriptorBean changedBean = event.getSourceBean();
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("APPROUTER activateUpdate() start... " + "changedBean=" + changedBean);
        }
        // does nothing
    }


    public void rollbackUpdate(BeanUpdateEvent event) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("APPROUTER rollbackUpdate() start... ");
        }
        // does nothing
    }


    // methods implementing Resource

    /**
     * This method is required from Resource interface.
     * There is no need to implement this methods for our purpose.
     *
     * @param s	- name of the requested property
     * @return	- an Object representing property
     * @throws java.rmi.RemoteException
     */
    public Object getProperty(String s) throws RemoteException {
        return null;
    }


    /**
     * Add this instance to the JNDI tree.
     */
    public void publish() {
        Context c = null;
        try {
            c = getContext();
            // rebind replaces any existing entry under this name, so a repeated initialize does
            // not fail.
            c.rebind(JNDI_NAME, this);
        } catch (NamingException e) {
            // Naming failures become an unchecked AssertionError, which escapes initialize and
            // unprepare despite their declared ModuleException. Errors from close are ignored so
            // they cannot mask this one.
            throw new AssertionError(e);
        } finally {
            if (c != null)
                try {
                    c.close();
                } catch (NamingException e) {
                }
        }
    }


    /**
     * Remove this instance from the JNDI tree.
     */
    public void unpublish() {
        Context c = null;
        try {
            c = getContext();
            c.unbind(JNDI_NAME);
        } catch (NamingException e) {
            throw new AssertionError(e);
        } finally {
            if (c != null)
                try {
                    c.close();
                } catch (NamingException e) {
                }
        }
    }


    /**
     * Return a JNDI context from WLS
     */
    private static Context getContext() throws NamingException {
        Environment env = new Environment();
        // Bindings are not replicated to other cluster members, so each server holds its own
        // entry. Missing intermediate contexts along JNDI_NAME are created on bind.
        env.setReplicateBindings(false);
        env.setCreateIntermediateContexts(true);
        return env.getInitialContext();

    }

    /**
     * Checks whether a file may be accessed remotely: it has to lie below
     * the app router resource directory and must not contain parent
     * directory references.
     * @param fileName the file to be accessed
     * @return true if can be accessed, false otherwise
     */
    private boolean checkAccessPrivilege(String fileName) {
        // Null or empty names are refused before any string checks run.
        if (fileName == null || "".equals(fileName)) {
            return false;
        }

        // The name must be relative and start with "approuter/" using a forward slash. For
        // example, "approuter/ar.jar" passes, but "/approuter/ar.jar" and "approuter\ar.jar" fail.
        if (!fileName.startsWith(APP_ROUTER_RESOURCE_NAME + "/")) {
            return false;
        }

        // Refuses ".." between platform separators. On Unix, "approuter/../x" contains "/../" and
        // is refused.
        if (fileName.indexOf(File.separator + ".." + File.separator ) >= 0) {
            return false;
        }

        // On Windows the separator is a backslash, so the check above catches only "\..\". These
        // cover mixed forms with "/" around "..". The property is read on every call.
        if (System.getProperty("os.name").indexOf("Windows") >= 0) {
            if (fileName.indexOf("/../") >= 0
                || fileName.indexOf("/..\\") >= 0
                || fileName.indexOf("\\../") >= 0) {
                return false;
            }
        }

        return true;

    }

    /**
     * this is the actual remote invoked method to get the file content.
     */
    public byte[] getRemoteFileContent(String fileName) throws RemoteException {
        // Runs before any file is opened, so refused names never reach the file system. Accepted
        // names resolve against the working directory.
        if (!checkAccessPrivilege(fileName)) {
            throw new RemoteException("File " + fileName + " should NOT be accessed");
        }

        byte[] ba = null;
        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
            // Reads until the buffer sized by available() is full. An empty file yields a
            // zero-length array.
            ba = new byte[is.available()];
            int off = 0;
            while (off < ba.length) {
                int n = is.read(ba, off, ba.length - off);
                if (n < 0) {
                    throw new IOException();
                }
                off += n;
            }
        } catch (FileNotFoundException e) {
            // A missing file and other read errors both surface as RemoteException carrying the
            // name.
            throw new RemoteException("File " + fileName + " NOT FOUND");
        } catch (IOException e) {
            throw new RemoteException("Couldn't read file " + fileName);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
        return ba;
    }

    /**
     * Return String array that contains the names of all files in the
     * "lib" directory next to the given file.
     *
     * @param arFileName
     *            the file whose sibling "lib" directory is listed.
     *
     */
    public String[] getAdditionalJarNamesInLib(String arFileName) throws RemoteException {
        if (!checkAccessPrivilege(arFileName)) {
            throw new RemoteException("File " + arFileName + " should NOT be accessed");
        }

        // Lists the "lib" directory beside the named file. For example, "approuter/ar.jar" lists
        // "approuter/lib". Entry names only are returned, with no paths, and subdirectories are
        // included. If there is no such directory, the result is an empty array.
        File arJar = new File(arFileName);
        File path = arJar.getParentFile();
        String[] jarNames = new String[0];
        File lib = new File(path, "lib");
        if (lib.isDirectory()) {
            File[] jars = lib.listFiles();
            jarNames = new String[jars.length];
            for (int i = 0; i < jars.length; i++) {
                jarNames[i] = jars[i].getName();
            }
        }

        return jarNames;
    }


}
