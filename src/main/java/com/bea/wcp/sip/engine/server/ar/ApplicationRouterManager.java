/*
 * Owns the SipApplicationRouter the engine routes through and swaps it when configuration changes,
 * as a listener on AppRouterConfigManager. It keeps a working router and configuration plus a
 * prepared pair. init and onConfigurationChange fill the prepared fields, and
 * onShallRedeployAppRouter promotes them, tells the new router about the started applications and
 * destroys the old router. A router comes from the default implementation, from a named or the
 * first ServiceLoader provider, or from a provider in a custom jar loaded through an
 * ApplicationRouterClassLoader. Each call into a router runs with that router's class loader as
 * the thread context class loader, restored in finally.
 */
package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfigEventListener;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfigException;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfigManager;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfiguration;
import com.bea.wcp.sip.i18n.EngineLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.servlet.sip.ar.SipApplicationRouter;
import javax.servlet.sip.ar.spi.SipApplicationRouterProvider;

import weblogic.management.Admin;

public class ApplicationRouterManager implements AppRouterConfigEventListener {

    /**
     * Records how the current router was obtained; onShallRedeployAppRouter never destroys a
     * router of type DEFAULT_AR.
     */
    enum ARType {
        DEFAULT_AR, CUSTOM_AR, SYSTEM_PROPERTY_AR,
        SPI_AR, SERVLET_MAPPING_AR
    }

    private static ApplicationRouterManager instance;

    private ARType arType;

    /**
     * Written by the load methods and onConfigurationChange; copied into arType only by init and
     * onShallRedeployAppRouter.
     */
    private ARType preparedArType;

    /**
     * Created on the first call; the null check is repeated inside the lock so concurrent first
     * callers share one instance.
     */
    public static ApplicationRouterManager getInstance() {
        if (instance == null) {
            synchronized (ApplicationRouterManager.class) {
                if (instance == null) {
                    instance = new ApplicationRouterManager();
                }
            }
        }
        return instance;
    }

    private ApplicationRouterManager() {
    }

    /**
     * The prepared fields hold a loaded router and its configuration until they are promoted to
     * working and cleared.
     */
    private AppRouterConfiguration workingAppRouterConfiguration = null;
    private AppRouterConfiguration preparedAppRouterConfiguration = null;

    private SipApplicationRouter workingAR = null;
    private SipApplicationRouter preparedAR = null;

    /**
     * Set by shutdown and never reset in this class.
     */
    private boolean shutingDown = false;

    DefaultApplicationRouterConfiguration getDefaultARConfig() {
        // The assert runs only when assertions are enabled; otherwise a null configuration fails
        // on the next call.
        assert (workingAppRouterConfiguration != null);
        return workingAppRouterConfiguration.getDefaultAppRouterConfiguration();
    }

    AppRouterConfiguration getWorkingAppRouterConfiguration() {
        return workingAppRouterConfiguration;
    }

    SipApplicationRouter getWorkingAR() {
        return workingAR;
    }

    /**
     * The default application of the working configuration; "" when none is set.
     */
    public String getDefaultApplicationName() {
        return workingAppRouterConfiguration == null ? "" : workingAppRouterConfiguration.getDefaultApplicationName();
    }

    /**
     * Each started context that is not the default application adds its name, so two started
     * contexts of one application add it twice.
     */
    private List<String> getAllDeployedApps() {
        SipService svc = SipService.getService();
        CanaryServer canary = svc.getSipServer();
        List<String> deployedAppNames = new ArrayList<String>();
        canary.getAllContext();
        for (CanaryContext context : canary.getAllContext()) {

            // Only started contexts that are not the default application.
            if (context.isStarted() && !context.isDefaultApp())
                deployedAppNames.add(context.getApplicationName());
        }
        return deployedAppNames;
    }

    private SipApplicationRouter loadSPIApplicationRouter(String providerName) throws ApplicationRouterException {
        // The context class loader is not changed here.

        SipApplicationRouter ret = null;
        // ServiceLoader.load without a loader argument searches the thread context class loader,
        // which is left as the caller set it.
        Iterator<SipApplicationRouterProvider> ps = ServiceLoader.load(SipApplicationRouterProvider.class).iterator();
        while (ps.hasNext()) {
            SipApplicationRouterProvider p = ps.next();
            // An empty or null name takes the first provider found; otherwise only an exact
            // provider class name matches, and no match throws below.
            if (providerName == null || "".equals(providerName)) {
                ret = p.getSipApplicationRouter();
                break;
            } else {
                if (p.getClass().getName().equals(providerName)) {
                    ret = p.getSipApplicationRouter();
                    break;
                }
            }
        }

        if (ret == null)
            throw new ApplicationRouterException("Can't load custom AR");
        return ret;
    }

