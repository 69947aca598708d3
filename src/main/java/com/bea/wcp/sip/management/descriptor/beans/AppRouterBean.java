package com.bea.wcp.sip.management.descriptor.beans;

/**
 * Application router settings of the SIP server (element "app-router").
 */
public interface AppRouterBean extends WlssBean {
}
