/*
 * Names the kinds of timeout raised when an expected message does not arrive.
 */
package com.bea.wcp.sip.engine.server;

public enum TimeoutType {
	NO_ACE_RECEIVED,
	NO_PRACK_RECEIVED,
	NO_NOTIFY_RECEIVED
}
