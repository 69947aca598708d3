package com.bea.wcp.sip.engine;

import java.util.Iterator;

import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 * The application's view of a SIP URI: of one inside a message (the request URI, the URI of an
 * address header), whose changes are refused with IllegalStateException once the message is
 * read-only or when the URI belongs to a read-only header, or of one the container hands out on
 * its own (read-write).
 */
public class SipURIAdapter extends MessageComponentAdapter implements SipURI {

	private static final long serialVersionUID = 1L;

	private final SipURI impl;
	private final boolean readOnly;

	SipURIAdapter(SipServletMessageAdapter.MessageProperties msgPro, SipURI impl, boolean readOnly) {
		super(msgPro);
		this.impl = impl;
		this.readOnly = readOnly;
	}

	/**
	 * Null gives null, an adapter is returned as it is.
	 */
	public static SipURI wrapImpl(SipURI uri) {
		if (uri == null || uri instanceof SipURIAdapter) {
			return uri;
		}
		return new SipURIAdapter(null, uri, false);
	}

	/**
	 * The URI behind an application's argument: the impl of an adapter, else the argument.
	 */
	static URI unwrap(URI uri) {
		return uri instanceof SipURIAdapter ? ((SipURIAdapter) uri).impl : uri;
	}

	public SipURI getImpl() {
		return impl;
	}

	private void checkReadonly() {
		checkMessageReadonly();
		if (readOnly) {
			throw new IllegalStateException("this is system header");
		}
	}

	public String getHeader(String name) {
		return impl.getHeader(name);
	}

	public Iterator<String> getHeaderNames() {
		return impl.getHeaderNames();
	}

	public String getHost() {
		return impl.getHost();
	}

	public boolean getLrParam() {
		return impl.getLrParam();
	}

	public String getMAddrParam() {
		return impl.getMAddrParam();
	}

	public String getMethodParam() {
		return impl.getMethodParam();
	}

	public int getPort() {
		return impl.getPort();
	}

	public String getTransportParam() {
		return impl.getTransportParam();
	}

	public int getTTLParam() {
		return impl.getTTLParam();
	}

	public String getUser() {
		return impl.getUser();
	}

	public String getUserParam() {
		return impl.getUserParam();
	}

	public String getUserPassword() {
		return impl.getUserPassword();
	}

	public boolean isSecure() {
		return impl.isSecure();
	}

	public String getScheme() {
		return impl.getScheme();
	}

	public boolean isSipURI() {
		return impl.isSipURI();
	}

	public String getParameter(String name) {
		return impl.getParameter(name);
	}

	public Iterator<String> getParameterNames() {
		return impl.getParameterNames();
	}

	public void setHeader(String name, String value) {
		checkReadonly();
		impl.setHeader(name, value);
	}

	public void removeHeader(String name) {
		checkReadonly();
		impl.removeHeader(name);
	}

	public void setHost(String host) {
		checkReadonly();
		impl.setHost(host);
	}

	public void setLrParam(boolean flag) {
		checkReadonly();
		impl.setLrParam(flag);
	}

	public void setMAddrParam(String maddr) {
		checkReadonly();
		impl.setMAddrParam(maddr);
	}

	public void setMethodParam(String method) {
		checkReadonly();
		impl.setMethodParam(method);
	}

	public void setPort(int port) {
		checkReadonly();
		impl.setPort(port);
	}

	public void setSecure(boolean b) {
		checkReadonly();
		impl.setSecure(b);
	}

	public void setTransportParam(String transport) {
		checkReadonly();
		impl.setTransportParam(transport);
	}

	public void setTTLParam(int ttl) {
		checkReadonly();
		impl.setTTLParam(ttl);
	}

	public void setUser(String user) {
		checkReadonly();
		impl.setUser(user);
	}

	public void setUserParam(String user) {
		checkReadonly();
		impl.setUserParam(user);
	}

	public void setUserPassword(String password) {
		checkReadonly();
		impl.setUserPassword(password);
	}

	public void setParameter(String name, String value) {
		checkReadonly();
		impl.setParameter(name, value);
	}

	public void removeParameter(String name) {
		checkReadonly();
		impl.removeParameter(name);
	}

	/**
	 * A copy that belongs to no message, so the application may change all of it.
	 */
	public SipURI clone() {
		return (SipURI) impl.clone();
	}

	public boolean equals(Object o) {
		return o == this || impl.equals(o instanceof URI ? unwrap((URI) o) : o);
	}

	public int hashCode() {
		return impl.hashCode();
	}

	public String toString() {
		return impl.toString();
	}
}
