/*
 * Forwards every ServletRegistration.Dynamic call unchanged to the registration given at
 * construction and returns its results as they are. All methods are final, so a subclass cannot
 * change the delegation. The class adds no checks or state of its own beyond the wrapped
 * registration.
 */
package com.bea.wcp.sip.engine;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletSecurityElement;

public class ServletRegistrationAdapter implements
		ServletRegistration.Dynamic {

	/**
	 * This delegate receives every call and is never checked for null, so a null registration
	 * fails only when the first method is invoked.
	 */
	private final ServletRegistration.Dynamic impl;

	public ServletRegistrationAdapter(
			ServletRegistration.Dynamic impl) {
		this.impl = impl;
	}

	@Override
	public final Set<String> addMapping(String... urlPatterns) {
		return this.impl.addMapping(urlPatterns);
	}

	@Override
	public final Collection<String> getMappings() {
		return this.impl.getMappings();
	}

	@Override
	public final String getRunAsRole() {
		return this.impl.getRunAsRole();
	}

	@Override
	public final String getName() {
		return this.impl.getName();
	}

	@Override
	public final String getClassName() {
		return this.impl.getClassName();
	}

	@Override
	public final boolean setInitParameter(String name, String value) {
		return this.impl.setInitParameter(name, value);
	}

	@Override
	public final String getInitParameter(String name) {
		return this.impl.getInitParameter(name);
	}

	@Override
	public final Set<String> setInitParameters(
			Map<java.lang.String, java.lang.String> initParameters) {
		return this.impl.setInitParameters(initParameters);
	}

	@Override
	public final Map<String, String> getInitParameters() {
		return this.impl.getInitParameters();
	}

	@Override
	public final void setAsyncSupported(boolean isAsyncSupported) {
		this.impl.setAsyncSupported(isAsyncSupported);
	}

	@Override
	public final void setLoadOnStartup(int loadOnStartup) {
		this.impl.setLoadOnStartup(loadOnStartup);
	}

	@Override
	public final Set<String> setServletSecurity(
			ServletSecurityElement constraint) {
		return this.impl.setServletSecurity(constraint);
	}

	@Override
	public final void setMultipartConfig(
			MultipartConfigElement multipartConfig) {
		this.impl.setMultipartConfig(multipartConfig);
	}

	@Override
	public final void setRunAsRole(String roleName) {
		this.impl.setRunAsRole(roleName);
	}
}
