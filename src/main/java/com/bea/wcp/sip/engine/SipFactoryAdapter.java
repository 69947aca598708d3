/*
 * Gives an application a SipFactory that forwards every call to the engine's SipFactoryImpl,
 * keeping no state but that reference. URI and request arguments that may be application views are
 * unwrapped before they reach the engine. The application session argument of createRequest passes
 * through TimerServiceAdapter.unwrap. Application sessions and requests the engine creates come
 * back through their adapters' wrapImpl, while addresses, auth info, parameterables and URIs are
 * returned just as the engine makes them.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.SipFactoryImpl;

import javax.servlet.sip.Address;
import javax.servlet.sip.AuthInfo;
import javax.servlet.sip.Parameterable;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 * The context's SIP factory as the application sees it: application sessions and requests it is
 * given are unwrapped, those it makes come out as their facades.
 */
public class SipFactoryAdapter implements SipFactory {

	/**
	 * The engine's factory that every method forwards to; getImpl hands it out to code that needs
	 * the engine's own object.
	 */
	private final SipFactoryImpl impl;

	public SipFactoryAdapter(SipFactoryImpl impl) {
		this.impl = impl;
	}

	public SipFactoryImpl getImpl() {
		return impl;
	}

	public Address createAddress(String addr) throws ServletParseException {
		return impl.createAddress(addr);
	}

	public Address createAddress(URI uri) {
		// The URI may be a SipURIAdapter view; unwrap gives the engine the URI behind it.
		return impl.createAddress(SipURIAdapter.unwrap(uri));
	}

	public Address createAddress(URI uri, String displayName) {
		return impl.createAddress(SipURIAdapter.unwrap(uri), displayName);
	}

	public SipApplicationSession createApplicationSession() {
		return SipApplicationSessionAdapter.wrapImpl(impl.createApplicationSession());
	}

	public SipApplicationSession createApplicationSessionByKey(String sipApplicationKey) {
		return SipApplicationSessionAdapter.wrapImpl(impl.createApplicationSessionByKey(sipApplicationKey));
	}

	public AuthInfo createAuthInfo() {
		return impl.createAuthInfo();
	}

	public Parameterable createParameterable(String s) throws ServletParseException {
		return impl.createParameterable(s);
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, Address from,
			Address to) {
		// SipServletRequestAdapter.wrapImpl turns the engine's new SipServletRequestImpl into a
		// fresh view, read-only once the request is committed; any other request comes back
		// unchanged.
		return SipServletRequestAdapter.wrapImpl(impl.createRequest(TimerServiceAdapter.unwrap(appSession),
				method, from, to));
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, String from,
			String to) throws ServletParseException {
		return SipServletRequestAdapter.wrapImpl(impl.createRequest(TimerServiceAdapter.unwrap(appSession),
				method, from, to));
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, URI from, URI to) {
		return SipServletRequestAdapter.wrapImpl(impl.createRequest(TimerServiceAdapter.unwrap(appSession),
				method, SipURIAdapter.unwrap(from), SipURIAdapter.unwrap(to)));
	}

	@SuppressWarnings("deprecation")
	public SipServletRequest createRequest(SipServletRequest origRequest, boolean sameCallId) {
		// The original request may be a view, so SipServletRequestAdapter.unwrap hands the engine
		// the request behind it, or the argument itself when it is not a view.
		return SipServletRequestAdapter.wrapImpl(impl.createRequest(
				SipServletRequestAdapter.unwrap(origRequest), sameCallId));
	}

	public SipURI createSipURI(String user, String host) {
		return impl.createSipURI(user, host);
	}

	public URI createURI(String uri) throws ServletParseException {
		return impl.createURI(uri);
	}
}
