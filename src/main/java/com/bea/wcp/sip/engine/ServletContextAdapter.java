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

	private final CanaryContext impl;

	private ServletContextAdapter(CanaryContext impl) {
		this.impl = impl;
	}

	/**
	 * Null gives null.
	 */
	public static ServletContext wrapImpl(CanaryContext context) {
		return context == null ? null : new ServletContextAdapter(context);
	}

	public CanaryContext getImpl() {
		return impl;
	}

	public String getContextPath() {
		return impl.getContextPath();
	}

	public ServletContext getContext(String arg) {
		ServletContext context = impl.getContext(arg);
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

	public String getMimeType(String arg) {
		return impl.getMimeType(arg);
	}

	public Set<String> getResourcePaths(String arg) {
		return impl.getResourcePaths(arg);
	}

	public URL getResource(String arg) throws MalformedURLException {
		return impl.getResource(arg);
	}

	public InputStream getResourceAsStream(String arg) {
		return impl.getResourceAsStream(arg);
	}

	public RequestDispatcher getRequestDispatcher(String arg) {
		return impl.getRequestDispatcher(arg);
	}

	public RequestDispatcher getNamedDispatcher(String arg) {
		return impl.getNamedDispatcher(arg);
	}

	@SuppressWarnings("deprecation")
	public Servlet getServlet(String arg) throws ServletException {
		return impl.getServlet(arg);
	}

	@SuppressWarnings("deprecation")
	public Enumeration<Servlet> getServlets() {
		return impl.getServlets();
	}

	@SuppressWarnings("deprecation")
	public Enumeration<String> getServletNames() {
		return impl.getServletNames();
	}

	public void log(String arg) {
		impl.log(arg);
	}

	@SuppressWarnings("deprecation")
	public void log(Exception arg0, String arg1) {
		impl.log(arg0, arg1);
	}

	public void log(String arg0, Throwable arg1) {
		impl.log(arg0, arg1);
	}

	public String getRealPath(String arg) {
		return impl.getRealPath(arg);
	}

	public String getServerInfo() {
		return impl.getServerInfo();
	}

	public String getInitParameter(String arg) {
		return impl.getInitParameter(arg);
	}

	public Enumeration<String> getInitParameterNames() {
		return impl.getInitParameterNames();
	}

	public boolean setInitParameter(String arg0, String arg1) {
		return impl.setInitParameter(arg0, arg1);
	}

	public Object getAttribute(String arg) {
		return impl.getAttribute(arg);
	}

	public Enumeration<String> getAttributeNames() {
		return impl.getAttributeNames();
	}

	public void setAttribute(String arg0, Object arg1) {
		impl.setAttribute(arg0, arg1);
	}

	public void removeAttribute(String arg) {
		impl.removeAttribute(arg);
	}

	public String getServletContextName() {
		return impl.getServletContextName();
	}

	public ServletRegistration.Dynamic addServlet(String arg0, String arg1) {
		return impl.addServlet(arg0, arg1);
	}

	public ServletRegistration.Dynamic addServlet(String arg0, Servlet arg1) {
		return impl.addServlet(arg0, arg1);
	}

	public ServletRegistration.Dynamic addServlet(String arg0, Class<? extends Servlet> arg1) {
		return impl.addServlet(arg0, arg1);
	}

	public ServletRegistration.Dynamic addJspFile(String arg0, String arg1) {
		return impl.addJspFile(arg0, arg1);
	}

	public <T extends Servlet> T createServlet(Class<T> arg) throws ServletException {
		return impl.createServlet(arg);
	}

	public ServletRegistration getServletRegistration(String arg) {
		return impl.getServletRegistration(arg);
	}

	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		return impl.getServletRegistrations();
	}

	public FilterRegistration.Dynamic addFilter(String arg0, String arg1) {
		return impl.addFilter(arg0, arg1);
	}

	public FilterRegistration.Dynamic addFilter(String arg0, Filter arg1) {
		return impl.addFilter(arg0, arg1);
	}

	public FilterRegistration.Dynamic addFilter(String arg0, Class<? extends Filter> arg1) {
		return impl.addFilter(arg0, arg1);
	}

	public <T extends Filter> T createFilter(Class<T> arg) throws ServletException {
		return impl.createFilter(arg);
	}

	public FilterRegistration getFilterRegistration(String arg) {
		return impl.getFilterRegistration(arg);
	}

	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		return impl.getFilterRegistrations();
	}

	public SessionCookieConfig getSessionCookieConfig() {
		return impl.getSessionCookieConfig();
	}

	public void setSessionTrackingModes(Set<SessionTrackingMode> arg) {
		impl.setSessionTrackingModes(arg);
	}

	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		return impl.getDefaultSessionTrackingModes();
	}

	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return impl.getEffectiveSessionTrackingModes();
	}

	public void addListener(String arg) {
		impl.addListener(arg);
	}

	public <T extends EventListener> void addListener(T arg) {
		impl.addListener(arg);
	}

	public void addListener(Class<? extends EventListener> arg) {
		impl.addListener(arg);
	}

	public <T extends EventListener> T createListener(Class<T> arg) throws ServletException {
		return impl.createListener(arg);
	}

	public JspConfigDescriptor getJspConfigDescriptor() {
		return impl.getJspConfigDescriptor();
	}

	public ClassLoader getClassLoader() {
		return impl.getClassLoader();
	}

	public void declareRoles(String... arg) {
		impl.declareRoles(arg);
	}

	public String getVirtualServerName() {
		return impl.getVirtualServerName();
	}

	public int getSessionTimeout() {
		return impl.getSessionTimeout();
	}

	public void setSessionTimeout(int arg) {
		impl.setSessionTimeout(arg);
	}

	public String getRequestCharacterEncoding() {
		return impl.getRequestCharacterEncoding();
	}

	public void setRequestCharacterEncoding(String arg) {
		impl.setRequestCharacterEncoding(arg);
	}

	public String getResponseCharacterEncoding() {
		return impl.getResponseCharacterEncoding();
	}

	public void setResponseCharacterEncoding(String arg) {
		impl.setResponseCharacterEncoding(arg);
	}

	/**
	 * Views of the same context are equal.
	 */
	public boolean equals(Object o) {
		return o instanceof ServletContextAdapter && ((ServletContextAdapter) o).impl == impl;
	}

	public int hashCode() {
		return System.identityHashCode(impl);
	}

	public String toString() {
		return impl.toString();
	}
}
