package com.bea.wcp.sip;

/**
 * This interface represents a unit of work executed under
 * a SIP application session lock.
 *
 */
public interface WlssAction
{

	/**
	 * This method is used to execute application code under
	 * a SIP application session lock.
	 */
	public Object run() throws Exception;
}
