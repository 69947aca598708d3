/*
 * Connects the SIP server's startup and live reconfiguration to its descriptor bean. `initialize`
 * keeps the `SipServerBean` in a static field, makes sure an app-router child exists and hooks it
 * to the app-router configuration manager, validates the descriptor and logs the container version
 * found in classpath manifests. Failures there request a server shutdown instead of throwing.
 * `prepare` runs `startup` once, which starts the shared services, the engine and/or the replica
 * tier depending on channel and data-tier settings, and then registers for message-debug edits.
 * Edits are checked in `prepareUpdate` and applied in `activateUpdate`. The servlet that
 * `prepareUpdate` finds for a new default servlet name is handed over through
 * `updatedDefaultServlet`, so the two calls must come in that order.
 */
package com.bea.wcp.sip.management.descriptor.resource;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.CanaryServlet;
import com.bea.wcp.sip.engine.server.DatatierService;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfigManager;
import com.bea.wcp.sip.engine.server.setup.CommonService;
import com.bea.wcp.sip.engine.server.setup.EngineImageSource;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.engine.server.setup.SipServer;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.i18n.ResourceLogger;
import com.bea.wcp.sip.i18n.ResourceTextTextFormatter;
import com.bea.wcp.sip.i18n.SetupLogger;
import com.bea.wcp.sip.management.descriptor.beans.AppRouterBean;
import com.bea.wcp.sip.management.descriptor.beans.DataTierBean;
import com.bea.wcp.sip.management.descriptor.beans.FormatBean;
import com.bea.wcp.sip.management.descriptor.beans.MessageDebugBean;
import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.management.descriptor.beans.StringRepBean;
import com.bea.wcp.sip.management.descriptor.validator.SipServerDescriptorValidator;
import com.bea.wcp.sip.util.DeploymentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import weblogic.application.ApplicationLifecycleListener;
import weblogic.application.ModuleException;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.descriptor.DescriptorBean;
import weblogic.diagnostics.image.ImageManager;
import weblogic.diagnostics.image.ImageSource;
import weblogic.logging.Loggable;
import weblogic.management.Admin;
import weblogic.management.extension.Resource;
import weblogic.sip.util.WebLogicRuntime;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;
import weblogic.utils.StackTraceUtils;
import weblogic.utils.StringUtils;

/**
 * An application Resource that defines it
 * MBean and lifecycle.
 */
