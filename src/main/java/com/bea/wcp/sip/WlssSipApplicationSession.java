package com.bea.wcp.sip;

import java.util.Set;

import javax.servlet.sip.SipApplicationSession;

public interface WlssSipApplicationSession extends SipApplicationSession
{
	/**
	 * Runs the action under this application session's lock; declared to throw Exception because
	 * WlssAction.run may throw it.
	 */
	public Object doAction(WlssAction action) throws Exception;

	// note that the action must be serializable - else an exception will be thrown
	public void doAsynchronousAction(WlssAsynchronousAction action);

	/**
	 * Persistence targets that setPersist enables or disables one at a time.
	 */
	public enum PersistenceType
	{
		DATABASE,
		GEO_REDUNDANCY
	}

	public void setPersist(PersistenceType type, boolean persist);

	public byte getGeoSiteId();
	
	/* This allows setting 'associated' attributes
	 * so that this application session can be
	 * retrieved using the key, rather than the
	 * system managed application session id.
	 */
	public <T> T getSession(String name, Class<T> type);
	public <T> Set<T> getSessions(Class<T> type);
	public <T> T getSession(String name, String key);
}
