/*
 * Presents the engine's SipServletRequestImpl as a SipServletRequest view. The protected
 * constructor builds the ordinary view, read-only once the request commits. The static wrapImpl
 * taking properties builds views such as the read-only one for the router or the session key
 * method. Each request mutator, send included, calls checkMessageReadonly first. Arguments that
 * may be views (URIs, original requests, challenge responses) are unwrapped before they reach the
 * engine. Request URIs, responses, CANCEL requests, popped routes and the servlet context come out
 * wrapped, while proxies, B2BUA helpers, routing data, streams and async contexts are returned as
 * the engine gives them.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.ParameterableImpl;
import com.bea.wcp.sip.engine.server.ParameterableProperties;
import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.sip.Address;
import javax.servlet.sip.AuthInfo;
import javax.servlet.sip.B2buaHelper;
import javax.servlet.sip.Proxy;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TooManyHopsException;
import javax.servlet.sip.URI;
import javax.servlet.sip.ar.SipApplicationRoutingDirective;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;

/**
 * What an application sees of a request (see {@link SipServletMessageAdapter} for the rules).
 * The view made by {@link #wrapImpl(SipServletRequestImpl, MessageProperties)} for the
 * application router or the session key method is read-only throughout.
 */
public class SipServletRequestAdapter extends SipServletMessageAdapter implements SipServletRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * The same object getMessageImpl returns; unwrap reads it directly to hand the engine its
	 * request.
	 */
	protected final SipServletRequestImpl impl;

	protected SipServletRequestAdapter(SipServletRequestImpl impl) {
		// The ordinary view: MessageProperties.of ties its read-only state to whether impl is
		// committed.
		this(impl, MessageProperties.of(impl));
	}

	private SipServletRequestAdapter(SipServletRequestImpl impl, MessageProperties msgPro) {
		super(msgPro);
		this.impl = impl;
	}

	/**
	 * The application's view of a request: null gives null, a view is returned as it is, and so is
	 * a request that is not the engine's.
	 */
	public static SipServletRequest wrapImpl(SipServletRequest req) {
		if (req instanceof SipServletRequestImpl) {
			// Each call builds a new view, so two wraps of one request are distinct objects that
			// equals still treats as equal.
			return new SipServletRequestAdapter((SipServletRequestImpl) req);
		}
		return req;
	}

	/**
	 * A view of the request with the given properties, e.g. the read-only one for the application
	 * router.
	 */
	public static SipServletRequest wrapImpl(SipServletRequestImpl req, MessageProperties msgPro) {
		// Takes only engine requests; a null request gives no view rather than one over nothing.
		if (req == null) {
			return null;
		}
		return new SipServletRequestAdapter(req, msgPro);
	}

	public SipServletRequestImpl getImpl() {
		return impl;
	}

	SipServletMessageImpl getMessageImpl() {
		return impl;
	}

	// ------------------------------------------------------------------ SipServletRequest

	public URI getRequestURI() {
		URI uri = impl.getRequestURI();
		if (uri instanceof SipURI) {
			// The URI view shares this message's properties, so it is read-only whenever the
			// request view is.
			return new SipURIAdapter(getMessageProperties(), (SipURI) uri, false);
		}
		// URIs that are not SipURI are returned without a view.
		return uri;
	}

	public void setRequestURI(URI uri) {
		checkMessageReadonly();
		// The argument may be a SipURIAdapter view, so the engine is given the URI behind it.
		impl.setRequestURI(SipURIAdapter.unwrap(uri));
	}

	public void pushRoute(SipURI uri) {
		checkMessageReadonly();
		impl.pushRoute((SipURI) SipURIAdapter.unwrap(uri));
	}

	public void pushRoute(Address uri) {
		checkMessageReadonly();
		// An Address is passed as given, without unwrapping.
		impl.pushRoute(uri);
	}

	public void pushPath(Address uri) {
		checkMessageReadonly();
		impl.pushPath(uri);
	}

	public int getMaxForwards() {
		return impl.getMaxForwards();
	}

	public void setMaxForwards(int n) {
		checkMessageReadonly();
		impl.setMaxForwards(n);
	}

	public void send() throws IOException {
		// Checked first, so sending through the router's view or after commit throws
		// IllegalStateException before the engine is reached.
		checkMessageReadonly();
		impl.send();
	}

	public boolean isInitial() {
		return impl.isInitial();
	}

	public ServletInputStream getInputStream() throws IOException {
		return impl.getInputStream();
	}

	public BufferedReader getReader() throws IOException {
		return impl.getReader();
	}

	public Proxy getProxy() throws TooManyHopsException {
		return impl.getProxy();
	}

	public Proxy getProxy(boolean create) throws TooManyHopsException {
		return impl.getProxy(create);
	}

	public B2buaHelper getB2buaHelper() {
		return impl.getB2buaHelper();
	}

	public SipServletResponse createResponse(int statuscode) {
		// Responses come back as SipServletResponseAdapter views rather than engine objects.
		return SipServletResponseAdapter.wrapImpl(impl.createResponse(statuscode));
	}

	public SipServletResponse createResponse(int statusCode, String reasonPhrase) {
		return SipServletResponseAdapter.wrapImpl(impl.createResponse(statusCode, reasonPhrase));
	}

	public SipServletRequest createCancel() {
		// Goes through the single-argument wrapImpl, giving the CANCEL an ordinary view that is
		// read-only once it commits.
		return wrapImpl(impl.createCancel());
	}

	public void addAuthHeader(SipServletResponse challengeResponse, AuthInfo authInfo) {
		checkMessageReadonly();
		// The challenge may be a response view; the engine gets the response behind it.
		impl.addAuthHeader(SipServletResponseAdapter.unwrap(challengeResponse), authInfo);
	}

	public void addAuthHeader(SipServletResponse challengeResponse, String username, String password) {
		checkMessageReadonly();
		impl.addAuthHeader(SipServletResponseAdapter.unwrap(challengeResponse), username, password);
	}

	public Address getPoppedRoute() {
		// Both popped routes go through readOnly, so neither can be changed through the view.
		return readOnly(impl.getPoppedRoute());
	}

	public Address getInitialPoppedRoute() {
		return readOnly(impl.getInitialPoppedRoute());
	}

	/**
	 * A popped route is the container's record of routing, not a header the application may
	 * change.
	 */
	private Address readOnly(Address route) {
		// READ_ONLY is passed explicitly rather than derived from a header name as wrapValue does;
		// null and other addresses are returned as they are.
		if (route instanceof ParameterableImpl) {
			return (Address) ParameterableIteratorAdapter.wrapImpl(getMessageProperties(),
					(ParameterableImpl) route, ParameterableProperties.READ_ONLY);
		}
		return route;
	}

	public SipApplicationRoutingRegion getRegion() {
		return impl.getRegion();
	}

	public URI getSubscriberURI() {
		return impl.getSubscriberURI();
	}

	public SipApplicationRoutingDirective getRoutingDirective() {
		return impl.getRoutingDirective();
	}

	public void setRoutingDirective(SipApplicationRoutingDirective directive, SipServletRequest origRequest) {
		checkMessageReadonly();
		// The original request may be a view; unwrap gives the engine its own request.
		impl.setRoutingDirective(directive, unwrap(origRequest));
	}

	/**
	 * The engine's request behind an application's request argument.
	 */
	static SipServletRequest unwrap(SipServletRequest req) {
		// Views yield their engine request; null and any other request pass through unchanged.
		return req instanceof SipServletRequestAdapter ? ((SipServletRequestAdapter) req).impl : req;
	}

	// ------------------------------------------------------------------ ServletRequest

	public long getContentLengthLong() {
		return impl.getContentLengthLong();
	}

	public String getParameter(String name) {
		return impl.getParameter(name);
	}

	public Enumeration<String> getParameterNames() {
		return impl.getParameterNames();
	}

	public String[] getParameterValues(String name) {
		return impl.getParameterValues(name);
	}

	public Map<String, String[]> getParameterMap() {
		return impl.getParameterMap();
	}

	public String getScheme() {
		return impl.getScheme();
	}

	public String getServerName() {
		return impl.getServerName();
	}

	public int getServerPort() {
		return impl.getServerPort();
	}

	public String getRemoteHost() {
		return impl.getRemoteHost();
	}

	public String getLocalName() {
		return impl.getLocalName();
	}

	public Locale getLocale() {
		return impl.getLocale();
	}

	public Enumeration<Locale> getLocales() {
		return impl.getLocales();
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return impl.getRequestDispatcher(path);
	}

	@SuppressWarnings("deprecation")
	public String getRealPath(String path) {
		return impl.getRealPath(path);
	}

	public ServletContext getServletContext() {
		ServletContext context = impl.getServletContext();
		// The engine's context is wrapped by ServletContextAdapter; any other context is returned
		// as it is.
		if (context instanceof CanaryContext) {
			return ServletContextAdapter.wrapImpl((CanaryContext) context);
		}
		return context;
	}

	public AsyncContext startAsync() {
		return impl.startAsync();
	}

	public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
		return impl.startAsync(request, response);
	}

	public boolean isAsyncStarted() {
		return impl.isAsyncStarted();
	}

	public boolean isAsyncSupported() {
		return impl.isAsyncSupported();
	}

	public AsyncContext getAsyncContext() {
		return impl.getAsyncContext();
	}

	public DispatcherType getDispatcherType() {
		return impl.getDispatcherType();
	}
}
