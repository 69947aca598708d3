package com.bea.wcp.sip.management.descriptor.beans;

/**
 * Proxy settings of the SIP server (element "proxy").
 */
public interface ProxyBean extends WlssBean {
}
