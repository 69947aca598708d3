package com.bea.wcp.sip.engine;

import java.io.Serializable;

/**
 * The argument of an application method invoked by the container on a servlet (the one
 * parameter of such a method).
 */
public interface SipRequestParams extends Serializable {
}
