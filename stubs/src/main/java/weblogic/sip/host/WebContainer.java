// Stand-in for the host server's web container: the HTTP side of each deployed module, served on Jetty.
package weblogic.sip.host;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.FilterMapping;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.ee8.servlet.ServletMapping;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.session.SessionInternal;

/**
 * The host's HTTP server on one address and port, with a web application per deployed module: the
 * servlets of its WEB-INF/web.xml and the listeners and filters registered on its servlet context.
 * Requests reach the filters as the container's own request ({@link ServletRequestImpl}), whose
 * sessions keep their internal attributes ({@link SessionInternal}) as attributes under a prefix.
 */
final class WebContainer {
	private static final String INTERNAL = "weblogic.servlet.internal.";

	private final Server server;
	private final ContextHandlerCollection contexts = new ContextHandlerCollection();

	/** Listening on "address:port" (port 0 picks a free port). */
	WebContainer(String addressAndPort) throws Exception {
		int colon = addressAndPort.lastIndexOf(':');
		server = new Server(new InetSocketAddress(addressAndPort.substring(0, colon), Integer.parseInt(addressAndPort.substring(colon + 1))));
		server.setHandler(contexts);
		server.start();
	}

	int port() {
		return ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
	}

	void stop() throws Exception {
		server.stop();
	}

	/**
	 * The web application of a module's folder at its context path, not yet served: the servlets
	 * (with their init parameters) and servlet mappings of its WEB-INF/web.xml.
	 */
	static ServletContextHandler module(File dir, String contextPath, ClassLoader loader) throws Exception {
		ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
		web.setContextPath(contextPath);
		web.setClassLoader(loader);
		web.addFilter(new FilterHolder((Filter) (req, res, chain) -> chain.doFilter(new Request((HttpServletRequest) req), res)),
			"/*", EnumSet.allOf(DispatcherType.class));
		File xml = new File(dir, "WEB-INF/web.xml");
		if (xml.isFile()) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element root = dbf.newDocumentBuilder().parse(xml).getDocumentElement();
			for (Element s : elements(root, "servlet")) {
				ServletHolder holder = new ServletHolder();
				holder.setName(text(s, "servlet-name"));
				holder.setClassName(text(s, "servlet-class"));
				for (Element p : elements(s, "init-param")) {
					holder.setInitParameter(text(p, "param-name"), text(p, "param-value"));
				}
				web.getServletHandler().addServlet(holder);
			}
			for (Element m : elements(root, "servlet-mapping")) {
				ServletMapping mapping = new ServletMapping();
				mapping.setServletName(text(m, "servlet-name"));
				mapping.setPathSpecs(elements(m, "url-pattern").stream().map(e -> e.getTextContent().trim()).toArray(String[]::new));
				web.getServletHandler().addServletMapping(mapping);
			}
		}
		return web;
	}

	private static List<Element> elements(Element in, String name) {
		NodeList nodes = in.getElementsByTagNameNS("*", name);
		List<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	private static String text(Element in, String name) {
		return elements(in, name).get(0).getTextContent().trim();
	}

	/** Serves the module's web application; its servlet context starts with the module's attributes. */
	void serve(ServletContextHandler web, Map<String, Object> attributes) throws Exception {
		attributes.forEach(web::setAttribute);
		contexts.addHandler(web.get());
		try {
			web.get().start();
		} catch (Exception e) {
			contexts.removeHandler(web.get());
			throw e;
		}
	}

	void remove(ServletContextHandler web) throws Exception {
		web.get().stop();
		contexts.removeHandler(web.get());
	}

	/** Adds a listener of that class; a session listener hears of the container's sessions. */
	static void listener(ServletContextHandler web, ClassLoader loader, String className) throws Exception {
		EventListener l = (EventListener) loader.loadClass(className).getConstructor().newInstance();
		web.addEventListener(!(l instanceof HttpSessionListener) ? l : new HttpSessionListener() {
			public void sessionCreated(HttpSessionEvent e) {
				((HttpSessionListener) l).sessionCreated(new HttpSessionEvent(internal(e.getSession())));
			}

			public void sessionDestroyed(HttpSessionEvent e) {
				((HttpSessionListener) l).sessionDestroyed(new HttpSessionEvent(internal(e.getSession())));
			}
		});
	}

	/** Adds a filter of that class ahead of the web.xml's filters. */
	static void filter(ServletContextHandler web, String name, String className, String[] urlPatterns, String[] servletNames,
			Map<String, String> initParams, String[] dispatchers) {
		FilterHolder holder = new FilterHolder();
		holder.setName(name);
		holder.setClassName(className);
		holder.setInitParameters(initParams);
		FilterMapping mapping = new FilterMapping();
		mapping.setFilterName(name);
		mapping.setPathSpecs(urlPatterns);
		mapping.setServletNames(servletNames);
		EnumSet<DispatcherType> types = EnumSet.noneOf(DispatcherType.class);
		for (String d : dispatchers) {
			types.add(DispatcherType.valueOf(d));
		}
		mapping.setDispatcherTypes(types);
		web.getServletHandler().addFilter(holder, mapping);
	}

	/** The session as the container's session, or null. */
	static SessionInternal internal(HttpSession s) {
		return s == null ? null : (SessionInternal) Proxy.newProxyInstance(WebContainer.class.getClassLoader(),
			new Class<?>[] { SessionInternal.class }, (p, m, a) -> {
				Method target = m;
				if (m.getName().endsWith("InternalAttribute")) {
					target = HttpSession.class.getMethod(m.getName().replace("Internal", ""), m.getParameterTypes());
					a[0] = INTERNAL + a[0];
				}
				try {
					return target.invoke(s, a);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
	}

	/** The container's request: the path parameters of its URI, its sessions as the container's. */
	private static final class Request extends HttpServletRequestWrapper implements ServletRequestImpl {
		Request(HttpServletRequest request) {
			super(request);
		}

		public InputHelper getInputHelper() {
			String uri = getRequestURI();
			return () -> uri.indexOf(';') < 0 ? null : uri.substring(uri.indexOf(';'));
		}

		public HttpSession getSession(boolean create) {
			return internal(super.getSession(create));
		}

		public HttpSession getSession() {
			return internal(super.getSession());
		}
	}
}