    private SipApplicationRouter loadCustomARFromJar(String jarFileName) throws ApplicationRouterException {
        SipApplicationRouter ret = null;

        ClassLoader savedCL = null;
        try {
            savedCL = Thread.currentThread().getContextClassLoader();
            ApplicationRouterClassLoader arcl = null;
            // On the admin server the jar is used in place; elsewhere the local copies are
            // synchronized with the admin server first.
            if (Admin.isAdminServer()) {
                arcl = new ApplicationRouterClassLoaderSingle(jarFileName);
            } else {
                // Create Local jar and libs if needed.
                ApplicationRouterClassLoaderCluster.createLocalARFiles(jarFileName);
                arcl = new ApplicationRouterClassLoaderCluster(jarFileName);
            }

            // Provider lookup and getSipApplicationRouter both run under the jar's loader; only
            // the first provider that loader finds is used.
            Thread.currentThread().setContextClassLoader(arcl);
            Iterator<SipApplicationRouterProvider> ps = ServiceLoader.load(SipApplicationRouterProvider.class, arcl).iterator();
            if (ps.hasNext()) {
                SipApplicationRouterProvider p = ps.next();
                ret = p.getSipApplicationRouter();
            }
        } finally {
            if (savedCL != null)
                Thread.currentThread().setContextClassLoader(savedCL);
        }

        if (ret == null)
            throw new ApplicationRouterException("Can't load custom AR");
        return ret;
    }

    /**
     * Registers as a listener first, then loads the current configuration, so changes arriving
     * after registration reach onConfigurationChange.
     */
    public void init() throws ApplicationRouterException {
        try {
            AppRouterConfigManager.getInstance().addEventListener(this);

            workingAppRouterConfiguration = AppRouterConfigManager.getInstance().getCurrentAppRouterConfiguration();
            loadARFromConfiguration(workingAppRouterConfiguration);
            // If neither custom nor default routing is activated, the load leaves preparedAR as it
            // was (null on a first init), and the check below throws.
            workingAR = preparedAR;
            if (workingAR == null)
                throw new ApplicationRouterException("Can't load custom AR");

            ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
            try {

                ClassLoader newCL = workingAR.getClass().getClassLoader();
                Thread.currentThread().setContextClassLoader(newCL);

                // The router learns about every application that is already started before it
                // becomes the routing target.
                workingAR.applicationDeployed(getAllDeployedApps());

            } finally {
                Thread.currentThread().setContextClassLoader(oldCl);
            }

            // arType changes only after applicationDeployed succeeds; the prepared fields are then
            // cleared so onShallRedeployAppRouter sees nothing pending.
            arType = preparedArType;

            preparedAR = null;
            preparedAppRouterConfiguration = null;
        } catch (AppRouterConfigException e) {
            throw new ApplicationRouterException(e);
        }
    }

    private void loadARFromConfiguration(AppRouterConfiguration arcfg) throws ApplicationRouterException {

        preparedAppRouterConfiguration = arcfg;
        // The custom router wins when both flags are set; the default router is initialized
        // without properties.
        if (arcfg.isCustomAppRouterActivated()) {
            loadCustomARFromConfiguration(arcfg);
        } else if (arcfg.isDefaultAppRouterActivated()) {
            preparedAR = DefaultApplicationRouterImpl.getInstance();
            initAR(preparedAR);
            preparedArType = ARType.DEFAULT_AR;
        }
    }

    /**
     * Each branch either sets preparedAR or throws, so initAR below always receives a router when
     * this method returns.
     */
    private void loadCustomARFromConfiguration(AppRouterConfiguration arcfg) throws ApplicationRouterException {

        String providerName = arcfg.getSystemPropertyAppRouterClassName();
        if (providerName != null)
            providerName = providerName.trim();

        String carJar = arcfg.getCustomAppRouterJarLocation();
        if (carJar != null)
            carJar = carJar.trim();

        // Order: named SPI provider, then custom AR jar, then the first SPI provider.
        if (providerName != null && !"".equals(providerName)) {
            preparedAR = loadSPIApplicationRouter(providerName);
            preparedArType = ARType.SYSTEM_PROPERTY_AR;
        } else if (carJar != null && !"".equals(carJar)) {
            preparedAR = loadCustomARFromJar(carJar);
            preparedArType = ARType.CUSTOM_AR;
        } else {
            preparedAR = loadSPIApplicationRouter(null);
            preparedArType = ARType.SPI_AR;
        }

        if (preparedAR != null) {
            Properties props = arcfg.getRouterInitProperties();
            initAR(preparedAR, props);
        }
    }

    public boolean isShutingDown() {
        return shutingDown;
    }

    public void shutdown() {
        shutingDown = true;
        // Errors from destroy are logged and not rethrown, and shutingDown is already true by
        // then.
        if (workingAR != null) {
            SipApplicationRouter ar = workingAR;
            ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
            try {

                ClassLoader newCL = ar.getClass().getClassLoader();
                Thread.currentThread().setContextClassLoader(newCL);
                ar.destroy();
            } catch (Throwable t) {
                EngineLogger.logAppRouterException(t);
            } finally {
                Thread.currentThread().setContextClassLoader(oldCl);
            }
        }
    }

