package com.bea.wcp.sip.engine.server.ar.oam;

import com.bea.wcp.sip.i18n.EngineLogger;

import java.util.ArrayList;
import java.util.List;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;

/**
 * Keeps the current application router settings and tells the listeners (the server and the
 * application router manager) when they change. The settings are read from the system
 * properties (see AppRouterConfiguration) on first use and again on each update of the
 * app-router descriptor bean: prepareUpdate reads and checks them (a bad file rejects the
 * update), activateUpdate applies them.
 */
public class AppRouterConfigManager implements BeanUpdateListener {

    private static final AppRouterConfigManager instance = new AppRouterConfigManager();

    private final List<AppRouterConfigEventListener> listeners = new ArrayList<AppRouterConfigEventListener>();

    private AppRouterConfiguration current;

    private AppRouterConfiguration proposed;

    public static AppRouterConfigManager getInstance() {
        return instance;
    }

    AppRouterConfigManager() {
    }

    /**
     * Every call adds the listener, so one added twice is told twice.
     */
    public synchronized void addEventListener(AppRouterConfigEventListener listener) {
        listeners.add(listener);
    }

    public synchronized AppRouterConfiguration getCurrentAppRouterConfiguration() throws AppRouterConfigException {
        if (current == null) {
            current = new AppRouterConfiguration(System.getProperties());
        }
        return current;
    }

    public synchronized void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException {
        try {
            proposed = new AppRouterConfiguration(System.getProperties());
        } catch (AppRouterConfigException e) {
            proposed = null;
            throw new BeanUpdateRejectedException(e.getMessage(), e);
        }
    }

    public synchronized void activateUpdate(BeanUpdateEvent event) throws BeanUpdateFailedException {
        if (proposed == null) {
            return;
        }
        try {
            apply(proposed);
        } catch (AppRouterConfigException e) {
            throw new BeanUpdateFailedException(e.getMessage(), e);
        } finally {
            proposed = null;
        }
    }

    public synchronized void rollbackUpdate(BeanUpdateEvent event) {
        proposed = null;
    }

    /**
     * Makes config the current settings and tells the listeners what changed. Another kind of
     * router, or other custom router settings, make every listener prepare it and then redeploy
     * it; if a listener cannot prepare it, the old settings stay and nothing is redeployed. A
     * changed default router configuration alone is handed to the listeners as such.
     */
    synchronized void apply(AppRouterConfiguration config) throws AppRouterConfigException {
        AppRouterConfiguration old = getCurrentAppRouterConfiguration();
        if (config.needsOtherRouter(old)) {
            current = config;
            try {
                for (AppRouterConfigEventListener l : listeners) {
                    l.onConfigurationChange(config);
                }
            } catch (AppRouterConfigException e) {
                current = old;
                throw e;
            }
            for (AppRouterConfigEventListener l : listeners) {
                String jar = config.getCustomAppRouterJarLocation();
                if (config.isCustomAppRouterActivated() && old.isCustomAppRouterActivated()) {
                    if (jar != null && !jar.equals(old.getCustomAppRouterJarLocation())) {
                        l.onCustomAppRouterJarChange(jar);
                    }
                } else if (config.isCustomAppRouterActivated()) {
                    l.onCustomAppRouterActivate(jar, config.getRouterInitProperties());
                } else {
                    l.onDefaultAppRouterActivate(config.getDefaultAppRouterConfiguration());
                }
                l.onShallRedeployAppRouter();
            }
        } else {
            current = config;
            if (config.isDefaultAppRouterActivated()
                    && !config.getDefaultAppRouterConfiguration().equals(old.getDefaultAppRouterConfiguration())) {
                for (AppRouterConfigEventListener l : listeners) {
                    l.onDefaultAppRouterConfigurationChange(config.getDefaultAppRouterConfiguration());
                }
            }
        }
        if (!config.getDefaultApplicationName().equals(old.getDefaultApplicationName())) {
            for (AppRouterConfigEventListener l : listeners) {
                try {
                    l.onDefaultApplicationNameChange(config.getDefaultApplicationName());
                } catch (AppRouterConfigException e) {
                    // The application may be deployed later; the server keeps its default.
                    EngineLogger.logAppRouterException(e);
                }
            }
        }
    }
}
