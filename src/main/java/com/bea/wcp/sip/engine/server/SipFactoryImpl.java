package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.util.IDUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.sip.Address;
import javax.servlet.sip.AuthInfo;
import javax.servlet.sip.Parameterable;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 * The SIP factory of an application: addresses, URIs, application sessions, and new requests,
 * each starting a UAC session of its application session.
 */
public final class SipFactoryImpl {

	private final CanaryContext context;
	private final TransactionManager txnMgr;

	public SipFactoryImpl(CanaryContext context, TransactionManager txnMgr) {
		this.context = context;
		this.txnMgr = txnMgr;
	}

	public CanaryContext getCanaryContext() {
		return context;
	}

	public Address createAddress(String addr) throws ServletParseException {
		return new AddressImpl(addr, true);
	}

	public Address createAddress(URI uri) {
		return new AddressImpl(uri.clone());
	}

	public Address createAddress(URI uri, String displayName) {
		Address a = createAddress(uri);
		a.setDisplayName(displayName);
		return a;
	}

	public URI createURI(String uri) throws ServletParseException {
		return URIImpl.parse(uri);
	}

	public SipURI createSipURI(String user, String host) {
		return new SipURIImpl("sip", user, host, -1);
	}

	public Parameterable createParameterable(String s) throws ServletParseException {
		return new ParameterableImpl(s, true);
	}

	/**
	 * A new application session of this application, in a call state of its own.
	 */
	public SipApplicationSessionImpl createApplicationSession() {
		CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager().enter();
		try {
			return new SipApplicationSessionImpl(context, lr.cs);
		} finally {
			lr.leave();
		}
	}

	public SipApplicationSessionImpl createApplicationSessionByKey(String key) {
		return new com.bea.wcp.sip.engine.SipSessionsUtilImpl(context).getApplicationSessionByKey(key, true);
	}

	public AuthInfo createAuthInfo() {
		return new Credentials();
	}

	public SipServletRequestImpl createRequest(SipApplicationSession appSession, String method, Address from, Address to) {
		return createRequest(appSession, method, from, to, callIdOf(appSession));
	}

	/**
	 * A Call-ID derived from the application session's call state, so that the responses and
	 * requests of the new dialog find that call state again.
	 */
	private static String callIdOf(SipApplicationSession appSession) {
		return IDUtils.createCallId(((SipApplicationSessionImpl) appSession).getCallState().getCallId());
	}

	/**
	 * An initial request made by the new UAC session it starts, which counts its CSeq from it,
	 * in the application session.
	 */
	private SipServletRequestImpl createRequest(SipApplicationSession appSession, String method, Address from, Address to,
			String callId) {
		if ("ACK".equals(method) || "CANCEL".equals(method)) {
			throw new IllegalArgumentException(method + " is not created by the factory");
		}
		SipApplicationSessionImpl sas = (SipApplicationSessionImpl) appSession;
		Address f = (Address) from.clone();
		f.setParameter("tag", IDUtils.createTag());
		Address t = (Address) to.clone();
		t.removeParameter("tag");
		SipSessionImpl session = new SipSessionImpl(sas, sas.getCallState(), callId + ";" + f.getParameter("tag"), callId,
			f, t, SipSessionImpl.ROLE_UAC);
		// its responses go to the servlet that made it, else to the application's main servlet
		CanaryServlet handler = CanaryServlet.currentHandler();
		session.setCanaryServlet(handler != null ? handler : context.getMainServlet());
		sas.addSession(session);
		SipServletRequestImpl req = (SipServletRequestImpl) session.createRequest(method);
		req.setInitial(true);
		return req;
	}

	public SipServletRequestImpl createRequest(SipApplicationSession appSession, String method, String from, String to)
			throws ServletParseException {
		return createRequest(appSession, method, createAddress(from), createAddress(to));
	}

	public SipServletRequestImpl createRequest(SipApplicationSession appSession, String method, URI from, URI to) {
		return createRequest(appSession, method, createAddress(from), createAddress(to));
	}

	/**
	 * A request like orig (method, Request-URI, From and To without tags, body), in a new UAC
	 * session of orig's application session; the same Call-ID when sameCallId.
	 */
	public SipServletRequestImpl createRequest(SipServletRequest orig, boolean sameCallId) {
		SipServletRequestImpl req = createRequest(orig.getApplicationSession(), orig.getMethod(), orig.getFrom(), orig.getTo(),
			sameCallId ? orig.getCallId() : callIdOf(orig.getApplicationSession()));
		req.setRequestURI(orig.getRequestURI().clone());
		try {
			byte[] body = orig.getRawContent();
			if (body != null && body.length > 0) {
				req.setContent(body, orig.getContentType());
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot copy the body of " + orig.getMethod(), e);
		}
		return req;
	}

	/**
	 * Credentials for the challenges of a realm.
	 */
	private static final class Credentials implements AuthInfo {
		private final Map<String, String[]> byRealm = new HashMap<String, String[]>();

		public void addAuthInfo(int statusCode, String realm, String username, String password) {
			byRealm.put(realm, new String[] { String.valueOf(statusCode), username, password });
		}
	}
}