public class SipServerResource
    extends ApplicationLifecycleListener
    implements Resource {

    /**
     * Resolved once when the class loads, and used for the server name and classpath in version
     * reporting and in the missing-channel log.
     */
    private static final WebLogicRuntime runtime =
        WebLogicRuntime.getWebLogicRuntime();

    public static final ResourceTextTextFormatter textFormatter =
        new ResourceTextTextFormatter();
    public final static String SIP_SERVER_RESOURCE_NAME = "sipserver";

    private static final String BEA_VENDOR_STRING = "BEA Systems";
    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    public static final String SIP_SERVER_ENGINE_IMAGE_NAME = "wlss-engine";
    public static final String SIP_SERVER_REPLICA_IMAGE_NAME =
        "wlss-replica";

    /**
     * Replaced by a new validator on every call to `initialize`.
     */
    public static SipServerDescriptorValidator descriptorValidator;

    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Admin");

    /**
     * Shared by all instances and exposed through `getSipServerBean`, which returns null until
     * `initialize` has run.
     */
    private static SipServerBean sipServerBean;

    /**
     * Makes `startup` run its work at most once per instance.
     */
    private boolean started = false;

    public static SipServerResource THE_ONE;

    /**
     * Set by `prepareUpdate` when a new default servlet name matches a deployed servlet, and read
     * later by `updateDefaultServletName`. It keeps its value after later updates.
     */
    private CanaryServlet updatedDefaultServlet = null;

    public SipServerResource() {
        super();
    }

    /**
     * Handle initialize for this resource
     *
     * @param configuration -- the only configuration that should be the SipServerBean
     */
    public void initialize(DescriptorBean configuration)
        throws ModuleException {

        if (DEBUG.isEnabled())
            Debug.say("SIPSERVER initialize...");

        THE_ONE = this;

        //log startup initialization
        ResourceLogger.logSipServerResourceInititalizing(configuration.getClass().getName());

        try {

            // The assert is only checked when assertions are enabled. Otherwise a bean of another
            // type fails the cast with a `ClassCastException`, which neither catch below handles.
            assert (configuration instanceof SipServerBean);
            sipServerBean = (SipServerBean)configuration;

            // Create the AppRouterBean if it is missing so that the
            // app router config manager is always notified of its edits.
            AppRouterBean appRouterBean = sipServerBean.getAppRouter();
            if (appRouterBean == null) {
                appRouterBean = sipServerBean.createAppRouter();
            }
            appRouterBean.addBeanUpdateListener(AppRouterConfigManager.getInstance());

            //Validate the descriptor
            descriptorValidator = new SipServerDescriptorValidator();
            descriptorValidator.validateConfiguration(sipServerBean);

            // An `IOException` from reading a manifest while reporting the version is handled by
            // the first catch below.
            reportSipContainerVersion(runtime.getServerName(),
                                      runtime.getWeblogicClassPath());
        }
        catch (IOException e) {
            // After requesting shutdown, `initialize` returns normally, so no `ModuleException`
            // reaches the caller.
            CommonService.startShuttingDown(
                4,
                false,
                e);
        }
        catch (IllegalArgumentException e) {
            CommonService.startShuttingDown(
                4,
                false,
                e);
        }
    }

    public void prepare() throws ModuleException {
        if (DEBUG.isEnabled())
            Debug.say("SIPSERVER prepare() start... ");

        // `startup` runs before the listeners are added. `addBeanUpdateListeners` does nothing
        // when the message-debug bean is null.
        startup();
        addBeanUpdateListeners(sipServerBean.getMessageDebug());
    }

    public void activate() throws ModuleException {
        if (DEBUG.isEnabled())
            Debug.say("SIPSERVER activate() start... ");
    }

    public static SipServerBean getSipServerBean() {
        return sipServerBean;
    }

    public void unprepare() throws ModuleException {
        if (DEBUG.isEnabled())
            Debug.say("SIPSERVER unprepare() start... ");
    }

    public void deactivate() throws ModuleException {
        if (DEBUG.isEnabled())
            Debug.say("SIPSERVER deactivate() start... ");
        // Uses the same `isEngine` test as `startup`, so only servers that started an engine stop
        // it here.
        if (isEngine()) {
            com.bea.wcp.sip.engine.server.setup.SipServer.theOne().stop();
        }
    }

    public void remove() {
        if (DEBUG.isEnabled())
            Debug.say("SIPSERVER remove() start... ");
    }

    public void prepareUpdate(BeanUpdateEvent event)
        throws BeanUpdateRejectedException {
        if (DEBUG.isEnabled())
            Debug.say("SIPSERVER prepareUpdate() start... ");

        // Servers that are not engines accept every proposed update without any check.
        if (!isEngine())
            return;

        DescriptorBean changedBean = event.getSourceBean();
        if (changedBean instanceof SipServerBean) {
            BeanUpdateEvent.PropertyUpdate[] updates = event.getUpdateList();
            for (int i = 0; i < updates.length; i++) {
                BeanUpdateEvent.PropertyUpdate update = updates[i];
                String propertyName = update.getPropertyName();

                // The new lifetime must not be below any deployed context's session timeout. For
                // example, a proposed value of 30 with a context whose timeout is 60 rejects the
                // whole update with the logged message.
                if ("MaxApplicationSessionLifetime".equals(propertyName)) {
                    int maxApplicationSessionLifetimeNew =
                        ((SipServerBean)event.getProposedBean()).getMaxApplicationSessionLifetime();

                    CanaryServer serv = SipService.getService().getSipServer();
                    //get all the deployed context names
                    Iterator<String> contextNames = serv.getDeployedNames();
                    String contextName = null;
                    CanaryContext context = null;
                    while (contextNames.hasNext()) {
                        contextName = contextNames.next();
                        context = serv.getCanaryContextByDeployedName(contextName);
                        if (maxApplicationSessionLifetimeNew < context.getSessionTimeout()) {
                            Loggable l =
                                SetupLogger.logInvalidMaxApplicationSessionLifetimeLoggable(maxApplicationSessionLifetimeNew,
                                                                                            contextName,
                                                                                            context.getSessionTimeout());

                            throw new BeanUpdateRejectedException(l.getMessage());
                        }

                    }
                } else if ("DefaultServletName".equals(propertyName)) {
                    // This local variable hides the static field and holds the proposed bean, not
                    // the current one.
                    SipServerBean sipServerBean = (SipServerBean)event.getProposedBean();
                    String defaultServletName = sipServerBean.getDefaultServletName();
                    // A null or empty name skips the search, so clearing the default servlet name
                    // is never rejected here.
                    if (defaultServletName != null &&
                        !defaultServletName.equals("")) {

                        CanaryServer canaryServer =
                            SipServer.theOne().getSipService().getSipServer();
                        Collection<CanaryContext> contexts =
                            canaryServer.getAllContext();
                        CanaryContext context = null;

                        Iterator<CanaryContext> iterContexts =
                            contexts.iterator();
                        CanaryServlet foundServlet = null;
                        // The first context that holds a servlet with that name wins, following
                        // the iteration order of `getAllContext`.
                        while (iterContexts.hasNext()) {
                            context = iterContexts.next();
                            foundServlet =
                                    context.getCanaryServlet(defaultServletName);
                            if (foundServlet != null){
                                break;
                            }
                        }
                        if (foundServlet == null) {
                            throw new BeanUpdateRejectedException("can not find " +
                                                                  sipServerBean.getDefaultServletName() +
                                                                  " in any application");
                        } else {
                            // Kept for `activateUpdate`, which installs this servlet instead of
                            // searching again.
                            updatedDefaultServlet = foundServlet;
                        }
                    }
                }
            }
        }
    }

    public void activateUpdate(BeanUpdateEvent event)
        throws BeanUpdateFailedException {
        DescriptorBean changedBean = event.getSourceBean();
        // Dumps each property update while debugging and has no other effect.
        if (DEBUG.isEnabled()) {
            Debug.say("SIPSERVER activateUpdate() start... changedBean=" +
                      changedBean);
            BeanUpdateEvent.PropertyUpdate[] updates = event.getUpdateList();
            Debug.say("SIPSERVER activateUpdate() total updates = " +
                      updates.length);
            for (int i = 0; i < updates.length; i++) {
                BeanUpdateEvent.PropertyUpdate update = updates[i];
                Debug.say("SIPSERVER activateUpdate() update#" + (i + 1) +
                          ": prop.name=" + update.getPropertyName() +
                          ", isRemove=" + update.isRemoveUpdate() +
                          ", isUnset=" + update.isUnsetUpdate() +
                          ", isDerived=" + update.isDerivedUpdate() +
                          ", isChange=" + update.isChangeUpdate());
            }
        }

        boolean initLogging = false;
        MessageDebugBean newMsgDebug = null;

        if (changedBean instanceof SipServerBean) {
            BeanUpdateEvent.PropertyUpdate[] updates = event.getUpdateList();
            for (int i = 0; i < updates.length; i++) {
                BeanUpdateEvent.PropertyUpdate update = updates[i];
                String propertyName = update.getPropertyName();

                // The scan continues, so updates listed after MessageDebug are also handled in
                // this pass.
                if ("MessageDebug".equals(propertyName)) {
                    initLogging = true;
                    newMsgDebug =
                            ((SipServerBean)(event.getProposedBean())).getMessageDebug();
                    continue;
                } else if ("DefaultServletName".equals(propertyName)) {
                    // Applies the servlet that `prepareUpdate` stored for this same change.
                    updateDefaultServletName(changedBean);
                }
            }
        } else if (changedBean instanceof MessageDebugBean) {
            initLogging = true;
            // A direct edit of message-debug settings takes the proposed bean as the new
            // configuration.
            newMsgDebug = (MessageDebugBean)event.getProposedBean();
        } else if (changedBean instanceof FormatBean) {
            // Dynamic changes to message format should trigger
            // an update of the logging subsystem
            initLogging = true;
            // Format and string-rep edits reinitialize logging with the enclosing message-debug
            // bean, which is reached through the parent.
            newMsgDebug =
                    (MessageDebugBean)((FormatBean)changedBean).getParentBean();
        } else if (changedBean instanceof StringRepBean) {
            // Dynamic changes to message string rep should trigger
            // an update of the logging subsystem
            initLogging = true;
            newMsgDebug =
                    (MessageDebugBean)((StringRepBean)changedBean).getParentBean();
        }

        // Post engine log removal/format config change
        if (initLogging && isEngine()) {
            com.bea.wcp.sip.engine.server.setup.SipServer.theOne().getSipService().getSipServer().initAccessLogger(newMsgDebug);
        }
    }


    /**
     * A null or empty name clears the server's default servlet. Otherwise the default is replaced
     * only when none is set or its name differs. For example, with current default "a" and bean
     * value "b", the servlet found in `prepareUpdate` is installed. With "a" in both, nothing
     * changes.
     */
    private void updateDefaultServletName(DescriptorBean changedBean) throws BeanUpdateFailedException {
        if (isEngine() && changedBean instanceof SipServerBean) {
            CanaryServer canaryServer =
                SipServer.theOne().getSipService().getSipServer();
            SipServerBean serverBean =
                (SipServerBean)changedBean;

            if (DEBUG.isEnabled()) {
                Debug.say("SipServerBean.getDefaultServletName() is " +
                          serverBean.getDefaultServletName());
                Debug.say("CanaryServer.getDefaultServlet() is " +
                          canaryServer.getDefaultServlet());
            }

            if (serverBean.getDefaultServletName() == null ||
                serverBean.getDefaultServletName().length() == 0) {
                canaryServer.setDefaultServlet(null);
            } else if (canaryServer.getDefaultServlet() == null ||
                       !serverBean.getDefaultServletName().equals(canaryServer.getDefaultServlet().getServletName())) {
                // Depends on `prepareUpdate` having found and stored the servlet for this name
                // earlier in the same update.
                assert updatedDefaultServlet !=
                       null: "the updatedDefaultServlet should not be null";
                canaryServer.setDefaultServlet(updatedDefaultServlet);
            }
        }
    }


    private void addBeanUpdateListeners(MessageDebugBean msgDebug) {
        if (msgDebug != null) {
            // Registering on the message-debug bean and its format and string-rep children routes
            // their edits into the matching branches of `activateUpdate`. Children that are absent
            // at this point get no listener.
            msgDebug.addBeanUpdateListener(THE_ONE);

            if (DEBUG.isEnabled())
                Debug.say("SIPSERVER addBeanUpdateListeners() added BeanUpdateListener to MessageDebugBean");

            FormatBean format = msgDebug.getFormat();
            if (format != null) {
                format.addBeanUpdateListener(THE_ONE);

                if (DEBUG.isEnabled())
                    Debug.say("SIPSERVER addBeanUpdateListeners() added BeanUpdateListener to FormatBean");
            }

            StringRepBean srb = msgDebug.getStringRep();
            if (srb != null) {
                srb.addBeanUpdateListener(THE_ONE);

                if (DEBUG.isEnabled())
                    Debug.say("SIPSERVER addBeanUpdateListeners() added BeanUpdateListener to StringRepBean");
            }
        }
    }

    public void rollbackUpdate(BeanUpdateEvent event) {
        if (DEBUG.isEnabled())
            Debug.say("SIPSERVER rollbackUpdate() start... ");
    }

    /**
     * Splits the classpath on the platform path separator and collects one matching manifest title
     * per line. For example, "a.jar:b" checks `a.jar` and the directory `b`. An empty result logs
     * the no-patch message. An `IOException` from any single entry stops the scan and propagates
     * to `initialize`.
     */
    public void reportSipContainerVersion(String serverName,
                                          String appClasspath)
        throws IOException {
        StringBuilder versionStr = new StringBuilder();
        String[] classPathEntries =
            StringUtils.splitCompletely(appClasspath,
                                        "" + File.pathSeparatorChar, false);
        for (String classPathEntry : classPathEntries) {
            String title = getImplementationTitle(new File(classPathEntry));
            if (title != null) {
                versionStr.append(title).append("\n");
            }
        }
        if (versionStr.toString().equals("")) {
            EngineLogger.logNoPatchInstalled(serverName);
        } else {
            EngineLogger.logServerVersion(serverName, versionStr.toString());
        }
    }

    private String getImplementationTitle(File file) throws IOException {
        Manifest manifest = getManifest(file);

        if (manifest != null) {
            Attributes attrs = manifest.getMainAttributes();
            String vendor =
                (String)attrs.get(Attributes.Name.IMPLEMENTATION_VENDOR);
            String title =
                (String)attrs.get(Attributes.Name.IMPLEMENTATION_TITLE);
            // A title counts only when the vendor equals the vendor constant exactly and the title
            // does not start with the excluded Diameter prefix. Otherwise the method returns null.
            if (title != null &&
                BEA_VENDOR_STRING.equals(vendor) && (!title.startsWith("WebLogic Diameter")))
                return title;
        }

        return null;
    }

    /**
     * A directory is searched for `META-INF/MANIFEST.MF`, and anything else is opened as a jar. A
     * missing path, or a jar without a manifest, yields null. An existing file that is not a jar
     * makes `JarFile` throw an `IOException`.
     */
    private static Manifest getManifest(File f) throws IOException {
        if (f.isDirectory()) {
            File mf = new File(f, MANIFEST);
            if (!mf.exists())
                return null;
            FileInputStream in = new FileInputStream(mf);
            try {
                return new Manifest(in);
            } finally {
                in.close();
            }
        } else {
            if (!f.exists())
                return null;
            JarFile jar = new JarFile(f);
            try {
                return jar.getManifest();
            } finally {
                jar.close();
            }
        }
    }

    private void startup() {

        if (DEBUG.isEnabled())
            Debug.say("SIPSERVER startup() ....");

        // A repeated call returns early. When debugging, it logs a stack trace that shows which
        // caller made the extra call.
        if (started) {
            if (DEBUG.isEnabled()) {
                // With a stack trace, we can see the caller(s) that triggered
                // the second of multiple calls to startup()
                Exception e = new Exception("For stack trace");
                Debug.say("Multiple calls to startup: \n" +
                          StackTraceUtils.throwable2StackTrace(e));
            }
            return;
        }
        // Set before any work, so a failure part way through is not retried by a later call.
        started = true;
        if (ServerConfig.LOCAL_REPLICATION_ENABLED) {
            DataTierResource.initLocalReplication();
        }
        // The admin server skips starting the common service.
        if (!Admin.isAdminServer())
            CommonService.theOne().start();

        boolean isReplica = isReplica();
        boolean isEngine = isEngine();
        boolean isDiameter = isDiameter();
        if (DEBUG.isEnabled())
            Debug.say("isReplica=" + isReplica + ", isEngine=" + isEngine);

        // Requests shutdown when a server that must carry SIP traffic has no SIP channel. For
        // example, an engine that is not a replica, has no SIP channel, is not the admin server
        // and has no Diameter channel logs the missing-channel message and shuts down. With local
        // replication on, replicas are held to the same rule. `startup` then continues to the
        // checks below.
        if ((!isReplica || ServerConfig.LOCAL_REPLICATION_ENABLED) &&
            !DeploymentUtil.isSipChannelEnabled() &&
            !Admin.isAdminServer() && !isDiameter) {
            EngineLogger.logMissingNAP(runtime.getServerName());
            CommonService.startShuttingDown(0,
                                            false, null);
        }

        // A server can be both engine and replica, and the engine is started first.
        if (isEngine) {
            startEngine();
        }

        if (isReplica) {
            startReplica();
        }

        if (DEBUG.isEnabled())
            Debug.say("SIPSERVER SipServerResource.startup() done isEngine=" +
                      isEngine + ", isReplica=" + isReplica + ", isDiameter=" +
                      isDiameter);
    }

    protected void startReplica() {
        DatatierService ds = null;
        try {
            //start data tier service
            ds =
(DatatierService)Class.forName("com.bea.wcp.sip.replicatedstore.server.SipReplicaTierService").newInstance();

        } catch (Exception e) {
            CommonService.startShuttingDown(0,
                                            false, e);
            return;
        }

        assert ds != null;
        ds.start();

        //register image source
        ImageSource is = null;
        try {
            is =
(ImageSource)Class.forName("com.bea.wcp.sip.replicatedstore.server.ReplicaImageSource").newInstance();
            ImageManager.getInstance().registerImageSource(SIP_SERVER_REPLICA_IMAGE_NAME,
                                                           is);
        } catch (Exception e) {
            // A failure to register the replica image source is only printed, and the data tier
            // keeps running.
            e.printStackTrace();
        }

        assert is != null;
        if (DEBUG.isEnabled()) {
            Debug.say("ReplicaImageSource registered with Diagnostic ImageManager");
        }
    }

    private void startEngine() {
        try

        {
            SipServer sipServer = SipServer.theOne();

            sipServer.start();
            ImageManager.getInstance().registerImageSource(SIP_SERVER_ENGINE_IMAGE_NAME,
                                                           new
EngineImageSource());
            if (DEBUG.isEnabled())
                Debug.say("EngineImageSource registered with Diagnostic ImageManager");

        } catch (Exception e) {
            // Any exception from starting the engine or registering its image source requests
            // shutdown instead of propagating.
            CommonService.startShuttingDown(0,
                                            false, e);
        }

    }

    protected boolean isReplica() {
        DataTierBean dtb = DataTierResource.getDataTierBean();
        // A missing data-tier bean means the server is not a replica. Otherwise the decision is
        // left to `DataTierResource.isReplica` over the configured partitions.
        return (dtb != null &&
                DataTierResource.isReplica(dtb.getPartitions()));
    }

    protected boolean isEngine() {
        // With local replication enabled every server counts as an engine, whether or not it has a
        // SIP channel.
        return ServerConfig.LOCAL_REPLICATION_ENABLED ||
            DeploymentUtil.isSipChannelEnabled();
    }

    protected boolean isDiameter() {
        return DeploymentUtil.isDiameterChannelEnabled();
    }

}
