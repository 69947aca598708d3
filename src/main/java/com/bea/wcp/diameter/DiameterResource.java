/*
 * Manages the Diameter node's lifecycle as a server resource. initialize validates the
 * DiameterBean, stores it in a static field and picks this server's configuration. prepare then
 * builds and starts a Node around a POJOProvider, registers that provider as a SIP server
 * extension and registers the Sh application. deactivate undoes these steps in reverse. The static
 * bean and runtime are shared through static getters, and prepare does nothing unless initialize
 * has set a configuration.
 */
package com.bea.wcp.diameter;

import com.bea.wcp.diameter.extension.POJOProvider;
import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.management.descriptor.beans.ConfigurationBean;
import com.bea.wcp.diameter.management.descriptor.beans.DiameterBean;
import com.bea.wcp.diameter.management.descriptor.validator.Validator;
import com.bea.wcp.diameter.provider.WebLogicHelper;
import com.bea.wcp.diameter.provider.WlssProvider;
import com.bea.wcp.diameter.sh.Sh;
import com.bea.wcp.diameter.sh.WlssShApplication;
import com.bea.wcp.profile.ProfileException;
import com.bea.wcp.profile.ShApp;
import com.bea.wcp.profile.ShProviderDirect;
import com.bea.wcp.sip.engine.SipServerExtensionManager;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.setup.CommonService;
import com.bea.wcp.sip.i18n.DiameterProviderLogger;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.management.internal.DiameterRuntime;
import com.bea.wcp.sip.util.DeploymentUtil;

import java.io.IOException;
import java.security.AccessController;

