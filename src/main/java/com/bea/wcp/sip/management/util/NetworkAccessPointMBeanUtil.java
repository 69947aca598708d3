package com.bea.wcp.sip.management.util;

import weblogic.management.configuration.NetworkAccessPointMBean;

/**
 * The connection settings of a network access point as the transports use them.
 */
public class NetworkAccessPointMBeanUtil {

    private final NetworkAccessPointMBean nap;

    public NetworkAccessPointMBeanUtil(NetworkAccessPointMBean nap) {
        this.nap = nap;
    }

    /**
     * The channel's connect timeout in milliseconds; 0 waits as long as the system does.
     */
    public int getTcpConnectTimeoutMillis() {
        return nap.getConnectTimeout() * 1000;
    }

    public int getSctpConnectTimeoutMillis() {
        return nap.getConnectTimeout() * 1000;
    }

    /**
     * The TLS protocol versions the channel allows, or null for the defaults of the TLS engine.
     */
    public String[] getEnabledProtocolVersions() {
        return null;
    }
}
