package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.util.Debug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.ar.SipApplicationRouterInfo;
import javax.servlet.sip.ar.SipApplicationRoutingDirective;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;
import javax.servlet.sip.ar.SipTargetedRequestInfo;

/**
 * Contains the contents of the JSON configuration file after it has been parsed.
 *
 */
public class DefaultApplicationRouterConfiguration4Json extends DefaultApplicationRouterConfiguration {
    // Deployed apps name.
    private final List<String> configuredAppNames = new ArrayList<String>();
    
    // AppFinder.
    private final JsonFileFinder finder = new JsonFileFinder();
    
    /**
     * ArrayList of chains.
     */
    private ArrayList<DefaultApplicationRouterChain> chains = null;

    /**
     * Constructor.
     */
    public DefaultApplicationRouterConfiguration4Json() {
        chains = new ArrayList <DefaultApplicationRouterChain>();
    }

    /**
     * Get ArrayList of chains.
     *
     * @return ArrayList of chains.
     */
    public final ArrayList<DefaultApplicationRouterChain> getChains() {
        return chains;
    }

    /**
     * Set ArrayList of chains.
     *
     * @param chns ArrayList of chains.
     */
    public final void setChains(ArrayList<DefaultApplicationRouterChain> chns) {
        chains = chns;
    }

