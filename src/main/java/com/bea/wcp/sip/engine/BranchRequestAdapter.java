/*
 * Wraps a SipServletRequestImpl so that the request handed out for a branch cannot be changed or
 * used on its own. Setting the request URI, Max-Forwards or any content property, sending, and
 * creating responses or a CANCEL each throw IllegalStateException, while the other operations are
 * inherited from SipServletRequestAdapter. wrapImpl is the only way to build the wrapper. The
 * static getImpl turns either the wrapper or a raw implementation back into the implementation
 * object, and the instance accessors expose that object to package code.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.URI;

/**
 * A sip request adapter for a branch request.
 * It disables the operations that are not allowed on a branch request.
 * 
 */
public final class BranchRequestAdapter extends SipServletRequestAdapter {
	
	/**
	 * Private, so wrapImpl is the only way to create one.
	 */
	private BranchRequestAdapter(SipServletRequestImpl req) {
		super(req);
	}

	/**
	 * @see javax.servlet.sip.SipServletRequest#setRequestURI(javax.servlet.sip.URI)
	 */
	public void setRequestURI(URI uri) {
		throw new IllegalStateException("setting RequestURI of the branch request is not allowed.");
	}

	/**
	 * @see javax.servlet.sip.SipServletRequest#setMaxForwards(int)
	 */
	public void setMaxForwards(int n) {
		throw new IllegalStateException("setting the MaxForwards of the branch request is not allowed.");
	}
	
	public void send() throws IOException {
		throw new IllegalStateException("explicit sending the branch request is not allowed.");
	}
	
	public SipServletResponse createResponse(int statuscode) {
		throw new IllegalStateException("creating response from the branch request is not allowed.");
	}
	
	public SipServletResponse createResponse(int statusCode,
			String reasonPhrase) {
		throw new IllegalStateException("creating response from the branch request is not allowed.");
	}
	
	public SipServletRequest createCancel() throws IllegalStateException {
		throw new IllegalStateException("creating cancel from the branch request is not allowed.");
	}

	public void setContent(Object content, String contentType)
			throws UnsupportedEncodingException {
		throw new IllegalStateException("setting the content of the branch request is not allowed.");
	}

	public void setContentLength(int len) {
		throw new IllegalStateException("setting the content length of the branch request is not allowed.");
	}

	public void setContentType(String type) {
		throw new IllegalStateException("setting the content type of the branch request is not allowed.");
	}

	public void setContentLanguage(Locale locale) {
		throw new IllegalStateException("setting the content language of the branch request is not allowed.");
	}
	
	/**
	 * A null request passes through as null. Otherwise the argument must already be the
	 * implementation class. With assertions off, any other type fails at the cast with
	 * ClassCastException, and an existing BranchRequestAdapter is not unwrapped.
	 */
	public static SipServletRequest wrapImpl(SipServletRequest req) {
		if (req == null) {
			return null;
		}
		assert req instanceof SipServletRequestImpl;
		return new BranchRequestAdapter((SipServletRequestImpl) req);
	}
	
	/**
	 * Resolves a raw implementation or a branch adapter to the implementation object. Any other
	 * request type, including other subclasses of SipServletRequestAdapter, yields null rather
	 * than throwing.
	 */
	static SipServletRequestImpl getImpl(SipServletRequest req) {
		if (req == null) {
			return null;
		} else if (req instanceof SipServletRequestImpl) {
			return (SipServletRequestImpl) req;
		} else if (req instanceof BranchRequestAdapter) {
			// The cast to the superclass reads the impl field that the constructor passed up.
			return ((SipServletRequestAdapter) req).impl;
		}else {
			return null;
		}
	}

	public SipServletRequestImpl getImpl() {
		return impl;
	}

	/**
	 * Resolves through getImpl, so message-level code reaches the same wrapped object.
	 */
	SipServletMessageImpl getMessageImpl() {
		return getImpl();
	}
	
}
