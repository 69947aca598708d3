/*
 * Wraps a SIP application's context object so that application code reaches it only through the
 * standard ServletContext interface and not through the container's own members of that object. A
 * view holds nothing but the wrapped context, and each interface method forwards to it, so state
 * set through one view is seen by the container and by every other view. wrapImpl is the only way
 * to make a view. getContext wraps any SIP context it finds the same way, and equality goes by the
 * identity of the wrapped context.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CanaryContext;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * What an application (and a listener of the context's life) sees of a SIP application's
 * context: the servlet context, without the container's members of the context object.
 */
public class ServletContextAdapter implements ServletContext {

	/**
	 * The wrapped context. It is never null, because the only caller of the constructor, wrapImpl,
	 * returns null itself for a null context.
	 */
	private final CanaryContext impl;

	/**
	 * Private, so that the null rule of wrapImpl applies to every view.
	 */
	private ServletContextAdapter(CanaryContext impl) {
		this.impl = impl;
	}

	/**
	 * Null gives null.
	 */
	public static ServletContext wrapImpl(CanaryContext context) {
		return context == null ? null : new ServletContextAdapter(context);
	}

	/**
	 * Gives engine code the container's object behind a view, with all its members, which the view
	 * itself keeps out of the application's reach.
	 */
	public CanaryContext getImpl() {
		return impl;
	}

	public String getContextPath() {
		return impl.getContextPath();
	}

	public ServletContext getContext(String uripath) {
		ServletContext context = impl.getContext(uripath);
		// A context found by path may be another SIP application's context, and wrapping it keeps
		// its container members hidden too. Any other kind of context is returned as found. Null
		// is also returned as null, since instanceof is false for null and wrapImpl is never
		// reached.
		return context instanceof CanaryContext ? wrapImpl((CanaryContext) context) : context;
	}

	public int getMajorVersion() {
		return impl.getMajorVersion();
	}

	public int getMinorVersion() {
		return impl.getMinorVersion();
	}

	public int getEffectiveMajorVersion() {
		return impl.getEffectiveMajorVersion();
	}

	public int getEffectiveMinorVersion() {
		return impl.getEffectiveMinorVersion();
	}

	public String getMimeType(String file) {
		return impl.getMimeType(file);
	}

	public Set<String> getResourcePaths(String path) {
		return impl.getResourcePaths(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		return impl.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		return impl.getResourceAsStream(path);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return impl.getRequestDispatcher(path);
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return impl.getNamedDispatcher(name);
	}

	/**
	 * The deprecated interface members are still forwarded as they are; the annotation only
	 * silences the compiler's deprecation warning.
	 */
	@SuppressWarnings("deprecation")
	public Servlet getServlet(String name) throws ServletException {
		return impl.getServlet(name);
	}

	@SuppressWarnings("deprecation")
	public Enumeration<Servlet> getServlets() {
		return impl.getServlets();
	}

	@SuppressWarnings("deprecation")
	public Enumeration<String> getServletNames() {
		return impl.getServletNames();
	}

	public void log(String msg) {
		impl.log(msg);
	}

	@SuppressWarnings("deprecation")
	public void log(Exception exception, String msg) {
		impl.log(exception, msg);
	}

	public void log(String message, Throwable throwable) {
		impl.log(message, throwable);
	}

	public String getRealPath(String path) {
		return impl.getRealPath(path);
	}

	public String getServerInfo() {
		return impl.getServerInfo();
	}

	public String getInitParameter(String name) {
		return impl.getInitParameter(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return impl.getInitParameterNames();
	}

	/**
	 * The result is whatever the context returns, so the rule on when a parameter may still be set
	 * is the context's own.
	 */
	public boolean setInitParameter(String name, String value) {
		return impl.setInitParameter(name, value);
	}

	public Object getAttribute(String name) {
		return impl.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return impl.getAttributeNames();
	}

	/**
	 * No copy is kept here: the attribute goes straight into the wrapped context, where the
	 * container and every view of the same context read it.
	 */
	public void setAttribute(String name, Object object) {
		impl.setAttribute(name, object);
	}

	public void removeAttribute(String name) {
		impl.removeAttribute(name);
	}

	public String getServletContextName() {
		return impl.getServletContextName();
	}

	public ServletRegistration.Dynamic addServlet(String servletName, String servlet) {
		// Each dynamic registration call is passed to the context unchanged, and the registration
		// object it returns is not wrapped.
		return impl.addServlet(servletName, servlet);
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
		return impl.addServlet(servletName, servlet);
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servlet) {
		return impl.addServlet(servletName, servlet);
	}

	public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) {
		return impl.addJspFile(servletName, jspFile);
	}

	public <T extends Servlet> T createServlet(Class<T> servletClass) throws ServletException {
		return impl.createServlet(servletClass);
	}

	public ServletRegistration getServletRegistration(String servletName) {
		return impl.getServletRegistration(servletName);
	}

	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		return impl.getServletRegistrations();
	}

