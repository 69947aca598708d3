package com.bea.wcp.sip.management.descriptor.beans;

/**
 * A message filter of the SIP server (element "filter"), known by its name.
 */
public interface FilterBean extends WlssBean {
}
