package com.bea.wcp.sip.util;

import com.bea.wcp.sip.engine.SipFactoryAdapter;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipFactoryImpl;
import com.bea.wcp.sip.i18n.SetupLogger;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.annotation.SipApplication;
import javax.servlet.sip.annotation.SipServlet;

import weblogic.application.AnnotationProcessingException;
import weblogic.application.ModuleExtensionContext;
import weblogic.application.utils.ApplicationVersionUtils;
import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.servlet.WebLogicServletContext;
import weblogic.servlet.internal.War;
import weblogic.servlet.internal.WebAppModule;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.sip.util.WebLogicRuntime;
import weblogic.utils.jars.VirtualJarFactory;
import weblogic.utils.jars.VirtualJarFile;

/**
 * DeploymentUtil utility class, defines some helper methods to get MBeans and do
 * some string operations. Most methods are static.
 *
 */

public class DeploymentUtil {
    /**
     * Resolved once at class load; the no-argument channel checks read the current server's
     * network access points through it.
     */
    private static final WebLogicRuntime runtime = WebLogicRuntime.getWebLogicRuntime();
    /**
     * Sole instance. The constructor is private, so callers of the instance method isSipModule go
     * through getInstance.
     */
    private static final DeploymentUtil THEONE = new DeploymentUtil();

    public static final String SIPXML = "/WEB-INF/sip.xml";
    public static final String DIAMETERXML = "/WEB-INF/diameter_app.xml";

    private static final String ANNDATA_ATTRIBUTE_NAME = "com.bea.wcp.sip.engine.server.anndata";
    /**
     * Read once at class load, so enabling the debug category later does not turn on this class's
     * messages.
     */
    private static final boolean DEPLOYMENT = weblogic.utils.Debug.getCategory("wlss.Deployment").isEnabled();


    /**
     * Compared case-insensitively against each network access point's protocol, so "SIP" also
     * matches.
     */
    public static final String[] SIP_PROTOCOLS = {"sip", "sips", "sips-admin"};

    public static final String[] DIAMETER_PROTOCOLS = {"diameter", "diameters", "diameter-sctp"};

    private DeploymentUtil() {
    }

    public static DeploymentUtil getInstance() {
        return THEONE;
    }

    /**
     * Checks if sip.xml deployment descriptor file exists.
     *
     * @param module sip module context
     * @return true if exists, otherwise false.
     */
    public static boolean isSipDDExist(WebAppModule module) {
        return ddPresent(module, SIPXML);
    }

    /**
     * A module counts as SIP if it has sip.xml or, failing that, at least one class annotated with
     * SipApplication or SipServlet. The descriptor is checked first, so annotation scanning is
     * skipped when sip.xml is present.
     */
    public boolean isSipModule(WebAppModule module, ModuleExtensionContext moduleCtx) {
        if (isSipDDExist(module)) {
            return true;
        }
        // check if we have an annotation based app here
        try {
            return !(moduleCtx.getAnnotatedClasses(false, new Class[]{SipApplication.class, SipServlet.class}).isEmpty());
        } catch (AnnotationProcessingException e) {
            SetupLogger.logAnnotationParsingError(getApplicationName(module) , e);
            return false;
        }
    }


    /**
     * Checks if diameter_app.xml deployment descriptor file exists.
     *
     * @param  module web application context
     * @return true is exists, otherwise false.
     */
    public static boolean isDiameterApplication(WebAppModule module) {
        return ddPresent(module, DIAMETERXML);
    }

    private static boolean ddPresent(WebAppModule module, String deplDescName) {

        War war = module.getWarInstance();

        // Only the presence of the descriptor is checked; its content is not parsed here.
        if (war.getResourceAsSource(deplDescName) == null) {
            if (DEPLOYMENT) weblogic.utils.Debug.say("Context-Root='" + module.getContextPath() +
                    "' does not contain " + deplDescName);

            return false;
        } else {
            if (DEPLOYMENT) weblogic.utils.Debug.say("Context-Root " + module.getContextPath() +
                    " contains " + deplDescName);

            return true;
        }
    }


    /**
     * Get application name from context / servlet context.
     *
     * @param servletContext Servlet/Sip servlet context
     * @return application name
     */
    public static String getApplicationName(WebLogicServletContext servletContext) {
        return getApplicationName(servletContext.getContextPath(), servletContext.getApplicationId());
    }

    public static String getApplicationName(WebAppModule module) {
        return getApplicationName(module.getContextPath(), module.getApplicationId());
    }

    /**
     * Get application name. For example, the application name for context root
     * /SipOptions having the version id v1.0 is SipOptions#v1.0
     *
     * @param contextRoot context root
     * @param id          version id.
     * @return application name
     */
    public static String getApplicationName(String contextRoot, String id) {
        StringBuilder name = new StringBuilder();
        String v = ApplicationVersionUtils.getVersionId(id);

        // removes the leading slash
        if (contextRoot.startsWith("/")) {
            if (contextRoot.length() == 1) {
                contextRoot = "";
            } else {
                contextRoot = contextRoot.substring(1);
            }
        }

        name.append(contextRoot);

        // A null or empty version adds no "#" suffix, so unversioned apps keep the bare context
        // root.
        if (v != null && !"".equals(v)) {
            name.append("#");
            name.append(v);
        }

        return name.toString();
    }

