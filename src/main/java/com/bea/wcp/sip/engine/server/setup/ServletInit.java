package com.bea.wcp.sip.engine.server.setup;

import com.bea.wcp.sip.util.StringHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.servlet.Servlet;

import weblogic.j2ee.descriptor.ServletBean;

/**
 * What a servlet of an application is set up from: its descriptor element, init parameters,
 * run-as role, security role references, and the instance given by dynamic registration.
 */
public final class ServletInit {

	private final ServletBean bean;
	private final Servlet servletInstance;
	private final StringHolder initParams = new StringHolder();
	private final List<TagSecurityRoleRef> roleRefs = new ArrayList<TagSecurityRoleRef>();
	private TagRunAs runAs;

	public ServletInit(ServletBean bean, Servlet servletInstance) {
		this.bean = bean;
		this.servletInstance = servletInstance;
	}

	/**
	 * Orders servlets by load-on-startup: non-negative values first, lowest first; the others
	 * after, in their given order.
	 */
	public static Comparator<ServletInit> getComparator() {
		return new Comparator<ServletInit>() {
			public int compare(ServletInit a, ServletInit b) {
				int x = a.getLoadOnStartupOrder();
				int y = b.getLoadOnStartupOrder();
				if (x < 0 || y < 0) {
					return x < 0 ? (y < 0 ? 0 : 1) : -1;
				}
				return Integer.compare(x, y);
			}
		};
	}

	private int getLoadOnStartupOrder() {
		String v = bean.getLoadOnStartup();
		if (v == null) {
			return -1;
		}
		v = v.trim();
		if (v.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Whether the servlet is loaded when the application starts (load-on-startup present and not
	 * negative).
	 */
	public boolean loadOnStartup() {
		return getLoadOnStartupOrder() >= 0;
	}

	public void setLoadOnStartup(int order) {
		bean.setLoadOnStartup(String.valueOf(order));
	}

	public ServletBean getServletBean() {
		return bean;
	}

	public String getServletName() {
		return bean.getServletName();
	}

	public String getServletClass() {
		return bean.getServletClass();
	}

	public void setServletClass(String className) {
		bean.setServletClass(className);
	}

	public Servlet getServletInstance() {
		return servletInstance;
	}

	public StringHolder getInitParams() {
		return initParams;
	}

	public TagRunAs getRunAs() {
		return runAs;
	}

	public void setRunAs(TagRunAs runAs) {
		this.runAs = runAs;
	}

	public List<TagSecurityRoleRef> getSecurityRoleRefs() {
		return roleRefs;
	}
}
