/*
 * Tracks, for one application name, the list of deployment names it is deployed under and whether
 * the application router has been told it is deployed. putDeployedName appends, so the last entry
 * is the most recent, and the "most recently" methods read or pop that end. notifyDeploymentToAR
 * calls the router only while active is false. notifyUndeploymentToAR calls it only while active
 * is true and the deployed contexts allow it. Each router call runs with the router's class loader
 * as the thread context class loader, restored afterwards.
 */
package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.setup.SipServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  This class is used to maintain the information(including deployment names and status)
 *  for the same application.
 */
public class AppName2DeployedNamesInfo {
    private final String appName;

    // active is used to mark whether the app router is aware of this deployed application.
    private boolean active;

    // Deployed names of this application, most recently deployed last.
    private final List<String> deployedNames;

    /**
     * Starts inactive with no names, so the router hears nothing until notifyDeploymentToAR runs.
     */
    public AppName2DeployedNamesInfo(String appName) {
        this.appName = appName;
        deployedNames = new ArrayList<String>();
        active = false;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Empties the names but leaves active as it is; a later notifyUndeploymentToAR then finds no
     * started context and notifies the router.
     */
    public void clear() {
        deployedNames.clear();
    }

    public void putDeployedName(String deployedName) {
        deployedNames.add(deployedName);
    }

    /**
     * Example: after putDeployedName("a") then putDeployedName("b") this returns "b"; on an empty
     * list it returns null instead of throwing.
     */
    public String getMostRecentlyDeployedName() {
        if (deployedNames.size() == 0)
            return null;
        return deployedNames.get(deployedNames.size() - 1);
    }

    public String removeMostRecentlyDeployedName() {
        if (deployedNames.size() == 0)
            return null;
        // Pops the last name, so repeated calls walk back through earlier deployments: "b", then
        // "a", then null.
        return deployedNames.remove(deployedNames.size() - 1);
    }


    /**
     * Removes only the first equal entry, so a name added twice is still present once afterwards.
     */
    public boolean removeDeployedName(String deployedNamed) {
        return deployedNames.remove(deployedNamed);
    }

    public boolean hasDeployedName(String deployedNamed) {
        return deployedNames.contains(deployedNamed);
    }

    public boolean isDeployedNameEmpty() {
        return deployedNames.isEmpty();
    }

    /**
     * Marks the router as aware without calling it, so a following notifyDeploymentToAR does
     * nothing.
     */
    public void activate() {
        active = true;
    }

    public void notifyDeploymentToAR() {
        if (!active) {

            CanaryServer canaryServer = SipServer.theOne().getSipService().getSipServer();
            List<String> appNames = Collections.singletonList(appName);
            if (canaryServer.getApplicationRouter() != null) {
                // The router runs under its own class loader so it resolves its own classes;
                // finally restores the caller's loader even if applicationDeployed throws.
                ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
                try {
                    ClassLoader newCL = canaryServer.getApplicationRouter().getClass().getClassLoader();
                    Thread.currentThread().setContextClassLoader(newCL);
                    canaryServer.getApplicationRouter().applicationDeployed(appNames);
                } finally {
                    Thread.currentThread().setContextClassLoader(oldCl);
                }
            }

            // Set even when no router is configured, so this method will not notify a router that
            // is installed later.
            active = true;
        }
    }

    public void notifyUndeploymentToAR() {
        if (active) {
            // The AR is only notified of the undeployment when no deployed context is started,
            // or when one of them failed to initialize its servlets.

            CanaryServer canarServer = SipServer.theOne().getSipService().getSipServer();
            boolean hasStartedApp = false;
            boolean hasInitServletFailApp = false;
            // Every deployed name is checked; a single started context is enough to block the
            // undeployment call.
            for (String deployName : deployedNames) {
                CanaryContext canaryContext = canarServer.getCanaryContextByDeployedName(deployName);
                if (canaryContext.isStarted()) {
                    hasStartedApp = true;
                }
                if (canaryContext.isServletInitFail()) {
                    hasInitServletFailApp = true;
                }
            }

            // Example: "a" stopped and "b" started with servlets initialized gives no call, and
            // active stays true; if "b" had failed servlet init, the router is notified even
            // though "b" is started.
            if ((!hasStartedApp) || hasInitServletFailApp) {
                List<String> appNames = Collections.singletonList(appName);
                if (canarServer.getApplicationRouter() != null) {
                    ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
                    try {
                        ClassLoader newCL = canarServer.getApplicationRouter().getClass().getClassLoader();
                        Thread.currentThread().setContextClassLoader(newCL);
                        canarServer.getApplicationRouter().applicationUndeployed(appNames);
                    } finally {
                        Thread.currentThread().setContextClassLoader(oldCl);
                    }
                }
                // Cleared only when the router was due to be notified, so a blocked undeployment
                // keeps the router's view as deployed.
                active = false;
            }
        }
    }
}
