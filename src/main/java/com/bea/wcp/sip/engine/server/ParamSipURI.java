/*
 * Wraps another SipURI and passes every read straight to it, while limiting writes. Setting the
 * user or a parameter whose name is in RESERVED throws IllegalArgumentException, removeHeader
 * throws UnsupportedOperationException, and most other setters do nothing. Non-reserved parameters
 * are set, and any parameter is removed, on the wrapped URI.
 */
package com.bea.wcp.sip.engine.server;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.sip.SipURI;

public class ParamSipURI implements SipURI, Cloneable, Serializable {
	/**
	 * Names are stored in lowercase and setParameter lowercases before checking, so "TTL" or
	 * "Maddr" is rejected just like "ttl".
	 */
	private static final Set RESERVED = new HashSet();

	static {
		RESERVED.add("transport");
		RESERVED.add("user");
		RESERVED.add("method");
		RESERVED.add("ttl");
		RESERVED.add("maddr");
		RESERVED.add("lr");
                RESERVED.add("lr");
		RESERVED.add("wlsscid");
	}

	private SipURI uri;

	public ParamSipURI() {
	}

	public ParamSipURI(SipURI uri) {
		this.uri = uri;
	}

	public String getUser() {
		return uri.getUser();
	}

	public void setUser(String user) {
		throw new IllegalArgumentException("Can't set reserved parameter (user) on Record-Route");
	}

	public String getUserPassword() {
		return uri.getUserPassword();
	}

	/**
	 * This setter and the other empty field setters below ignore the call without an error, so
	 * callers get no sign that the value was dropped.
	 */
	public void setUserPassword(String password) {
	}

	public String getHost() {
		return uri.getHost();
	}

	public void setHost(String host) {
	}

	public int getPort() {
		return uri.getPort();
	}

	public void setPort(int port) {
	}

	public boolean isSecure() {
		return uri.isSecure();
	}

	public void setSecure(boolean b) {
	}

	public String getParameter(String name) {
		return uri.getParameter(name);
	}

	public void setParameter(String name, String value) {
		// For example, setParameter("Transport", "tcp") becomes "transport", which is found in
		// RESERVED and throws. setParameter("foo", "1") is forwarded.
		if (RESERVED.contains(name.toLowerCase()))
			throw new IllegalArgumentException("Can't set reserved parameter (" + name + ") on Record-Route");

		uri.setParameter(name, value);
	}

	public String getTransportParam() {
		return uri.getTransportParam();
	}

	public void setTransportParam(String transport) {
	}

	public String getMAddrParam() {
		return uri.getMAddrParam();
	}

	public void setMAddrParam(String maddr) {
	}

	public String getMethodParam() {
		return uri.getMethodParam();
	}

	public void setMethodParam(String method) {
	}

	public int getTTLParam() {
		return uri.getTTLParam();
	}

	public void setTTLParam(int ttl) {
	}

	public String getUserParam() {
		return uri.getUserParam();
	}

	public void setUserParam(String user) {
	}

	public boolean getLrParam() {
		return uri.getLrParam();
	}

	public void setLrParam(boolean flag) {
	}

	public String getHeader(String name) {
		return uri.getHeader(name);
	}

	public void setHeader(String name, String value) {
	}

	public void removeHeader(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removal is not checked against RESERVED.
	 */
	public void removeParameter(String name) {
		uri.removeParameter(name);
	}

	public Iterator getParameterNames() {
		return uri.getParameterNames();
	}

	public Iterator getHeaderNames() {
		return uri.getHeaderNames();
	}

	public String getScheme() {
		return uri.getScheme();
	}

	public boolean isSipURI() {
		return uri.isSipURI();
	}

	/**
	 * The new wrapper holds a clone of the inner URI, so the copy keeps the same write limits.
	 */
	public ParamSipURI clone() {
		return new ParamSipURI((SipURI) uri.clone());
	}

	public String toString() {
		return uri.toString();
	}

	/**
	 * Returns the inner URI itself, whose setters have none of this wrapper's limits.
	 */
	public SipURI getURI() {
		return uri;
	}
}
