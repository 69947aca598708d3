package com.bea.wcp.diameter;

import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.management.descriptor.beans.ApplicationBean;
import com.bea.wcp.diameter.management.descriptor.beans.ConfigurationBean;
import com.bea.wcp.diameter.management.descriptor.beans.ParamBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of the applications of a node, keyed by application id number (the relay agent
 * under -1). Applications must be registered before the node starts, since the capabilities
 * advertised in CER/CEA are built from this registry at start.
 */
public final class AppManager {

    private final Node node;
    private final Map<Integer, Application> apps = new LinkedHashMap<Integer, Application>();

    public AppManager(Node node) {
        this.node = node;
    }

    /**
     * Loads the applications named by the configuration.
     */
    public AppManager(Node node, ConfigurationBean config) throws DiameterException {
        this(node);
        ApplicationBean[] beans = config.getApplications();
        if (beans == null) {
            return;
        }
        for (ApplicationBean bean : beans) {
            Map<String, String> params = new HashMap<String, String>();
            ParamBean[] pbs = bean.getParams();
            if (pbs != null) {
                for (ParamBean pb : pbs) {
                    params.put(pb.getName(), pb.getValue());
                }
            }
            loadApplication(bean.getClassName(), params);
        }
    }

    /**
     * Initializes the application for this node and registers it.
     *
     * @throws DiameterException if the application fails to initialize or its id is taken
     */
    public void addApplication(Application app) throws DiameterException {
        String name = app.getClass().getName();
        app.init(node, name, null);
        register(name, app);
    }

    /**
     * Loads, creates, initializes and registers an application class, through the provider's
     * application class loader.
     *
     * @param className the Application subclass
     * @param params the application's parameters, or null
     * @return the application
     */
    public Application loadApplication(String className, Map<String, String> params)
        throws DiameterException {
        Application app;
        try {
            Class<?> cls = Class.forName(className, true, node.getProvider().getAppClassLoader());
            if (!Application.class.isAssignableFrom(cls)) {
                throw new DiameterException("Class '" + className + "' is not a Diameter application");
            }
            app = (Application) cls.getDeclaredConstructor().newInstance();
            app.init(node, className, params);
        } catch (DiameterException e) {
            CoreLogger.logAppInitializationFailed(className, e);
            throw e;
        } catch (Throwable t) {
            CoreLogger.logAppInitializationFailed(className, t);
            DiameterException e = new DiameterException("Cannot load application '" + className + "': " + t);
            e.initCause(t);
            throw e;
        }
        register(className, app);
        return app;
    }

    private synchronized void register(String name, Application app) throws DiameterException {
        Integer id = app.getId().getNum();
        if (apps.containsKey(id)) {
            CoreLogger.logConfigDuplicateApplication(name);
            throw new DiameterException("Duplicate application id " + id + " for '" + name + "'");
        }
        apps.put(id, app);
        CoreLogger.logAppLoaded(name);
    }

    /**
     * Gets the application registered under an id number, or null.
     */
    public synchronized Application getApplication(int id) {
        return apps.get(id);
    }

    /**
     * Iterates over a snapshot of the registered applications.
     */
    public synchronized Iterator getApplications() {
        return new java.util.ArrayList<Application>(apps.values()).iterator();
    }
}
