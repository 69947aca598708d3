package com.bea.wcp.sip.engine.server.ar;

import javax.servlet.sip.ar.SipApplicationRouter;

/**
 * The server's handle on the application router: always answers the router the
 * ApplicationRouterManager has working at the moment, so a redeployed router takes effect at once.
 */
public class ApplicationRouterDelegate {

    private static final ApplicationRouterDelegate instance = new ApplicationRouterDelegate();

    public static ApplicationRouterDelegate getInstance() {
        return instance;
    }

    private ApplicationRouterDelegate() {
    }

    public SipApplicationRouter getSipApplicationRouter() {
        return ApplicationRouterManager.getInstance().getWorkingAR();
    }
}
