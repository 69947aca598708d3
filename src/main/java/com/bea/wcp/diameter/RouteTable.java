package com.bea.wcp.diameter;

import com.bea.wcp.diameter.management.descriptor.beans.ConfigurationBean;
import com.bea.wcp.diameter.management.descriptor.beans.RouteBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
 
/**
 * Contains the route table for a local node.
 *
 * When sending a request the node follows the
 * follwing logic to identify the peers to send
 * the request to:
 *
 *    1) If request has a Destination-Host Avp then
 *       check if the desired host is a known peer.
 *       If so, then use that peer when sending the request.
 *
 *    2) If request has a Destination-Realm and an application
 *       id then check the route table for a route matching
 *       that realm and application id.
 *
 *    3) If a matching route cannot be found then the node
 *       will use the default route.
 *
 * Peers of the chosen route whose host equals the request's
 * origin host are left out. If no route or no peer remains,
 * an IOException is thrown.
 * 
 */
public final class RouteTable {
    
    // The Diameter node that owns this route table
    private final Node node;

    // The list of configured routes... keyed by realm + appId!
    private final Map<Key, Route> routes;

    // The route to use if no mathing route in routes map is found
    // or no destination realm AVP is present
    private Route defaultRoute;

    /**
     * Constructs a route table from a configuration.
     * @param node the node that owns this route table
     * @param config the creation parameters
     */
    public RouteTable(Node node, ConfigurationBean config) {
        this.routes = new HashMap();
        this.node = node;

        if (config.isRoutesSet()) {
            RouteBean[] routes = config.getRoutes();
            for (RouteBean route : routes) {
               addRoute(route);
            }
        }
        // Without a configured default route, a request that matches no route fails in
        // getDestinationPeers.
        this.defaultRoute = (config.isDefaultRouteSet() ? new Route(node, config.getDefaultRoute()) : null);
    }

    /**
     * Constructs an empty route table.
     *
     * @param node the node that owns this route table
     */
    public RouteTable(Node node) {
        this.routes = new HashMap();
        this.node = node;
    }

    // adds a route from a route descriptor
    private void addRoute(RouteBean route) {
        addRoute(route.getRealm(), route.getApplicationId(), new Route(this.node, route));
    }

    /**
     * Adds a route to the table, but only prior to node startup.
     *
     * @param realm associated with the route
     * @param appId associated with the route
     * @param route to add to this table
     */
    public void addRoute(String realm, int appId, Route route) {
        // The routes map is a plain HashMap that getDestinationPeers reads without locking, so it
        // may change only before the node starts.
        if (this.node.isRunning()) {
            throw new IllegalStateException("Rout table can not be modified while node is running");
        }
        Key key = new Key(realm, appId);
        // Checked only when assertions are enabled. Otherwise the put below silently replaces the
        // existing route.
        assert(!this.routes.containsKey(key)); // realms do not duplicate
        this.routes.put(new Key(realm, appId), route);
    }

    /**
     * Sets/changes the default route. One should usually only set the
     * default route prior to the node starting.
     *
     * @param route to use as the default route
     */
    public void setDefaultRoute(Route route) {
        this.defaultRoute = route;
    }

    /** 
     * Returns a list of potential destination peers for the given request.
     * 
     * @param req the diameter request to find appropriate peer for
     * @return array of peers to use as destination for this request
     * @throws IOException  if no routes or peer can be found
     */
    public Peer[] getDestinationPeers(Request req) throws IOException {
        Route route;
        String host = req.getDestinationHost();
        // A known Destination-Host skips both the route table and origin-host pruning. An unknown
        // host falls through to realm routing.
        if (host != null) {
            Peer peer = this.node.getPeer(host);
            if (peer != null) {
                return new Peer[] { peer };
            }
        }

        // A route lookup needs both a Destination-Realm and an application id. If either is
        // missing, the default route is used.
        route = getRoute(req); 
        if (route == null) { 
            route = this.defaultRoute;
            if( route == null ) {
                throw new IOException("No available route for request with destination " + 
                                      "realm '" + req.getDestinationRealm() + "'");
            }
        } 

        // prune servers in the route based on the origin host or not
        Peer[] peers = prunePeers(req.getOriginHost(), route.getServers());
        if (peers.length == 0) {
            throw new IOException("No available route for request");
        }
        return peers;
    }

    /**
     * Prunes the array to prevent a loop in a request being routed via a realm where the origin peer host
     * is a member of that route.
     * 
     */
    private Peer[] prunePeers(String originPeerHost, Peer[] servers) {
        List<Peer> peers = new ArrayList(servers.length);
        for (Peer server : servers) { 
            // The comparison is exact and case-sensitive, and a null origin host removes no peer.
            if (!server.getHost().equals(originPeerHost)) {
                peers.add(server);
            }
        }
        return peers.toArray(new Peer[peers.size()]);
    }

    // gets the model route for a given request
    private Route getRoute(Request req) {
        String realm = req.getDestinationRealm();
        ApplicationId id = req.getApplicationId();
        return (realm != null && id != null ? this.routes.get(new Key(realm, id.getNum())) : null);
    }
    
    /**
     * The realm must not be null, because both hashCode and equals dereference it.
     */
    public static class Key {

        private final String realm;
        private final int appId;

        public Key(String realm, int appId) {
            this.realm = realm;
            this.appId = appId;
        }

        @Override
        public int hashCode() {
            return this.realm.hashCode() ^ this.appId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) { return true; }
            if (obj == null || !(obj instanceof Key)) { return false; }
            Key k = (Key) obj;
            return this.realm.equals(k.realm) && this.appId == k.appId;
        }
    } 


}
