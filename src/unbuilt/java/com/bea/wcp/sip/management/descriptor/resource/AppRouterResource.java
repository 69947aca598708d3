/*
 * Binds a remote-facing app-router resource into JNDI so that remote callers can read files under
 * the configured app-router directory and list the entries of a `lib` directory that sits beside
 * an app-router jar. `initialize` stores the instance in the static `THE_ONE` and publishes it.
 * `unprepare` removes the binding. The other lifecycle and bean-update callbacks only write debug
 * output. Both file methods first pass the name through `checkAccessPrivilege`, and every refusal
 * or read failure reaches the caller as a `RemoteException`.
 */
package com.bea.wcp.sip.management.descriptor.resource;

import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfiguration;
import com.bea.wcp.sip.i18n.ResourceTextTextFormatter;

import java.io.ByteArrayOutputStream;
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

public class AppRouterResource extends ApplicationLifecycleListener implements Resource, RemoteResource {

    public static final String JNDI_NAME = "weblogic/wcp/sip/resource/AppRouterResource";
    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Admin");
    private static final DebugCategory DEPLOYMENT =
        Debug.getCategory("wlss.Deployment");

    public static final ResourceTextTextFormatter textFormatter =
        new ResourceTextTextFormatter();

    public final static String APP_ROUTER_RESOURCE_NAME = "ar";

    private static final String BEA_VENDOR_STRING = "BEA Systems";
    private static final String MANIFEST = "META-INF/MANIFEST.MF";
    private static final AuthenticatedSubject KERNEL_ID =
        (AuthenticatedSubject)AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
    /**
     * Static initializers run in textual order, so `KERNEL_ID` already exists when this value is
     * looked up once at class initialization.
     */
    private static final String SERVER_NAME =
        ManagementService.getRuntimeAccess(KERNEL_ID).getServer().getName();

    private boolean started = false;

    public static AppRouterResource THE_ONE;

    public AppRouterResource() { 
    }

    /* Handle initialize for this resource
     * @param configuration -- the only configuration that should be the AppRouteBean
     */
    public void initialize(DescriptorBean configuration)
        throws ModuleException {
        // Each call replaces the static reference, so the most recently initialized instance is
        // the one that other code reaches through `THE_ONE`.
        THE_ONE = this;
        publish();
    }

    public void prepare() throws ModuleException {
        if (DEBUG.isEnabled())
            Debug.say("APPROUTER prepare() start... ");
    }

    public void activate() throws ModuleException {
        if (DEBUG.isEnabled())
            Debug.say("APPROUTER activate() start... ");
    }

    public void unprepare() throws ModuleException {
        if (DEBUG.isEnabled())
            Debug.say("APPROUTER unprepare() start... ");
        // The binding made in `initialize` is removed here, not in `deactivate` or `remove`.
        unpublish();
    }

    public void deactivate() throws ModuleException {        
        if (DEBUG.isEnabled())
            Debug.say("APPROUTER deactivate() start... ");
    }

    public void remove() {
        if (DEBUG.isEnabled())
            Debug.say("APPROUTER remove() start... ");
    }

    public void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException {
        if (DEBUG.isEnabled())
            Debug.say("APPROUTER prepareUpdate() start... ");
    }

    public void activateUpdate(BeanUpdateEvent event) throws BeanUpdateFailedException {
        // The changed bean is only read for the debug line, so updates have no effect on this
        // resource.
        DescriptorBean changedBean = event.getSourceBean();
        if (DEBUG.isEnabled())
            Debug.say("APPROUTER activateUpdate() start... changedBean=" + changedBean);

    }

    public void rollbackUpdate(BeanUpdateEvent event) {
        if (DEBUG.isEnabled())
            Debug.say("APPROUTER rollbackUpdate() start... ");
    }

    /**
     * Remote Resource Interface methods
     */
    public Object getProperty(String propertyName)
        throws java.rmi.RemoteException {

        Object prop = null;

        return prop;

    }

