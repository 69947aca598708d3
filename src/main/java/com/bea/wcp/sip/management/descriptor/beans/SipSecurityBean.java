package com.bea.wcp.sip.management.descriptor.beans;

/**
 * Security settings of the SIP server (element "sip-security").
 */
public interface SipSecurityBean extends WlssBean {
}
