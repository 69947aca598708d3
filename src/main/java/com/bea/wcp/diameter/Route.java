package com.bea.wcp.diameter;

import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.management.descriptor.beans.DefaultRouteBean;
import com.bea.wcp.diameter.management.descriptor.beans.RouteBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A realm route or the default route: an action and the peers (by host name) that serve it, in
 * order of preference. The actions "none" and "local" take no servers; "relay", "proxy" and
 * "redirect" need at least one.
 */
public final class Route {

    private final Node node;
    private final String action;
    private final String[] servers;

    public Route(Node node, RouteBean bean) {
        this.node = node;
        this.action = bean.getAction();
        String name = bean.getName();
        String[] s = bean.getServers();
        if (takesServers()) {
            if (s == null || s.length == 0) {
                CoreLogger.logRouteConfigServerRequired(name);
            }
        } else if (s != null && s.length > 0) {
            CoreLogger.logRouteConfigServerUnsupported(name);
            s = null;
        }
        this.servers = checkServers(s);
    }

    public Route(Node node, DefaultRouteBean bean) {
        this.node = node;
        this.action = bean.getAction();
        String[] s = bean.getServers();
        if (takesServers()) {
            if (s == null || s.length == 0) {
                CoreLogger.logDefaultRouteConfigServerRequired();
            }
        } else if (s != null && s.length > 0) {
            CoreLogger.logDefaultRouteConfigServerUnsupported();
            s = null;
        }
        this.servers = checkServers(s);
    }

    private boolean takesServers() {
        return !RouteBean.ACTION_NONE.equals(action) && !RouteBean.ACTION_LOCAL.equals(action);
    }

    private String[] checkServers(String[] s) {
        if (s == null) {
            return new String[0];
        }
        List<String> known = node.listPeers();
        for (String host : s) {
            if (!known.contains(host)) {
                CoreLogger.logRouteConfigPeerNotFound(host);
            }
        }
        return s.clone();
    }

    /**
     * Gets the peers of this route in configured order, leaving out hosts the node does not know.
     */
    public Peer[] getServers() {
        List<Peer> peers = new ArrayList<Peer>(servers.length);
        for (String host : servers) {
            Peer peer = node.getPeer(host);
            if (peer != null) {
                peers.add(peer);
            }
        }
        return peers.toArray(new Peer[peers.size()]);
    }
}