    public void onShallRedeployAppRouter() throws AppRouterConfigException {
        // Nothing is pending, for example when the last configuration change activated neither
        // kind of router.
        if (preparedAR == null) {
            return;
        }
        
        // The working configuration switches before the new router is initialized and notified; if
        // any step throws, the old configuration is put back and the working router is still the
        // old one.
        AppRouterConfiguration oldConfig = workingAppRouterConfiguration;
        try {
            workingAppRouterConfiguration = preparedAppRouterConfiguration;
            // Only the default router is initialized here; onConfigurationChange initializes
            // custom routers while loading them but leaves the default uninitialized.
            if (preparedArType == ARType.DEFAULT_AR)
                initAR(preparedAR);
            
            ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
            try {
                ClassLoader newCL = preparedAR.getClass().getClassLoader();
                Thread.currentThread().setContextClassLoader(newCL);
                preparedAR.applicationDeployed(getAllDeployedApps());
            } finally {
                Thread.currentThread().setContextClassLoader(oldCl);
            }
                    
        } catch (Throwable t) {
            workingAppRouterConfiguration = oldConfig;
            throw new AppRouterConfigException("activate new AR", t);
        }

        // From here on the switch to the prepared AR takes effect.
        SipApplicationRouter oldAR = workingAR;
        ARType oldArType = arType;
        arType = preparedArType;
        workingAR = preparedAR;
        
        try {
            // Destroy the old AR unless it is the default AR.
            if (oldAR != preparedAR && oldArType != ARType.DEFAULT_AR) {
                ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
                try {
                    ClassLoader newCL = oldAR.getClass().getClassLoader();
                    Thread.currentThread().setContextClassLoader(newCL);
                    oldAR.destroy();
                } finally {
                    Thread.currentThread().setContextClassLoader(oldCl);
                }
            }
        } catch (Throwable t) {
            EngineLogger.logAppRouterException(t);
        }
        // Cleared even when destroying the old router failed, since the switch already took
        // effect.
        preparedAR = null;
        preparedAppRouterConfiguration = null;
    }

    @Override
    public void onConfigurationChange(AppRouterConfiguration config) throws AppRouterConfigException {
        // Only prepares; routing changes when onShallRedeployAppRouter runs. If neither flag is
        // set, the prepared fields are left untouched.
        try {
            if (config.isCustomAppRouterActivated()) {
                preparedAppRouterConfiguration = config;
                loadCustomARFromConfiguration(config);
            } else if (config.isDefaultAppRouterActivated()) {
                preparedAppRouterConfiguration = config;
                preparedAR = DefaultApplicationRouterImpl.getInstance();
                preparedArType = ARType.DEFAULT_AR;
            }
        } catch (ApplicationRouterException e) {
            throw new AppRouterConfigException("Loading custom AR fails.", e);
        }
    }

    public void onMaxQueryRouterTimesChange(int time) throws AppRouterConfigException {
    }

    @Override
    public void onDefaultAppRouterActivate(DefaultApplicationRouterConfiguration config) throws AppRouterConfigException {
    }

    @Override
    public void onDefaultAppRouterConfigurationChange(DefaultApplicationRouterConfiguration config) throws AppRouterConfigException {
        // Acts only while the default router is working, and only when the old and new application
        // lists are both non-empty and the configurations differ. A new configuration with an
        // empty list is ignored.
        if (arType == ARType.DEFAULT_AR) {
            // Re-initialize the default AR when its configuration changed.
            if (getDefaultARConfig() != null &&
                    !getDefaultARConfig().getConfigAppNameList().isEmpty() &&
                    config != null &&
                    !config.getConfigAppNameList().isEmpty()) {
                if (!getDefaultARConfig().equals(config)) {
                    // Re-reads the manager's current configuration instead of using the argument,
                    // then re-initializes the router and tells it again about all started
                    // applications.
                    workingAppRouterConfiguration = AppRouterConfigManager.getInstance().getCurrentAppRouterConfiguration();
                    initAR(workingAR);

                    ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
                    try {
                        ClassLoader newCL = workingAR.getClass().getClassLoader();
                        Thread.currentThread().setContextClassLoader(newCL);
                        workingAR.applicationDeployed(getAllDeployedApps());
                    } finally {
                        Thread.currentThread().setContextClassLoader(oldCl);
                    }
                }
            }
        }
    }

    @Override
    public void onCustomAppRouterActivate(String jarLocation, Properties configProperties) throws AppRouterConfigException {
    }

    public void onCustomAppRouterActivate(String jarLocation) throws AppRouterConfigException {
    }

    @Override
    public void onCustomAppRouterJarChange(String location) throws AppRouterConfigException {
    }

    @Override
    public void onDefaultApplicationNameChange(String appName) throws AppRouterConfigException {
    }

    private void initAR(SipApplicationRouter ar) {
        initAR(ar, null);
    }

    /**
     * A null or empty Properties leads to the no-argument init, so an empty custom property set
     * behaves like having none.
     */
    private void initAR(SipApplicationRouter ar, Properties props) {
        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader newCL = ar.getClass().getClassLoader();
            Thread.currentThread().setContextClassLoader(newCL);
            if ((props != null) && !props.isEmpty()) {
                ar.init(props);
            }
            else {
                ar.init();
            }
        } finally {
            Thread.currentThread().setContextClassLoader(oldCl);
        }
    }
}
