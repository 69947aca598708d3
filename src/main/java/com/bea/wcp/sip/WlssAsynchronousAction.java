package com.bea.wcp.sip;

import java.io.Serializable;

import javax.servlet.sip.SipApplicationSession;

/**
 * This interface represents a unit of work executed under
 * a SIP application session lock.
 */
public interface WlssAsynchronousAction extends Serializable {

	/**
	 * This method is used to execute application code under
	 * a SIP application session lock.
	 */
	public void run(SipApplicationSession appSession);
}