    /**
     * Appends to the current list. When several chains match, later ones take precedence in
     * getSipRouterInfo.
     */
    public final void addChain(DefaultApplicationRouterChain chain) {
        chains.add(chain);
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj == null)
            return false;
        if(!(obj instanceof DefaultApplicationRouterConfiguration4Json))
            return false;
        DefaultApplicationRouterConfiguration4Json that = (DefaultApplicationRouterConfiguration4Json)obj;
        // Only the chain lists are compared. The chain class keeps Object equality, so two
        // configurations are equal only when they hold the same chain instances in the same order.
        // hashCode uses toString over those same chains, so equal configurations hash alike.
        return chains.equals(that.getChains());
    }
    
    @Override
    public int hashCode() {
        return toString().hashCode();
    }
    
    public boolean isValid() {
        // A configuration whose chains name no application counts as invalid.
        return !getConfigAppNameList().isEmpty();
    }
    
    public List<String> getConfigAppNameList() {
        // Names are built lazily and cached. An empty result is rebuilt on every call, but chains
        // added after a non-empty build are not reflected until clear empties the cache.
        if (configuredAppNames.isEmpty()) {
            initConfiguredAppNames();
        }        
        return configuredAppNames;
    }

    /**
     * Debug helper method generating chains string representation.
     *
     * @return String representation of the content of the chains ArrayList.
     */
    public String toString() {
        StringBuffer sbf = new StringBuffer();

        // Every chain needs non-null criteria and applications, or this throws.
        for (DefaultApplicationRouterChain chain:chains) {
            // add description and criteria
            sbf.append(chain.getDescription() + "\n" + chain.getCriteria().toString() + "\n");
            // Add application configurations
            sbf.append(chain.getApplications().toString() + "\n");
        }

        return new StringBuilder().append("DefaultApplicationRouterConfiguration4Json chains= ").append(sbf.toString()).toString();
    }

    /**
     * Determines the nextSipApplication to be invoked, based on previous sipServApp - array index.
     *
     * @param req Request.
     * @param index Index of the application within a matching chain.
     * @return Next application to be invoked.
     */
    public DefaultApplicationRouterAppInfo getSipRouterInfo(SipServletRequest req, int index) {
        DefaultApplicationRouterAppInfo info = null;

        // All chains are checked in order, and the last match holding an entry at index wins. A
        // matching chain that is too short, or has no applications, ends the search with null even
        // if an earlier chain supplied an entry. Example: chains A (3 apps) and B (1 app) both
        // match; index 0 gives B's app, index 1 gives null.
        for (DefaultApplicationRouterChain chain:chains) {
            if (chain.getCriteria().isMatch(req)) {
                ArrayList<DefaultApplicationRouterAppInfo> appInfos = chain.getApplications();

                // a later matching chain overrides an earlier one
                if (appInfos != null && index < appInfos.size()) {
                    info = appInfos.get(index);
                } else {
                    return null;  // no more.
                }
            }
        }

        return info;
    }
    
    private void initConfiguredAppNames() {
        for (DefaultApplicationRouterChain chain:chains) {
            ArrayList<DefaultApplicationRouterAppInfo> appInfos = chain.getApplications();
            // A chain without an application list fails the assertion. With assertions off, the
            // loop below throws instead.
            assert appInfos != null;
            for (DefaultApplicationRouterAppInfo appInfo:appInfos) {
                String appName = appInfo.getName();
                // Names are kept in first-seen order, with duplicates dropped.
                if (!configuredAppNames.contains(appName)) {
                    configuredAppNames.add(appName);
                }
            }
        }        
    }
    
    @Override AbstractDefaultARCfgFinder getAppFinder() {
        return finder;
    }
    
    /**
     * stateInfo carries the position of the last application handed out, as a decimal string. Each
     * call resumes one past it.
     */
    private class JsonFileFinder extends AbstractDefaultARCfgFinder {        
        public static final String ID = "JsonFileFinder";
        
        public String getID() {
            return ID;
        }
        
        public SipApplicationRouterInfo getNextApplication(SipServletRequest sipServletRequest,
                                                            SipApplicationRoutingRegion routingRegion,
                                                            SipApplicationRoutingDirective routingDirective,
                                                            SipTargetedRequestInfo sipTargetedRequestInfo,
                                                            Serializable stateInfo) {
            // reset to the beginning
            int index = 0;
            if (stateInfo != null) {
                // Example: stateInfo "2" resumes at index 3. A stateInfo of any other type fails
                // the cast.
                index = Integer.parseInt((String)stateInfo) + 1;    // next index
            }
            
            if (DEBUG.isEnabled()) {
                Debug.say("JSON getNextApplication(): stateInfo=" + stateInfo + ", index=" + index);
            }

            boolean found = false;
            DefaultApplicationRouterAppInfo routeInfo;

            // synchronize (do not allow for updates while parsing)
            synchronized (configlock) {
                do {
                    // find the next element.
                    routeInfo = getSipRouterInfo(sipServletRequest, index++);
                    
                    if (DEBUG.isEnabled()) {
                        Debug.say("JSON getNextApplication(): routeInfo=" + routeInfo);
                    }
                    
                    if (routeInfo != null) {
                        // get route URI
                        String route = "";
                        // Only the first route URI is used for the external check.
                        if ((routeInfo.getRoutes() != null) && !routeInfo.getRoutes().isEmpty()) {
                            route = routeInfo.getRoutes().get(0).toString();
                        }
                        
                        // check if this is the external case!
                        if (routeToExternalURI(sipServletRequest, routeInfo.getRouteModifier(), route)) {
                            if (DEBUG.isEnabled()) {
                                Debug.say("JSON getNextApplication(): found external URI");
                            }
    
                            // external target (use Route URI which is really an external endpoint!)
                            found = true;
                        } else {
                            // get application name
                            String appName = routeInfo.getName();
                            
                            if (DEBUG.isEnabled()) {
                                Debug.say("JSON getNextApplication(): appName=" + appName);
                            }
    
                            // Check to see if this is a deployed app name.
                            if (realDeployedAppNamesList.contains(appName)) {
                                if (DEBUG.isEnabled()) {
                                    Debug.say("JSON getNextApplication(): found deployed app " + appName);
                                }
                                
                                // found a deployed app.
                                found = true;
                    		} else if (appName.length() > 0) {
                                EngineLogger.logDARConfiguredApplicationIsNotDeployed(appName, sipServletRequest.getMethod());
                                throw new IllegalStateException(EngineLogger.logDARConfiguredApplicationIsNotDeployedLoggable(appName, sipServletRequest.getMethod()).getMessageText());                  
                    		}
                        }
                    }                    
                } while (routeInfo != null && !found); // do until found the next matched route.
            }

            if (DEBUG.isEnabled()) {
                Debug.say("JSON getNextApplication(): next app found=" + found);
            }

            // return next one
            if (found) {
                // has next
                routeInfo.setStateInfo(String.valueOf(index - 1));
                SipApplicationRouterInfo result = routeInfo.toSipAppRouterInfo(sipServletRequest);

                if (DEBUG.isEnabled()) {
                    Debug.say("JSON getNextApplication() result: SipApplicationRouterInfo=" + result);
                }

                return result;
            } else {
                return null;
            }
        }     
        
        /**
         * Empties chains and cached names under the same lock the lookups hold.
         */
        public void clear() {
            synchronized (configlock) {
                configuredAppNames.clear();
                chains.clear();
            } 
        }        
    }      
}
