package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.engine.server.SipURIImpl;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.ar.SipRouteModifier;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Parsed configuration of the default application router (from a properties or a JSON file).
 * Subclasses hold the parsed data and the finder that walks it; this base keeps the names of the
 * applications really deployed, which the default router feeds from applicationDeployed and
 * applicationUndeployed.
 */
public abstract class DefaultApplicationRouterConfiguration {
    protected static final DebugCategory DEBUG = Debug.getCategory("wlss.AppRouter");

    /**
     * Guards the parsed data and realDeployedAppNamesList while a finder walks them.
     */
    protected final Object configlock = new Object();

    /**
     * Names of the deployed applications the router was told about, in deployment order.
     */
    protected final List<String> realDeployedAppNamesList = new ArrayList<String>();

    /**
     * Names of the applications the configuration mentions, without duplicates.
     */
    public abstract List<String> getConfigAppNameList();

    /**
     * A configuration is usable only when it names at least one application.
     */
    public abstract boolean isValid();

    abstract AbstractDefaultARCfgFinder getAppFinder();

    /**
     * True when the entry routes the request away from this server: the modifier is ROUTE and the
     * route is a non-empty URI that does not address the interface the request came in on. Such an
     * entry is returned whether or not its application is deployed.
     */
    protected boolean routeToExternalURI(SipServletRequest req, SipRouteModifier modifier, String route) {
        if (!SipRouteModifier.ROUTE.equals(modifier) || route == null || route.trim().length() == 0) {
            return false;
        }
        SipURI uri = new SipURIImpl(route.trim());
        String localAddr = req.getLocalAddr();
        if (localAddr == null || !localAddr.equalsIgnoreCase(uri.getHost())) {
            return true;
        }
        int port = uri.getPort();
        if (port < 0) {
            port = uri.isSecure() ? 5061 : 5060;
        }
        return port != req.getLocalPort();
    }
}
