package com.bea.wcp.sip.engine;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.servlet.sip.SipSession;

/**
 * Iterator over a snapshot of an application session's sessions, for the application: with a
 * protocol ("SIP" or "HTTP") only the sessions of that protocol, with wrap the SIP sessions as
 * their facades. Removing is not supported.
 */
public class SipSessionIterator implements Iterator<Object> {

	private final List<?> sessions;
	private final String protocol;
	private final boolean wrap;
	private int next;

	public SipSessionIterator(List<?> sessions, String protocol, boolean wrap) {
		this.sessions = sessions;
		this.protocol = protocol;
		this.wrap = wrap;
		skip();
	}

	private boolean matches(Object session) {
		if (protocol == null) {
			return true;
		}
		boolean sip = session instanceof SipSession;
		return "SIP".equals(protocol) ? sip : !sip;
	}

	private void skip() {
		while (next < sessions.size() && !matches(sessions.get(next))) {
			next++;
		}
	}

	public boolean hasNext() {
		return next < sessions.size();
	}

	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Object session = sessions.get(next++);
		skip();
		if (wrap && session instanceof SipSession) {
			return SipSessionAdapter.wrapImpl((SipSession) session);
		}
		return session;
	}

	public void remove() {
		throw new UnsupportedOperationException("sessions are removed by invalidating them");
	}
}
