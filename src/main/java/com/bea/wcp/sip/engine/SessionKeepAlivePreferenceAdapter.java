/*
 * Facade over a session keep-alive preference. Every getter and setter forwards directly to the
 * held implementation without taking any lock. wrapImpl returns the facade stored on the
 * implementation, creating and storing one on first use; null maps to null, and anything else that
 * is not an implementation, adapters included, is returned as given.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.SessionKeepAlivePreferenceImpl;

import java.io.Serializable;

import javax.servlet.sip.SessionKeepAlive;

public class SessionKeepAlivePreferenceAdapter implements SessionKeepAlive.Preference,
		Serializable {

	private static final long serialVersionUID = -2308355346441981571L;
	private SessionKeepAlivePreferenceImpl impl;

	public SessionKeepAlivePreferenceAdapter(SessionKeepAlivePreferenceImpl pimpl) {
		impl = pimpl;
	}

	public static SessionKeepAlive.Preference wrapImpl(SessionKeepAlive.Preference p) {
		if (p == null)
			return null;
		if (!(p instanceof SessionKeepAlivePreferenceImpl))
			return p;

		// Locking the preference object makes the check-and-set of its facade atomic, so
		// concurrent callers get the same adapter.
		synchronized (p) {
			SessionKeepAlivePreferenceImpl pimpl = (SessionKeepAlivePreferenceImpl) p;			
			SessionKeepAlivePreferenceAdapter facade = pimpl.getFacade();
			if(facade == null){
			   facade = new SessionKeepAlivePreferenceAdapter(pimpl);
			   pimpl.setFacade(facade);
			}			
			return facade;
		}
	}

	public final boolean getEnabled() {
		return impl.getEnabled();
	}

	public final int getExpiration() {
		return impl.getExpiration();
	}

	public final int getMinimumExpiration() {
		return impl.getMinimumExpiration();
	}

	@Override
	public final SessionKeepAlive.Refresher getRefresher() {
		return impl.getRefresher();
	}

	public final void setEnabled(boolean enabled) {
		impl.setEnabled(enabled);
	}

	public final void setExpiration(int expiration) {
		impl.setExpiration(expiration);
	}

	public final void setMinimumExpiration(int minSE) {
		impl.setMinimumExpiration(minSE);
	}

	public final void setRefresher(SessionKeepAlive.Refresher refresher) {
		impl.setRefresher(refresher);
	}
}
