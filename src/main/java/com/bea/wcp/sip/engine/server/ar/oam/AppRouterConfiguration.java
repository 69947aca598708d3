package com.bea.wcp.sip.engine.server.ar.oam;

import com.bea.wcp.sip.engine.server.ar.DefaultARReturnedRouteInfo;
import com.bea.wcp.sip.engine.server.ar.DefaultApplicationRouterConfiguration;
import com.bea.wcp.sip.engine.server.ar.DefaultApplicationRouterConfiguration4Properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * One snapshot of the application router settings, with the default router's configuration file
 * already parsed. The settings are read from a Properties (the system properties by default):
 * <ul>
 * <li>javax.servlet.sip.ar.spi.SipApplicationRouterProvider: class name of the custom router's
 * provider, looked up with ServiceLoader;</li>
 * <li>wlss.ar.custom.jar: jar (with its lib/ jars) holding a custom router, below approuter/;</li>
 * <li>wlss.ar.custom: true to use a custom router (implied by either of the two above); with
 * neither, the first provider found is used;</li>
 * <li>wlss.ar.init.properties: properties file passed to a custom router's init;</li>
 * <li>javax.servlet.sip.ar.dar.configuration: the default router's configuration file (path or
 * URI; a name ending in .json is read as JSON, any other as properties), by default
 * approuter/dar.json or else approuter/dar.properties when present;</li>
 * <li>wlss.ar.default.application: application for requests no router assigns.</li>
 * </ul>
 */
public class AppRouterConfiguration {
    /**
     * Directory of the router files (custom jar, lib/, configuration files), relative to the
     * server's working directory; AppRouterResource serves files below it.
     */
    public static final String APP_ROUTER_DIRECTORY = "approuter";

    public static final String PROVIDER_PROPERTY = "javax.servlet.sip.ar.spi.SipApplicationRouterProvider";
    public static final String CUSTOM_PROPERTY = "wlss.ar.custom";
    public static final String CUSTOM_JAR_PROPERTY = "wlss.ar.custom.jar";
    public static final String INIT_PROPERTIES_PROPERTY = "wlss.ar.init.properties";
    public static final String DAR_CONFIGURATION_PROPERTY = "javax.servlet.sip.ar.dar.configuration";
    public static final String DEFAULT_APPLICATION_PROPERTY = "wlss.ar.default.application";

    private final boolean customActivated;
    private final String providerClassName;
    private final String customJarLocation;
    private final Properties routerInitProperties;
    private final String darLocation;
    private final DefaultApplicationRouterConfiguration defaultConfiguration;
    private final String defaultApplicationName;

    /**
     * Reads and checks the settings; a configuration file that is missing (when named), unreadable
     * or malformed throws.
     */
    public AppRouterConfiguration(Properties settings) throws AppRouterConfigException {
        providerClassName = trimmed(settings.getProperty(PROVIDER_PROPERTY));
        customJarLocation = trimmed(settings.getProperty(CUSTOM_JAR_PROPERTY));
        String custom = trimmed(settings.getProperty(CUSTOM_PROPERTY));
        customActivated = custom != null ? Boolean.parseBoolean(custom)
                : providerClassName != null || customJarLocation != null;
        String initPropertiesLocation = trimmed(settings.getProperty(INIT_PROPERTIES_PROPERTY));
        routerInitProperties = new Properties();
        if (initPropertiesLocation != null) {
            try (InputStream in = open(initPropertiesLocation)) {
                routerInitProperties.load(in);
            } catch (IOException e) {
                throw new AppRouterConfigException("Cannot read " + initPropertiesLocation, e);
            }
        }
        String dar = trimmed(settings.getProperty(DAR_CONFIGURATION_PROPERTY));
        if (dar == null) {
            for (String name : new String[] {"dar.json", "dar.properties"}) {
                if (new File(APP_ROUTER_DIRECTORY, name).isFile()) {
                    dar = APP_ROUTER_DIRECTORY + "/" + name;
                    break;
                }
            }
        }
        darLocation = dar;
        defaultConfiguration = dar == null ? emptyDefaultConfiguration() : parseDefaultConfiguration(dar);
        String app = settings.getProperty(DEFAULT_APPLICATION_PROPERTY);
        defaultApplicationName = app == null ? "" : app.trim();
    }

    private static DefaultApplicationRouterConfiguration emptyDefaultConfiguration() {
        return new DefaultApplicationRouterConfiguration4Properties(
                new HashMap<String, List<DefaultARReturnedRouteInfo>>());
    }

    private static DefaultApplicationRouterConfiguration parseDefaultConfiguration(String location)
            throws AppRouterConfigException {
        try (InputStream in = open(location)) {
            if (location.toLowerCase().endsWith(".json")) {
                DefaultApplicationRouterConfiguration config =
                        DefaultAppRouterConfigurationParser4Json.getInstance().parse(in);
                if (config == null) {
                    throw new AppRouterConfigException("Malformed configuration file: no chains in " + location);
                }
                return config;
            }
            return DefaultAppRouterConfigurationParser4Properties.getInstance().parse(in);
        } catch (IOException | RuntimeException e) {
            throw new AppRouterConfigException("Cannot read the default application router configuration "
                    + location, e);
        }
    }

    /**
     * A location with a scheme is a URI, any other a file path.
     */
    private static InputStream open(String location) throws IOException {
        if (location.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(location).exists()) {
            return URI.create(location).toURL().openStream();
        }
        return new FileInputStream(location);
    }

    private static String trimmed(String s) {
        return s == null || s.trim().length() == 0 ? null : s.trim();
    }

    public boolean isCustomAppRouterActivated() {
        return customActivated;
    }

    public boolean isDefaultAppRouterActivated() {
        return !customActivated;
    }

    public String getSystemPropertyAppRouterClassName() {
        return providerClassName;
    }

    public String getCustomAppRouterJarLocation() {
        return customJarLocation;
    }

    public Properties getRouterInitProperties() {
        return routerInitProperties;
    }

    public DefaultApplicationRouterConfiguration getDefaultAppRouterConfiguration() {
        return defaultConfiguration;
    }

    public String getDefaultApplicationName() {
        return defaultApplicationName;
    }

    /**
     * True when the two need different routers: the kind of router or a custom router's settings
     * differ. A changed default router configuration alone does not count.
     */
    boolean needsOtherRouter(AppRouterConfiguration that) {
        return customActivated != that.customActivated
                || customActivated && (!same(providerClassName, that.providerClassName)
                        || !same(customJarLocation, that.customJarLocation)
                        || !routerInitProperties.equals(that.routerInitProperties));
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public String toString() {
        return "AppRouterConfiguration[custom=" + customActivated + ", provider=" + providerClassName
                + ", jar=" + customJarLocation + ", dar=" + darLocation
                + ", defaultApplication=" + defaultApplicationName + "]";
    }
}
