/*
 * Listens for servlet context lifecycle and attribute events. Lifecycle events only print debug
 * output when the wlss.Deployment category is enabled. Each attribute change is passed to the
 * context's canary context, found through DeploymentUtil, with an ADDED, REMOVED or REPLACED code,
 * and typeToString turns such a code back into its event name for display.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.util.DeploymentUtil;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import weblogic.utils.Debug;

/**
 * SIP container implementation as a servlet context listener.
 */
public final class SipContainerServletContextListener implements ServletContextListener,
        ServletContextAttributeListener {
    /**
     * The category is read once, when the class loads, so turning it on later does not change this
     * class's output.
     */
    private static final boolean DEPLOYMENT = Debug.getCategory("wlss.Deployment").isEnabled();
    /**
     * These codes are the first argument of fireAttributeEvent and the cases that typeToString
     * handles.
     */
    public static final int ADDED = 0;
    public static final int REMOVED = 1;
    public static final int REPLACED = 2;

    public SipContainerServletContextListener() {

    }

    public void contextInitialized(ServletContextEvent event) {
        if (DEPLOYMENT) {
            Debug.say("contextInitialized called for application "
                      + event.getServletContext().getServletContextName());
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        if (DEPLOYMENT) {
            Debug.say("contextDestroyed called for application "
                      + event.getServletContext().getServletContextName());
        }
    }

    public void attributeAdded(ServletContextAttributeEvent event) {
        DeploymentUtil.getCanaryContext(event.getServletContext()).fireAttributeEvent(ADDED, event);
    }

    public void attributeRemoved(ServletContextAttributeEvent event) {
        DeploymentUtil.getCanaryContext(event.getServletContext()).fireAttributeEvent(REMOVED, event);
    }

    public void attributeReplaced(ServletContextAttributeEvent event) {
        DeploymentUtil.getCanaryContext(event.getServletContext()).fireAttributeEvent(REPLACED, event);
    }

    /**
     * Maps an event code to its listener method name; for example 2 gives "attributeReplaced",
     * while any value other than 0, 1 or 2 falls through the switch and returns "unknown".
     */
    public static String typeToString(int type) {
        String rv = "unknown";
        switch (type) {
            case ADDED:
                rv = "attributeAdded";
                break;
            case REMOVED:
                rv = "attributeRemoved";
                break;
            case REPLACED:
                rv = "attributeReplaced";
                break;
        }
        return rv;
    }
}