    public void publish() {
        Context c = null;
        try {
            c = getContext();
            // `rebind` replaces any object already bound under the name, so publishing a second
            // time does not fail. A naming failure is rethrown as an unchecked `AssertionError`.
            c.rebind(JNDI_NAME, this);

        } catch (NamingException e) {
            throw new java.lang.AssertionError(e);
        } finally {
            // The context is closed even after a failed bind. An error while closing is swallowed
            // so that it cannot replace the bind outcome.
            if (null != c) {
                try {
                    c.close();
                } catch (NamingException Ignore) {
                }
            }
        }
    }

    public void unpublish() {
        Context c = null;
        try {
            c = getContext();
            c.unbind(JNDI_NAME);
        } catch (NamingException e) {
            throw new java.lang.AssertionError(e);
        } finally {
            if (null != c) {
                try {
                    c.close();
                } catch (NamingException Ignore) {
                }
            }
        }
    }

    private static Context getContext() throws NamingException {
        Environment env = new Environment();
        // Turning off replication and allowing intermediate contexts lets `rebind` create the
        // nested path of `JNDI_NAME` when it is missing.
        env.setReplicateBindings(false);
        env.setCreateIntermediateContexts(true);
        return env.getInitialContext();
    }

    private boolean checkAccessPrivilege(String fileName) {
        if(fileName == null || "".equals(fileName)) {
            return false;
        }
        // The prefix test alone is not enough. For example, `APP_ROUTER_DIRECTORY + "/../x"`
        // passes it, but its canonical form lies outside the directory, so the loop below never
        // meets `base` and returns false.
        if(!fileName.startsWith(AppRouterConfiguration.APP_ROUTER_DIRECTORY)) {
            return false;
        }

        try {
            File base = new File(AppRouterConfiguration.APP_ROUTER_DIRECTORY).getCanonicalFile();
            // Walks from the canonical file upward through each parent until the root, where the
            // parent is null. For example, with `base` `/d/ar` and file `/d/ar/sub/x.jar`, the
            // checks are `/d/ar/sub/x.jar`, then `/d/ar/sub`, then `/d/ar`, which matches.
            for (File f = new File(fileName).getCanonicalFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A path that cannot be made canonical is refused rather than reported.
            return false;
        }
        return false;
    }

    public byte[] getRemoteFileContent(String fileName)
        throws java.rmi.RemoteException {

        if(!checkAccessPrivilege(fileName)) {
            //WARNING: The file should NOT be accessed.
            throw new java.rmi.RemoteException("File "+ fileName + " should NOT be accessed");
        }

        byte[] ba = null;
        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Copies in 4096-byte chunks until `read` returns -1, and the whole file is held in
            // memory. The `FileNotFoundException` catch must come before the `IOException` catch
            // because it is a subclass.
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            ba = bos.toByteArray();
        } catch(FileNotFoundException e) {
            throw new java.rmi.RemoteException("File "+ fileName + " NOT FOUND");
        } catch (IOException e) {
            throw new java.rmi.RemoteException("Couldn\'t read file "+ fileName);
        }
        finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }

        return ba;

    }

    public String[] getAdditionalJarNamesInLib(String arFileName)
        throws java.rmi.RemoteException {

        if(!checkAccessPrivilege(arFileName)) {
            //WARNING: The file should NOT be accessed.
            throw new java.rmi.RemoteException("File "+ arFileName + " should NOT be accessed");
        }

        // For `.../ar/custom.jar` the method lists `.../ar/lib`. It returns the name of every
        // entry there, including subdirectories, in whatever order `listFiles` gives. If there is
        // no such directory, it returns an empty array.
        File arJar = new File(arFileName);
        File path = arJar.getParentFile();
        String[] jarNames = new String[0];
        File lib = new File(path, "lib");
        if(lib.isDirectory()) {
            File[] jars = lib.listFiles();
            jarNames = new String[jars.length];
            for(int i = 0; i < jars.length; i++)
                jarNames[i] = jars[i].getName();
        }

        return jarNames;
    }
}
