package com.bea.wcp.sip.engine.server.ar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.ar.SipApplicationRouterInfo;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;
import javax.servlet.sip.ar.SipApplicationRoutingRegionType;
import javax.servlet.sip.ar.SipRouteModifier;

/**
 * The wrapper of the Application Router apps which take part in the Default Application Router algorithm.
 *
 */
public class DefaultApplicationRouterAppInfo {
    /**
     * Application name.
     */
    private String name = null;

    /**
     * Subscriber URI.
     */
    private String subscriber = null;

    /**
     * SipApplicationRoutingRegionType.
     */
    private SipApplicationRoutingRegionType region = null;

    /**
     * URIs being routed to.
     */
    private ArrayList<SipURI> routes = null;

    /**
     * Route modifier.
     */
    private SipRouteModifier routeModifier = null;

    /**
     * State info to store application related info.
     */
    private Serializable stateInfo = null;

    /**
     * Constructor
     *
     * @param nm Application name.
     * @param subs SUbscriber URI.
     * @param rgn SipApplicationRoutingRegionType.
     * @param rts URI being routed to.
     * @param rtm Route modifier.
     */
    public DefaultApplicationRouterAppInfo(String nm,
            String subs,
            SipApplicationRoutingRegionType rgn,
            ArrayList<SipURI> rts,
            SipRouteModifier rtm) {
        name = nm;
        subscriber = subs;
        region = rgn;
        // The list is stored by reference, so later changes by the caller show here.
        routes = rts;
        routeModifier = rtm;
    }

    /**
     * Get Application name.
     *
     * @return Application name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Set Application name.
     *
     * @param n Application name.
     */
    public final void setName(String n) {
        name = n;
    }

    /**
     * Get Subscriber URI.
     *
     * @return Subscriber URI.
     */
    public final String getSubscriber() {
        return subscriber;
    }

    /**
     * Set Subscriber URI.
     *
     * @param subs Subscriber URI.
     */
    public final void setSubscriber(String subs) {
        subscriber = subs;
    }

    /**
     * Get SipApplicationRoutingRegionType.
     *
     * @return SipApplicationRoutingRegionType.
     */
    public final SipApplicationRoutingRegionType getRegion() {
        return region;
    }

    /**
     * Set SipApplicationRoutingRegionType.
     *
     * @param rgn SipApplicationRoutingRegionType.
     */
    public final void setRegion(SipApplicationRoutingRegionType rgn) {
        region = rgn;
    }

    /**
     * Get URIs being routed to.
     *
     * @return URIs being routed to.
     */
    public final ArrayList<SipURI> getRoutes() {
        return routes;
    }

    /**
     * Set URIs being routed to.
     *
     * @param rts URIs being routed to.
     */
    public final void setRoutes(ArrayList<SipURI> rts) {
        routes = rts;
    }

    /**
     * Get the route modifier.
     *
     * @return RouteModifier.
     */
    public final SipRouteModifier getRouteModifier() {
        return routeModifier;
    }

    /**
     * Set the route modifier.
     *
     * @param rm RouteModifier.
     */
    public final void setRouteModifier(SipRouteModifier rm) {
        routeModifier = rm;
    }

    /**
     * State info is set apart from the constructor and toString. It only appears in the router
     * info built by toSipAppRouterInfo.
     */
    public void setStateInfo(Serializable info) {
        this.stateInfo = info;
    }

    /**
     * subscriber is either a literal URI or one of three keywords naming a request field. Null or
     * any other value is returned unchanged; for example, "request.from" yields the From URI
     * string.
     */
    private String getSubscriberURI(SipServletRequest request) {
        List<String> headers = Arrays.asList("request.uri",
                "request.from",
                "request.to");

        if ((subscriber == null) || !headers.contains(subscriber)) {
            return subscriber;
        } else {
            // Index 0 selects the request URI and index 1 the From header. Only "request.to"
            // reaches the last branch.
            if (subscriber.equals(headers.get(0))) {
                return request.getRequestURI().toString();
            } else if (subscriber.equals(headers.get(1))) {
                return request.getFrom().getURI().toString();
            } else {
                return request.getTo().getURI().toString();
            }
        }
    }

    public SipApplicationRouterInfo toSipAppRouterInfo(SipServletRequest sipServletRequest) {
        // A null route list is replaced in place by an empty one, so the object keeps the empty
        // list afterwards.
        if (routes == null) {
            routes = new ArrayList<SipURI>();
        }

        // Routes are passed as their string forms, in list order.
        String[] uriStr = new String[routes.size()];
        for (int i = 0; i < routes.size(); i++) {
            uriStr[i] = routes.get(i).toString();
        }

        // region must be non-null here, since its string form becomes the region label. stateInfo
        // is whatever setStateInfo last stored.
        return new SipApplicationRouterInfo(name,
                new SipApplicationRoutingRegion(region.toString(), region),
                getSubscriberURI(sipServletRequest),
                uriStr,
                routeModifier,
                this.stateInfo);
    }

    /**
     * "to string" method.
     *
     * @return String version of the configuration fields.
     */
    public final String toString() {
        return new StringBuilder()
                .append("[")
                .append("name=")
                .append(this.getName())
                .append(",").append("subscriber=")
                .append(this.getSubscriber())
                .append(",")
                .append("region=")
                .append(this.getRegion())
                .append(",")
                .append("routes=")
                .append(this.getRoutes())
                .append(",")
                .append("route-modifier=")
                .append(this.getRouteModifier())
                .append("]")
                .toString();
    }
}
