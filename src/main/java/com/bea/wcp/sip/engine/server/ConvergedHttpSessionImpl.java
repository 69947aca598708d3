package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.CanaryConstants;
import com.bea.wcp.sip.engine.ConvergedHttpSessionAdapter;
import com.bea.wcp.sip.util.DeploymentUtil;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import weblogic.servlet.internal.session.SessionInternal;

/**
 * An HTTP session of a converged application: it belongs to one application session, whose id
 * it keeps as an internal attribute, and its URLs carry that id as a ";sipappsessionid=" path
 * parameter.
 */
@SuppressWarnings("deprecation")
public final class ConvergedHttpSessionImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HttpSession session;
	private final ConvergedHttpSessionAdapter facade;

	public ConvergedHttpSessionImpl(HttpSession session, ConvergedHttpSessionAdapter facade) {
		this.session = session;
		this.facade = facade;
	}

	public HttpSession getHttpSession() {
		return session;
	}

	private SessionInternal internal() {
		return (SessionInternal) session;
	}

	/**
	 * The application session of this HTTP session: a new one of the application, in the call
	 * state the caller locked, when none is associated yet.
	 */
	public SipApplicationSessionImpl getApplicationSession() {
		String id = (String) internal().getInternalAttribute(CanaryConstants.PNAME_SIPAPPSESSION);
		CallState cs = CallStateManager.getCurrentCallState();
		if (id != null) {
			return cs.getApplicationSession(id);
		}
		CanaryContext context = DeploymentUtil.getCanaryContext(session.getServletContext());
		SipApplicationSessionImpl sas = new SipApplicationSessionImpl(context, cs);
		associate(sas);
		return sas;
	}

	/**
	 * The application session of the id prefix in the call state, associated with this HTTP
	 * session when asked for; null when the call state has none.
	 */
	public SipApplicationSessionImpl getApplicationSession(CallState cs, String idPrefix, boolean associate) {
		for (Iterator<SipApplicationSessionImpl> it = cs.getAppSessionsIterator(); it.hasNext();) {
			SipApplicationSessionImpl sas = it.next();
			if (idPrefix.equals(sas.getIdPrefix())) {
				if (associate) {
					associate(sas);
				}
				return sas;
			}
		}
		return null;
	}

	private void associate(SipApplicationSessionImpl sas) {
		internal().setInternalAttribute(CanaryConstants.PNAME_SIPAPPSESSION, sas.getId());
		sas.addSession(facade);
	}

	public String encodeURL(String url) {
		String id = (String) internal().getInternalAttribute(CanaryConstants.PNAME_SIPAPPSESSION);
		if (id == null) {
			return url;
		}
		int q = url.indexOf('?');
		String param = ";" + CanaryConstants.PNAME_APPSESSION + "=" + id;
		return q < 0 ? url + param : url.substring(0, q) + param + url.substring(q);
	}

	public String encodeURL(String relativePath, String scheme) {
		return encodeURL(relativePath);
	}

	public long getCreationTime() {
		return session.getCreationTime();
	}

	public String getId() {
		return session.getId();
	}

	public long getLastAccessedTime() {
		return session.getLastAccessedTime();
	}

	public ServletContext getServletContext() {
		return session.getServletContext();
	}

	public void setMaxInactiveInterval(int interval) {
		session.setMaxInactiveInterval(interval);
	}

	public int getMaxInactiveInterval() {
		return session.getMaxInactiveInterval();
	}

	public HttpSessionContext getSessionContext() {
		return session.getSessionContext();
	}

	public Object getAttribute(String name) {
		return session.getAttribute(name);
	}

	public Object getValue(String name) {
		return session.getValue(name);
	}

	public Enumeration<String> getAttributeNames() {
		return session.getAttributeNames();
	}

	public String[] getValueNames() {
		return session.getValueNames();
	}

	public void setAttribute(String name, Object value) {
		session.setAttribute(name, value);
	}

	public void putValue(String name, Object value) {
		session.putValue(name, value);
	}

	public void removeAttribute(String name) {
		session.removeAttribute(name);
	}

	public void removeValue(String name) {
		session.removeValue(name);
	}

	public void invalidate() {
		session.invalidate();
	}

	public boolean isNew() {
		return session.isNew();
	}
}