import weblogic.application.ModuleException;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.descriptor.DescriptorBean;
import weblogic.management.ManagementException;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.extension.Resource;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class DiameterResource implements Resource {

    /**
     * Null when validation failed or no server, cluster or default configuration matched; prepare
     * then returns at once.
     */
    private ConfigurationBean config;
    /**
     * Non-null only while a node has been created; prepare and deactivate test it, so repeated
     * calls return early.
     */
    private Node node;

    /**
     * Static so getDiameterRuntime can reach it; stays null if creating the MBean failed, and is
     * reset by deactivate.
     */
    private static DiameterRuntime diameterRuntime = null;
    private static DiameterBean diameterBean = null;
    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Diameter");
    /**
     * Kernel identity used by getConfiguration to read the running server's MBean.
     */
    private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
    private static final String DIAMETER_XML = "diameter.xml";

    /**
     * On a validation failure this logs, asks the server to shut down and returns, so diameterBean
     * and config keep their earlier values.
     */
    public synchronized void initialize(DescriptorBean descriptorBean) throws ModuleException {
        DiameterProviderLogger.logDiameterResourceInitializing(DIAMETER_XML);
        DiameterBean db = (DiameterBean)descriptorBean;
        try {
            Validator.validate(db);
        } catch (IllegalArgumentException e) {
            CoreLogger.logInvalidConfigFile(DIAMETER_XML, e.getMessage());
            CommonService.startShuttingDown(4, false, e);
            return;
        }
        diameterBean = db;
        // Can be null here, which leaves Diameter disabled for this server.
        config = getConfiguration(db);
    }

    public static DiameterBean getDiameterBean() {
        return diameterBean;
    }

    /**
     * Nothing to do here; the node is created and started in prepare.
     */
    public synchronized void activate() throws ModuleException {

    }

    private CanaryServer getCanaryServer() {
        com.bea.wcp.sip.engine.server.SipService service = SipService.getService();
        return service != null ? service.getSipServer() : null;
    }

    /**
     * Steps run in order: drop the extension, unregister Sh, then stop the node. If stop throws,
     * node stays set and the runtime is not stopped, so a later call repeats every step.
     */
    public synchronized void deactivate() throws ModuleException {
        if (node == null) {
            return;
        }

        SipServerExtensionManager emgr = getExtensionManager();
        if (emgr != null) {
            emgr.removeExtension(Node.class.getName());
        }

        ShProviderDirect.unregisterApp();

        try {
            node.stop();
        } catch (IOException e) {
            throw new ModuleException("Cannot stop Diameter resource", e);
        }

        node = null;

        // A ManagementException is only logged; the runtime reference is cleared either way.
        try {
            if (diameterRuntime != null) {
                diameterRuntime.stop();
                diameterRuntime.unregister();
            }
        } catch (ManagementException e) {
            EngineLogger.logErrorUnregisteringRuntimeMBean("DiameterRuntime", e);
        }
        diameterRuntime = null;
    }

    /**
     * Gets the diameter.xml configuration for this server.
     *
     * @return the matching configuration or null if none specified
     */
    private static ConfigurationBean getConfiguration(DiameterBean diameter) {
        // Searches first by server name, then by cluster name, then the default entry, and returns
        // the first match.
        ServerMBean server = ManagementService.getRuntimeAccess(KERNEL_ID).getServer();
        ClusterMBean cluster = server.getCluster();

        // Server includes Diameter configuration...
        ConfigurationBean config = WebLogicHelper.getConfiguration(diameter, server.getName());
        if (config != null) {
            return config;
        }

        // Cluster includes Diameter configuration...
        if (cluster != null) {
            config = WebLogicHelper.getConfiguration(diameter, cluster.getName());
            if (config != null) {
                return config;
            }
        }

        //Default Diameter configuration...
        config = WebLogicHelper.getConfiguration(diameter);
        if (config != null) {
            return config;
        }
        // The log message differs by whether the server belongs to a cluster.
        if (cluster != null) {
            DiameterProviderLogger.logDiameterDisabledNoMatch(DIAMETER_XML, server.getName(), cluster.getName());
        } else {
            DiameterProviderLogger.logDiameterDisabledNoClusterNoMatch(DIAMETER_XML, server.getName());
        }
        return null;
    }

    /**
     * Returns null when the SIP service or its server is not yet available.
     */
    private static SipServerExtensionManager getExtensionManager() {
        com.bea.wcp.sip.engine.server.SipService service = SipService.getService();
        if (service == null) {
           return null;
        }
        CanaryServer server = service.getSipServer();
        return server != null ? server.getExtensionManager() : null;
    }

    private void registerShSpi() throws ModuleException {
        // The instanceof test also rejects null, so only a WlssShApplication is registered and any
        // other type is skipped without a message.
        Application app = node.getApplication(Sh.APPLICATION_ID);
        if (app == null || !(app instanceof WlssShApplication)) {
            return;
        }
        try {
            ShProviderDirect.registerApp((ShApp) app);
        } catch (ProfileException e) {
            throw new ModuleException("Unable to register application with profile service.", e);
        }

        DiameterProviderLogger.logShProfileServiceSpiRegistered();

    }

    /**
     * Steps: check the Diameter channel, find the SIP server if needed, create the runtime MBean,
     * start the node, add the extension, register Sh.
     */
    public void prepare() throws ModuleException {
        if (config == null || node != null) {
            return;
        }

        if (!DeploymentUtil.isDiameterChannelEnabled()) {
            DiameterProviderLogger.logDiameterDisabledNoChannels();
            return;
        }

        CanaryServer server = null;
        // With a SIP channel the CanaryServer must already exist, or startup is aborted; without
        // one, a null server is passed to WlssProvider.
        if (DeploymentUtil.isSipChannelEnabled()) {
            server = getCanaryServer();
            if (server == null) {
                DiameterProviderLogger.logSipResourceNotActivated();
                CommonService.startShuttingDown(4, false,
                        new IllegalStateException("SipServerResource not yet activated"));
                return;
            }
        } else {
            DiameterProviderLogger.logRunningWithoutPersistence();
        }

        try {
            // Failure is only logged; startup continues with diameterRuntime left null.
            diameterRuntime = new DiameterRuntime();
        } catch (ManagementException e) {
            EngineLogger.logErrorCreatingRuntimeMBean("DiameterRuntime", e);
        }

        // The same provider instance goes to the Node and to the extension manager, so deactivate
        // can remove it by the Node class name.
        POJOProvider p = new POJOProvider(new WlssProvider(server));
        try {
            // If start throws after this assignment, node stays set, so prepare will not retry and
            // deactivate will still try to stop it.
            node = new Node(p, config);
            node.start();
        } catch (Exception e) {
            DiameterProviderLogger.logIOExceptionStartingDiameter(DIAMETER_XML, e);
            CommonService.startShuttingDown(4, false, e);
            return;
        }

        SipServerExtensionManager emgr = getExtensionManager();
        if (emgr != null) {
            emgr.addExtension(p);
        } else if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Extension manager not found");
        }

        // Runs after start so that the node's Sh application can be looked up.
        registerShSpi();
    }

    public void unprepare() throws ModuleException {
    }

    public void remove() throws ModuleException {
    }

    /**
     * Does nothing and throws nothing, so descriptor updates are accepted without being applied to
     * the running node.
     */
    public void prepareUpdate(BeanUpdateEvent beanUpdateEvent) throws BeanUpdateRejectedException {
    }

    public void activateUpdate(BeanUpdateEvent beanUpdateEvent) throws BeanUpdateFailedException {
    }

    public void rollbackUpdate(BeanUpdateEvent beanUpdateEvent) {
    }

    /**
     * Null before prepare, after deactivate, or when MBean creation failed.
     */
    public static DiameterRuntime getDiameterRuntime() {
        return diameterRuntime;
    }

}