    /**
     * Get base name of the deployed application. The base name ignores the
     * application version and does not append version to the name. For example,
     * for the configured application name foo#v1.0, the deployed application
     * name is foo#v1.0. For this method, it will return foo.
     *
     * @param configuredAppName configured application name
     * @param appVersion        application version
     * @return base name of the configured application name.
     */
    public static String getDeployedBaseName(String configuredAppName, String appVersion) {
        String retVal;
        if (appVersion == null) {
            retVal = configuredAppName;
        } else {
            // Drops the version and the one separator before it: "foo#v1.0" with "v1.0" keeps 8 -
            // 4 - 1 = 3 characters, "foo".
            retVal = configuredAppName.substring(0, configuredAppName.length() - appVersion.length() - 1);
        }
        return retVal;
    }

    /**
     * Check if the NAPs of the given server have enable SIP.
     *
     * @param server configuration bean
     * @return true if have sip channel, otherwise false.
     */
    public static boolean isSipChannelEnabled(ServerMBean server) {
        NetworkAccessPointMBean[] mbeans = server.getNetworkAccessPoints();

        // Stops at the first matching channel. A server with no network access points yields
        // false.
        for (NetworkAccessPointMBean mbean : mbeans) {
            if (isChannelEnabled(SIP_PROTOCOLS, mbean)) {
            	return true;
            }
        }

        return false;
    }

    /**
     * Check if the provided channel mbean is of type as disginated in types.
     *
     * @param types
     * @param mbean
     * @return true if enabled, otherwise false.
     */
    private static boolean isChannelEnabled(String[] types, NetworkAccessPointMBean mbean) {
        for (String type : types) {
            if (mbean.getProtocol().equalsIgnoreCase(type)) {
                return true; // found protocol configured
            }
        }
        return false;
    }

    /**
     * Checks if the current server has Sip channels defined.
     *
     * @return true if have sip channel, otherwise false.
     */
    public static boolean isSipChannelEnabled() {
        return isChannelEnabled(SIP_PROTOCOLS);
    }

    /**
     * Checks if the current server has Diameter channels defined.
     *
     * @return true if have diameter channel, otherwise false.
     */
    public static boolean isDiameterChannelEnabled() {
        return isChannelEnabled(DIAMETER_PROTOCOLS);
    }

    /**
     * Narrower checks that match a single Diameter protocol each.
     */
    public static boolean isDiameterSChannelEnabled() {
        return isChannelEnabled(new String[]{"diameters"});
    }

    public static boolean isDiameterSctpChannelEnabled() {
        return isChannelEnabled(new String[]{"diameter-sctp"});
    }

    private static boolean isChannelEnabled(String[] types) {
        NetworkAccessPointMBean[] mbeans = runtime.getRuntimeAccess().getServer().getNetworkAccessPoints();

        for (NetworkAccessPointMBean mbean : mbeans) {
            if (isChannelEnabled(types, mbean)) return true;
        }

        return false;
    }

    /**
     * check if the channel is diameter channel.
     *
     * @param mbean
     * @return true if Diameter channel, otherwise false.
     */
    public static boolean isDiameterNAP(NetworkAccessPointMBean mbean) {
        return isChannelEnabled(DIAMETER_PROTOCOLS, mbean);
    }

    /**
     * True only for a non-null string with at least one non-whitespace character; null, "" and "
     * " give false.
     */
    public static boolean hasText(String str) {
        if (str != null && str.length() > 0) {
            int strLen = str.length();
            for (int i = 0; i < strLen; i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * A directory docroot is wrapped as an exploded archive. A file is opened only if it ends in
     * .war, .sar or .ear in any case; any other docroot returns null.
     */
    public static VirtualJarFile createVirtualJarFile(WebAppServletContext httpContext) throws IOException {
        VirtualJarFile vjf = null;
        String docroot = httpContext.getDocroot();
        String ucDocroot = httpContext.getDocroot().toUpperCase();

        File appFile = new File(docroot);
        if (appFile.isDirectory()) {
            vjf = VirtualJarFactory.createVirtualJar(appFile);
        } else if (ucDocroot.endsWith(".WAR") ||
                ucDocroot.endsWith(".SAR") ||
                ucDocroot.endsWith(".EAR")) {
            vjf = VirtualJarFactory.createVirtualJar(new JarFile(docroot));
        }
        return vjf;
    }

    public static CanaryContext getCanaryContext(ServletContext ctx) {
        // The canary context is reached through the SipFactoryImpl behind the
        // SipFactoryAdapter stored in the servlet context.
        SipFactory factory = (SipFactory) ctx.getAttribute("javax.servlet.sip.SipFactory");
        if (factory != null) {
            // The factory attribute must hold a SipFactoryAdapter, or this cast throws
            // ClassCastException. Null is returned only when the attribute is absent.
            SipFactoryAdapter adapter = (SipFactoryAdapter) factory;
            SipFactoryImpl impl = adapter.getImpl();

            return impl.getCanaryContext();
        }

        return null;
    }
}
