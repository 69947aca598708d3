package com.bea.wcp.sip;

/**
 * Constants of the SIP container shared by its contexts and servlets.
 */
public interface SipConstants {
}