	public FilterRegistration.Dynamic addFilter(String filterName, String filter) {
		return impl.addFilter(filterName, filter);
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
		return impl.addFilter(filterName, filter);
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filter) {
		return impl.addFilter(filterName, filter);
	}

	public <T extends Filter> T createFilter(Class<T> filterClass) throws ServletException {
		return impl.createFilter(filterClass);
	}

	public FilterRegistration getFilterRegistration(String filterName) {
		return impl.getFilterRegistration(filterName);
	}

	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		return impl.getFilterRegistrations();
	}

	public SessionCookieConfig getSessionCookieConfig() {
		return impl.getSessionCookieConfig();
	}

	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
		impl.setSessionTrackingModes(sessionTrackingModes);
	}

	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		return impl.getDefaultSessionTrackingModes();
	}

	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return impl.getEffectiveSessionTrackingModes();
	}

	public void addListener(String listener) {
		impl.addListener(listener);
	}

	public <T extends EventListener> void addListener(T listener) {
		impl.addListener(listener);
	}

	public void addListener(Class<? extends EventListener> listener) {
		impl.addListener(listener);
	}

	public <T extends EventListener> T createListener(Class<T> listenerClass) throws ServletException {
		return impl.createListener(listenerClass);
	}

	public JspConfigDescriptor getJspConfigDescriptor() {
		return impl.getJspConfigDescriptor();
	}

	public ClassLoader getClassLoader() {
		return impl.getClassLoader();
	}

	public void declareRoles(String... roleNames) {
		impl.declareRoles(roleNames);
	}

	public String getVirtualServerName() {
		return impl.getVirtualServerName();
	}

	public int getSessionTimeout() {
		return impl.getSessionTimeout();
	}

	public void setSessionTimeout(int sessionTimeout) {
		impl.setSessionTimeout(sessionTimeout);
	}

	public String getRequestCharacterEncoding() {
		return impl.getRequestCharacterEncoding();
	}

	public void setRequestCharacterEncoding(String encoding) {
		impl.setRequestCharacterEncoding(encoding);
	}

	public String getResponseCharacterEncoding() {
		return impl.getResponseCharacterEncoding();
	}

	public void setResponseCharacterEncoding(String encoding) {
		impl.setResponseCharacterEncoding(encoding);
	}

	/**
	 * Views of the same context are equal.
	 */
	public boolean equals(Object o) {
		// Compares the wrapped contexts by reference, not by their equals. wrapImpl makes a new
		// view on every call, so two calls of wrapImpl(c) give two distinct objects, and this
		// comparison still makes them equal.
		return o instanceof ServletContextAdapter && ((ServletContextAdapter) o).impl == impl;
	}

	public int hashCode() {
		// The identity hash matches the reference comparison in equals, so equal views always hash
		// alike, whatever hashCode the context class itself defines.
		return System.identityHashCode(impl);
	}

	public String toString() {
		// Forwarded, so logs show the context's own text rather than a name for the view.
		return impl.toString();
	}
}
