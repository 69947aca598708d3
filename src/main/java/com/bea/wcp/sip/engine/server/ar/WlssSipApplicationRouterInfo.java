/*
 * Keeps a router answer together with the targeted-request information it came with.
 * createInstance passes the six router fields unchanged to SipApplicationRouterInfo and holds the
 * targeted info beside them; only that field can change later. findContextForExternalRequest
 * builds one with every router field null when the router chose nothing but targeted info exists,
 * and routeToApplication passes null targeted info.
 */
package com.bea.wcp.sip.engine.server.ar;

import java.io.Serializable;

import javax.servlet.sip.ar.SipApplicationRouterInfo;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;
import javax.servlet.sip.ar.SipRouteModifier;

/**
 * Router answer kept with a request, together with the targeted-request information the
 * container found for it (Join/Replaces or an encoded URI), if any.
 */
public class WlssSipApplicationRouterInfo extends SipApplicationRouterInfo {

    /**
     * Null when no targeted request was found, as for requests an application sends itself.
     */
    private WlssSipTargetedRequestInfo targetedRequestInfo;

    protected WlssSipApplicationRouterInfo(String nextApplicationName, SipApplicationRoutingRegion region,
                                           String subscriberURI, String[] routes, SipRouteModifier mod,
                                           Serializable stateInfo, WlssSipTargetedRequestInfo targetedRequestInfo) {
        super(nextApplicationName, region, subscriberURI, routes, mod, stateInfo);
        this.targetedRequestInfo = targetedRequestInfo;
    }

    public static WlssSipApplicationRouterInfo createInstance(String nextApplicationName,
                                                              SipApplicationRoutingRegion region,
                                                              String subscriberURI, String[] routes,
                                                              SipRouteModifier mod, Serializable stateInfo,
                                                              WlssSipTargetedRequestInfo targetedRequestInfo) {
        return new WlssSipApplicationRouterInfo(nextApplicationName, region, subscriberURI, routes, mod,
                stateInfo, targetedRequestInfo);
    }

    /**
     * findContextForInternalRoute reads this back from a decoded route, so a request returning by
     * ROUTE_BACK goes to the router with the same targeted info.
     */
    public WlssSipTargetedRequestInfo getSipTargetedRequestInfo() {
        return targetedRequestInfo;
    }

    public void setSipTargetedRequestInfo(WlssSipTargetedRequestInfo targetedRequestInfo) {
        this.targetedRequestInfo = targetedRequestInfo;
    }
}
