/*
 * Gives the application its view of an engine response and passes every call on to that response.
 * Calls that change or send the response first run checkMessageReadonly, which can refuse them
 * before the engine response is touched. Getters and the buffer calls pass straight through.
 * Requests that the response yields (its request, an ACK, a PRACK) come back wrapped by
 * SipServletRequestAdapter, so the application is never handed the engine's request. The static
 * wrapImpl and unwrap convert between the two views in each direction.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.sip.Proxy;
import javax.servlet.sip.ProxyBranch;
import javax.servlet.sip.Rel100Exception;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

/**
 * What an application sees of a response (see {@link SipServletMessageAdapter} for the rules).
 */
public class SipServletResponseAdapter extends SipServletMessageAdapter implements SipServletResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * The engine response behind this view; unwrap and getImpl hand it out, and every delegating
	 * call uses it.
	 */
	protected final SipServletResponseImpl impl;

	protected SipServletResponseAdapter(SipServletResponseImpl impl) {
		super(MessageProperties.of(impl));
		this.impl = impl;
	}

	/**
	 * The application's view of a response: null gives null, a view is returned as it is, and so
	 * is a response that is not the engine's.
	 */
	public static SipServletResponse wrapImpl(SipServletResponse res) {
		// Only the engine's own response is wrapped, and each call builds a new adapter, so two
		// calls on one response give two distinct views; null fails instanceof and is returned
		// unchanged.
		if (res instanceof SipServletResponseImpl) {
			return new SipServletResponseAdapter((SipServletResponseImpl) res);
		}
		return res;
	}

	/**
	 * The engine's response behind an application's response argument.
	 */
	static SipServletResponse unwrap(SipServletResponse res) {
		// Reverses wrapImpl: an adapter yields its impl, and anything else, null included, is
		// returned as it is.
		return res instanceof SipServletResponseAdapter ? ((SipServletResponseAdapter) res).impl : res;
	}

	public SipServletResponseImpl getImpl() {
		return impl;
	}

	/**
	 * The same object as getImpl, typed as the engine's message for package code.
	 */
	SipServletMessageImpl getMessageImpl() {
		return impl;
	}

	// ------------------------------------------------------------------ SipServletResponse

	public SipServletRequest getRequest() {
		// The request is wrapped so the application's view stays consistent with the response it
		// came from.
		return SipServletRequestAdapter.wrapImpl(impl.getRequest());
	}

	public int getStatus() {
		return impl.getStatus();
	}

	public void setStatus(int statusCode) {
		// The check comes before the delegate so that a refused change leaves the engine response
		// as it was.
		checkMessageReadonly();
		impl.setStatus(statusCode);
	}

	public void setStatus(int statusCode, String reasonPhrase) {
		checkMessageReadonly();
		impl.setStatus(statusCode, reasonPhrase);
	}

	public String getReasonPhrase() {
		return impl.getReasonPhrase();
	}

	public SipServletRequest createAck() {
		return SipServletRequestAdapter.wrapImpl(impl.createAck());
	}

	public SipServletRequest createPrack() throws Rel100Exception {
		return SipServletRequestAdapter.wrapImpl(impl.createPrack());
	}

	public Iterator<String> getChallengeRealms() {
		return impl.getChallengeRealms();
	}

	public Proxy getProxy() {
		return impl.getProxy();
	}

	public ProxyBranch getProxyBranch() {
		return impl.getProxyBranch();
	}

	public boolean isBranchResponse() {
		return impl.isBranchResponse();
	}

	public void send() throws IOException {
		// Sending is guarded like a change, so a read-only response cannot be sent through this
		// view.
		checkMessageReadonly();
		impl.send();
	}

	public void sendReliably() throws Rel100Exception {
		checkMessageReadonly();
		impl.sendReliably();
	}

	// ------------------------------------------------------------------ ServletResponse

	public ServletOutputStream getOutputStream() throws IOException {
		return impl.getOutputStream();
	}

	public PrintWriter getWriter() throws IOException {
		return impl.getWriter();
	}

	public void setCharacterEncoding(String enc) {
		checkMessageReadonly();
		impl.setCharacterEncoding(enc);
	}

	public void setContentLengthLong(long len) {
		checkMessageReadonly();
		impl.setContentLengthLong(len);
	}

	public void setBufferSize(int size) {
		// The buffer calls (size, flush, resetBuffer) skip the read-only check, unlike reset
		// below.
		impl.setBufferSize(size);
	}

	public int getBufferSize() {
		return impl.getBufferSize();
	}

	public void flushBuffer() throws IOException {
		impl.flushBuffer();
	}

	public void resetBuffer() {
		impl.resetBuffer();
	}

	public void reset() {
		checkMessageReadonly();
		impl.reset();
	}

	public void setLocale(Locale loc) {
		checkMessageReadonly();
		impl.setLocale(loc);
	}

	public Locale getLocale() {
		return impl.getLocale();
	}
}
