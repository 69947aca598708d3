package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.util.Debug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.ar.SipApplicationRouterInfo;
import javax.servlet.sip.ar.SipApplicationRoutingDirective;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;
import javax.servlet.sip.ar.SipTargetedRequestInfo;

/**
 * Contains the contents of the properties configuration file after it has been parsed.
 *
 */
public class DefaultApplicationRouterConfiguration4Properties extends DefaultApplicationRouterConfiguration {
    // Map of method names to their route infos, in order.
    private final HashMap<String, List<DefaultARReturnedRouteInfo>> methodMapping;
    // Deployed apps name.
    private final List<String> configuredAppNames = new ArrayList<String>();
    
    // AppFinder.
    private final ConfigureFileFinder finder = new ConfigureFileFinder();    
 
    /**
     * Equality and hashCode depend only on methodMapping. The configured names are derived from
     * it.
     */
    public boolean equals(Object obj) {
        if(obj == null)
            return false;
        if(!(obj instanceof DefaultApplicationRouterConfiguration4Properties))
            return false;
        DefaultApplicationRouterConfiguration4Properties that = (DefaultApplicationRouterConfiguration4Properties)obj;
        return methodMapping.equals(that.methodMapping);
    }
    
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((methodMapping == null) ? 0 : methodMapping.hashCode());
        return result;
    }
    
    /**
     * The map must be non-null and is held, not copied. Lookups upper-case the method, so keys
     * must be upper-case to match. App names are gathered once here, so later changes to the map
     * do not update them.
     */
    public DefaultApplicationRouterConfiguration4Properties(HashMap<String, List<DefaultARReturnedRouteInfo>> methodMapping) {
        assert methodMapping != null;
        this.methodMapping = methodMapping;
        initConfiguredAppNames();
    }
    
    private void initConfiguredAppNames() {
        // Names follow HashMap iteration order, not file order, with duplicates dropped.
        for (String method : methodMapping.keySet()) {
            List<DefaultARReturnedRouteInfo> list = methodMapping.get(method);
            assert list != null;
            for (DefaultARReturnedRouteInfo routeInfo : list) {
                String appName = routeInfo.getAppName();
                if (!configuredAppNames.contains(appName)) {
                    configuredAppNames.add(appName);
                }
            }
        }        
    }

    public List<String> getConfigAppNameList() {
        return configuredAppNames;
    }


    /**
     * Checks if a method name is configured.
     *
     * @param method Name of the method.
     * @return true if the method is configured, otherwise return false.
     */
    public boolean hasMethodName(String method) {
        String temp = null;
        if (method != null) {
            // A null method is looked up as the null key rather than rejected.
            temp = method.toUpperCase();
        }
        return methodMapping.containsKey(temp);
    }


    public Set<String> methods() {
        return methodMapping.keySet();
    }


    /**
     * Retrieves the DefaultARReturnedRouteInfo objects configured for the method.
     *
     * @param method The method name.
     * @return A list of DefaultARReturnedRouteInfo objects.
     */
    public DefaultARReturnedRouteInfo[] getSipRouterInfoList(String method) {
        // Null and unknown methods both give an empty array, never null.
        if (method == null) {
            // return empty list
            return new DefaultARReturnedRouteInfo[0];
        }
        DefaultARReturnedRouteInfo[] array = null;
        List<DefaultARReturnedRouteInfo> info = methodMapping.get(method.toUpperCase());
        if (info != null) {
            // A fresh array is returned, so callers cannot reorder the mapping's list through it.
            array = new DefaultARReturnedRouteInfo[methodMapping.get(method.toUpperCase()).size()];
            methodMapping.get(method.toUpperCase()).toArray(array);
        } else {
            array = new DefaultARReturnedRouteInfo[0];
        }
        return array;
    }


    /**
     * Retrieves the DefaultARReturnedRouteInfo object based on the method and index.
     *
     * @param method The method name.
     * @param index Index.
     * @return The DefaultARReturnedRouteInfo object based on the method and index.
     */
    public DefaultARReturnedRouteInfo getSipRouterInfo(String method, int index) {
        if (method == null) return null;
        DefaultARReturnedRouteInfo[] defaultARReturnedRouteInfos = getSipRouterInfoList(method);
        if (defaultARReturnedRouteInfos == null) return null;
        // An index past the end returns null, which ends the search loop in the finder.
        if (index >= defaultARReturnedRouteInfos.length) return null;
        return defaultARReturnedRouteInfos[index];
    }


    /**
     * Retrieves all of the configured application names associated with the given method.
     *
     * @param method The method name.
     * @return An array of application names.
     */
    public String[] getAllAppNames(String method) {
        if (method == null) {
            // return empty list
            return new String[0];
        }

        DefaultARReturnedRouteInfo[] defaultARReturnedRouteInfos = getSipRouterInfoList(method);
        if (defaultARReturnedRouteInfos == null) return new String[0];
        String[] appNames = new String[defaultARReturnedRouteInfos.length];
        int i = 0;
        // Names are in configured order, empty ones included.
        for (DefaultARReturnedRouteInfo info : defaultARReturnedRouteInfos) {
            appNames[i++] = info.getAppName();
        }
        return appNames;
    }
    
    public boolean isValid() {
        return !getConfigAppNameList().isEmpty();
    }
    
    AbstractDefaultARCfgFinder getAppFinder() {
        return finder;
    }

    private class ConfigureFileFinder extends AbstractDefaultARCfgFinder {    	
        public static final String ID = "ConfigureFileFinder";
        
        public String getID() {
            return ID;
        }
        
        /**
         * Retrieves the next SipApplicationRouterInfo object based on the input.
         *
         * @param sipServletRequest Servlet Request.
         * @param routingRegion Routing Region.
         * @param routingDirective Routing Directive.
         * @param sipTargetedRequestInfo Targeted Request Info.
         * @param stateInfo State Info.
         * @return SipApplicationRouterInfo.
         */
        public SipApplicationRouterInfo getNextApplication(SipServletRequest sipServletRequest,
                                                            SipApplicationRoutingRegion routingRegion,
                                                            SipApplicationRoutingDirective routingDirective,
                                                            SipTargetedRequestInfo sipTargetedRequestInfo,
                                                            Serializable stateInfo) {
            String method = sipServletRequest.getMethod();
            int index = 0;
    
            if (stateInfo != null) {
                // stateInfo is the last position handed out, as a decimal string. For example, "0"
                // resumes at index 1.
                index = Integer.parseInt((String)stateInfo) + 1;    // next index
            }
    
            if (DEBUG.isEnabled()) {
                Debug.say("getNextApplication(): stateInfo=" + stateInfo + ", index=" + index);
            }
    
            // check until found
            boolean found = false;
            DefaultARReturnedRouteInfo routeInfo;

            // synchronize (do not allow for updates while parsing)
            synchronized (configlock) {
                do {
                    // find the next element.
                    routeInfo = getSipRouterInfo(method, index++);
    
                    if (DEBUG.isEnabled()) {
                        Debug.say("getNextApplication(): routeInfo=" + routeInfo);
                    }
    
                    if (routeInfo != null) {
                        if (routeToExternalURI(sipServletRequest, routeInfo.getRoutModifer(), routeInfo.getRoute())) {
                            if (DEBUG.isEnabled()) {
                                Debug.say("getNextApplication(): found external URI");
                            }
    
                            // external target (use Route URI which is really an external endpoint!)
                            found = true;
                        } else {
                            // get application name
                            String appName = routeInfo.getAppName();
            
                            if (DEBUG.isEnabled()) {
                                Debug.say("getNextApplication(): appName=" + appName);
                            }
            
                            // Check to see if this is a deployed app name.
                            if (realDeployedAppNamesList.contains(appName)) {
                                if (DEBUG.isEnabled()) {
                                    Debug.say("getNextApplication(): found deployed app " + appName);
                                }
                                
                                // found a deployed app.
                                found = true;
                    		} else if (appName.length() > 0) {
                                EngineLogger.logDARConfiguredApplicationIsNotDeployed(appName, method);
                                throw new IllegalStateException(EngineLogger.logDARConfiguredApplicationIsNotDeployedLoggable(appName, method).getMessageText());                  
                    		}
                        }
                    }
                } while (routeInfo != null && !found); // do until found the next matched route.
            }
            if (DEBUG.isEnabled()) {
                Debug.say("getNextApplication(): next app found=" + found);
            }
    
            // return next one
            if (found) {
                // has next
                routeInfo.setStateInfo(String.valueOf(index - 1));
                return routeInfo.toSipAppRouterInfo(sipServletRequest);
            } else {
                return null;
            }
        }
        
        /**
         * Clears the map given to the constructor itself, so its owner sees it empty too.
         */
        public void clear() {
            synchronized (configlock) {
                configuredAppNames.clear();            
                methodMapping.clear();
            }
        }
    }
}
