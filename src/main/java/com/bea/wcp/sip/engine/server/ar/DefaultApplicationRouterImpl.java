package com.bea.wcp.sip.engine.server.ar;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.ar.SipApplicationRouter;
import javax.servlet.sip.ar.SipApplicationRouterInfo;
import javax.servlet.sip.ar.SipApplicationRoutingDirective;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;
import javax.servlet.sip.ar.SipTargetedRequestInfo;

/**
 * The default application router: one shared instance that routes by the default router
 * configuration the ApplicationRouterManager holds as working. Each init takes that configuration
 * again (the manager re-initializes this router whenever the configuration changes and then
 * reports the deployed applications anew).
 */
public class DefaultApplicationRouterImpl implements SipApplicationRouter {

    private static final DefaultApplicationRouterImpl instance = new DefaultApplicationRouterImpl();

    private volatile DefaultApplicationRouterConfiguration config;

    public static DefaultApplicationRouterImpl getInstance() {
        return instance;
    }

    private DefaultApplicationRouterImpl() {
    }

    public void init() {
        config = ApplicationRouterManager.getInstance().getDefaultARConfig();
    }

    /**
     * The default router takes no properties.
     */
    public void init(Properties properties) {
        init();
    }

    public void destroy() {
        config = null;
    }

    public void applicationDeployed(List<String> newlyDeployedApplicationNames) {
        DefaultApplicationRouterConfiguration cfg = config;
        if (cfg == null) {
            return;
        }
        synchronized (cfg.configlock) {
            for (String name : newlyDeployedApplicationNames) {
                if (!cfg.realDeployedAppNamesList.contains(name)) {
                    cfg.realDeployedAppNamesList.add(name);
                }
            }
        }
    }

    public void applicationUndeployed(List<String> undeployedApplicationNames) {
        DefaultApplicationRouterConfiguration cfg = config;
        if (cfg == null) {
            return;
        }
        synchronized (cfg.configlock) {
            cfg.realDeployedAppNamesList.removeAll(undeployedApplicationNames);
        }
    }

    /**
     * Null (no further application) before init or after destroy.
     */
    public SipApplicationRouterInfo getNextApplication(SipServletRequest initialRequest,
                                                       SipApplicationRoutingRegion region,
                                                       SipApplicationRoutingDirective directive,
                                                       SipTargetedRequestInfo targetedRequestInfo,
                                                       Serializable stateInfo) {
        DefaultApplicationRouterConfiguration cfg = config;
        if (cfg == null) {
            return null;
        }
        return cfg.getAppFinder().getNextApplication(initialRequest, region, directive, targetedRequestInfo, stateInfo);
    }
}
