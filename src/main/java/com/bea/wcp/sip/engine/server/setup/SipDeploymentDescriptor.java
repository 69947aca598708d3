/*
 * Builds an application's SIP descriptor in two passes: parse first reads sip.xml with a DOM
 * parser into fields and small bean objects, then addAnnotations fills in mostly what the XML left
 * unset. Each ServletInit wraps a ServletBean that the inner Bean also lists, so getServlets and
 * getSipAppBean().getServlets() describe the same servlets. Security constraints stay as DOM
 * elements, and checkAuthConstraint compares them with the roles held by the Bean.
 * checkMainServlet has to run after both passes, because either pass may set the main servlet or
 * add servlets.
 */
package com.bea.wcp.sip.engine.server.setup;

import com.bea.wcp.sip.descriptor.SipAppBean;
import com.bea.wcp.sip.engine.server.pattern.OperatorParser;
import com.bea.wcp.sip.util.StringHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.sip.ConcurrencyMode;
import javax.servlet.sip.annotation.SipApplication;
import javax.servlet.sip.annotation.SipListener;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import weblogic.j2ee.descriptor.SecurityRoleBean;
import weblogic.j2ee.descriptor.ServletBean;
import weblogic.management.DeploymentException;
import weblogic.utils.jars.VirtualJarFile;

/**
 * The deployment descriptor of a SIP application: WEB-INF/sip.xml merged with the application's
 * SIP annotations (@SipApplication, @SipServlet, @SipListener, @SipApplicationKey). A context
 * without a descriptor (the default context) has an empty one.
 */
public final class SipDeploymentDescriptor {

	public static final String SIP_XML = "WEB-INF/sip.xml";

	/**
	 * Holds every ServletBean and every security role that is created; getSecurityRoles reads its
	 * roles from here, so roles must be added through createSecurityRole.
	 */
	private final Bean bean = new Bean();
	private final List<ServletInit> servlets = new ArrayList<ServletInit>();
	private final List<String> listeners = new ArrayList<String>();
	private final List<TagServletMapping> mappings = new ArrayList<TagServletMapping>();
	private final StringHolder contextParams = new StringHolder();
	private final List<Object> securityConstraints = new ArrayList<Object>();
	/**
	 * Kept when the root element has no version attribute.
	 */
	private String version = "1.1";
	private String appName;
	private String displayName;
	private String mainServlet;
	private boolean distributable;
	/**
	 * Minutes; replaced by session-config, or by a positive annotation value when sip.xml sets
	 * none.
	 */
	private int sessionTimeout = 3;
	/**
	 * Set when sip.xml gives a timeout, so an annotation cannot override it.
	 */
	private boolean sessionTimeoutInXml;
	private int seqSearchTimeout;
	private TagLoginConfig loginConfig;
	/**
	 * The method given by the annotation data as the application key method; null when there is
	 * none.
	 */
	private Method appKeyMethod;

	/**
	 * Reads sip.xml from the archive (when it has one) and adds what the annotations declare.
	 */
	public static SipDeploymentDescriptor parse(VirtualJarFile vjf, File plan, String moduleId, SipAnnotationData anndata)
			throws IOException, SAXException, XMLStreamException, DeploymentException {
		SipDeploymentDescriptor dd = new SipDeploymentDescriptor();
		// A null archive (the default context) gives no stream, so only the annotations can fill
		// the descriptor.
		InputStream in = vjf == null ? null : vjf.getInputStream(SIP_XML);
		if (in != null) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true); // sip.xml 1.1 names the Java EE elements with a prefix
				dd.read(dbf.newDocumentBuilder().parse(in).getDocumentElement());
			} catch (ParserConfigurationException e) {
				// A parser configuration failure reaches the caller as the same exception type as
				// a parse error.
				throw new SAXException(e);
			} finally {
				in.close();
			}
		}
		// Runs after the XML is read, because addAnnotations checks which values the XML already
		// set.
		if (anndata != null) {
			dd.addAnnotations(anndata);
		}
		return dd;
	}

	/**
	 * Looks only at direct children of each element; an absent element leaves its field null.
	 */
	private void read(Element root) throws DeploymentException {
		if (root.hasAttribute("version")) {
			version = root.getAttribute("version").trim();
		}
		appName = text(root, "app-name");
		displayName = text(root, "display-name");
		// An empty <distributable/> element is enough to turn this on.
		distributable = first(root, "distributable") != null;
		for (Element e : children(root, "context-param")) {
			contextParams.setString(text(e, "param-name"), text(e, "param-value"));
		}
		for (Element e : children(root, "listener")) {
			listeners.add(text(e, "listener-class"));
		}
		for (Element e : children(root, "servlet")) {
			// createServlet registers the bean with the Bean before the ServletInit wraps it.
			ServletBean sb = bean.createServlet();
			sb.setServletName(text(e, "servlet-name"));
			sb.setServletClass(text(e, "servlet-class"));
			Element los = first(e, "load-on-startup");
			// An absent element stores null, which ServletInit reads as order -1 (not loaded at
			// startup); an empty element stores "", which counts as order 0.
			sb.setLoadOnStartup(los == null ? null : los.getTextContent().trim());
			ServletInit init = new ServletInit(sb, null);
			for (Element p : children(e, "init-param")) {
				init.getInitParams().setString(text(p, "param-name"), text(p, "param-value"));
			}
			Element runAs = first(e, "run-as");
			if (runAs != null) {
				init.setRunAs(new TagRunAs(text(runAs, "role-name")));
			}
			for (Element r : children(e, "security-role-ref")) {
				init.getSecurityRoleRefs().add(new TagSecurityRoleRef(text(r, "role-name"), text(r, "role-link")));
			}
			servlets.add(init);
		}
		Element selection = first(root, "servlet-selection");
		// Mappings are read under servlet-selection when it exists, otherwise directly under the
		// root.
		Element mappingRoot = selection != null ? selection : root;
		if (selection != null) {
			mainServlet = text(selection, "main-servlet");
		}
		for (Element m : children(mappingRoot, "servlet-mapping")) {
			Element pattern = first(m, "pattern");
			Element condition = null;
			// The condition is the first element child of pattern; a missing pattern, or one with
			// only text, stores a null pattern.
			if (pattern != null) {
				for (Node n = pattern.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						condition = (Element) n;
						break;
					}
				}
			}
			// OperatorParser is given the pattern element itself, not the condition found above.
			mappings.add(new TagServletMapping(text(m, "servlet-name"), condition == null ? null : OperatorParser.parse(pattern)));
		}
		Element session = first(root, "session-config");
		if (session != null && text(session, "session-timeout") != null) {
			// A non-numeric value throws NumberFormatException out of parse.
			sessionTimeout = Integer.parseInt(text(session, "session-timeout"));
			sessionTimeoutInXml = true;
		}
		Element login = first(root, "login-config");
		if (login != null) {
			loginConfig = new TagLoginConfig(text(login, "auth-method"), text(login, "realm-name"));
		}
		for (Element c : children(root, "security-constraint")) {
			// Kept as DOM elements, because checkAuthConstraint later reads their auth-constraint
			// children.
			securityConstraints.add(c);
		}
		for (Element r : children(root, "security-role")) {
			bean.createSecurityRole().setRoleName(text(r, "role-name"));
		}
	}

	/**
	 * Fills in only what sip.xml left unset, and adds only servlets and listeners that are not
	 * already declared.
	 */
	private void addAnnotations(SipAnnotationData anndata) {
		for (AnnotationResourceHolder<Package> h : anndata.getAnnotatedSipApplications()) {
			SipApplication a = h.getAnnotatedObj().getAnnotation(SipApplication.class);
			// An empty name in the annotation counts as unset; with several annotated packages the
			// first non-empty name wins.
			if (appName == null && a.name().length() > 0) {
				appName = a.name();
			}
			if (mainServlet == null && a.mainServlet().length() > 0) {
				mainServlet = a.mainServlet();
			}
			// Either source can turn distributable on, and neither can turn it off.
			distributable |= a.distributable();
			// With several annotated packages, the last positive timeout wins when sip.xml sets
			// none.
			if (!sessionTimeoutInXml && a.sessionTimeout() > 0) {
				sessionTimeout = a.sessionTimeout();
			}
		}
		for (AnnotationResourceHolder<Class> h : anndata.getAnnotatedSipServlets()) {
			Class<?> c = h.getAnnotatedObj();
			javax.servlet.sip.annotation.SipServlet a = c.getAnnotation(javax.servlet.sip.annotation.SipServlet.class);
			// Without a name the simple class name is used, so a class a.b.CallServlet becomes
			// "CallServlet".
			String name = a.name().length() > 0 ? a.name() : c.getSimpleName();
			// A servlet of that name already in sip.xml keeps its XML class and load-on-startup.
			if (findServlet(name) == null) {
				ServletBean sb = bean.createServlet();
				sb.setServletName(name);
				sb.setServletClass(c.getName());
				// A negative value is stored as null, so the servlet is not loaded at startup; 0
				// is stored as "0".
				sb.setLoadOnStartup(a.loadOnStartup() >= 0 ? String.valueOf(a.loadOnStartup()) : null);
				servlets.add(new ServletInit(sb, null));
			}
		}
		for (AnnotationResourceHolder<Class> h : anndata.getAnnotatedSipListeners()) {
			String name = h.getAnnotatedObj().getName();
			// Listener classes already listed by class name are skipped.
			if (h.getAnnotatedObj().getAnnotation(SipListener.class) != null && !listeners.contains(name)) {
				listeners.add(name);
			}
		}
		for (AnnotationResourceHolder<Method> h : anndata.getAnnotatedSipApplicationKeys()) {
			// When several methods are annotated, the last one is kept.
			appKeyMethod = h.getAnnotatedObj();
		}
	}

	/**
	 * Returns the first servlet with that name; name itself must not be null.
	 */
	private ServletInit findServlet(String name) {
		for (ServletInit i : servlets) {
			if (name.equals(i.getServletName())) {
				return i;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element && name.equals(localName(n))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static String localName(Node n) {
		// With a namespace-aware parser the local name drops the prefix, so "javaee:servlet"
		// matches "servlet"; a node without a local name falls back to its full name.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static Element first(Element parent, String name) {
		List<Element> l = children(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}

	private static String text(Element parent, String name) {
		Element e = first(parent, name);
		// Trimmed text; an absent element gives null and an empty one gives "".
		return e == null ? null : e.getTextContent().trim();
	}

	// ------------------------------------------------------------------ what the context reads

	public String getVersion() {
		return version;
	}

	public String getAppName() {
		return appName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isDistributable() {
		return distributable;
	}

	/** Minutes. */
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public int getSeqSearchTimeout() {
		return seqSearchTimeout;
	}

	public StringHolder getContextParams() {
		return contextParams;
	}

	public List<String> getListeners() {
		return listeners;
	}

	public List<ServletInit> getServlets() {
		return servlets;
	}

	public void removeServletInit(ServletInit init) {
		servlets.remove(init);
	}

	/** The servlet-mappings (TagServletMapping). */
	public List<TagServletMapping> getMappings() {
		return mappings;
	}

	public String getMainServlet() {
		return mainServlet;
	}

	public void setMainServlet(String name) {
		this.mainServlet = name;
	}

	/**
	 * A main servlet must be one of the application's servlets, and excludes servlet-mappings.
	 */
	public void checkMainServlet() throws DeploymentException {
		// A null or blank main servlet means there is none, and nothing is checked.
		if (mainServlet == null || mainServlet.trim().length() == 0) {
			return;
		}
		if (findServlet(mainServlet) == null) {
			throw new DeploymentException("main-servlet " + mainServlet + " is not a servlet of the application");
		}
		// For example, a main-servlet together with one servlet-mapping fails deployment.
		if (!mappings.isEmpty()) {
			throw new DeploymentException("an application with a main-servlet has no servlet-mapping");
		}
	}

	/**
	 * Whether the class is one of the application's servlets.
	 */
	public boolean isServletClassValid(String className) {
		for (ServletInit i : servlets) {
			// Compares the fully qualified class name exactly.
			if (className.equals(i.getServletClass())) {
				return true;
			}
		}
		return false;
	}

	public SipAppBean getSipAppBean() {
		return bean;
	}

	public TagLoginConfig getLoginConfig() {
		return loginConfig;
	}

	public List<Object> getSecurityConstraints() {
		return securityConstraints;
	}

	public Set<String> getSecurityRoles() {
		// Keeps the declaration order and drops duplicate role names.
		Set<String> roles = new LinkedHashSet<String>();
		for (SecurityRoleBean r : bean.getSecurityRoles()) {
			roles.add(r.getRoleName());
		}
		return roles;
	}

	/**
	 * Each security constraint must name roles the application declares.
	 */
	public void checkAuthConstraint() throws DeploymentException {
		Set<String> roles = getSecurityRoles();
		for (Object o : securityConstraints) {
			// The entries are the security-constraint elements that read added.
			Element auth = first((Element) o, "auth-constraint");
			if (auth == null) {
				continue;
			}
			for (Element r : children(auth, "role-name")) {
				String role = r.getTextContent().trim();
				// "*" is accepted for any role; a role such as "admin" that is not declared fails
				// deployment.
				if (!"*".equals(role) && !roles.contains(role)) {
					throw new DeploymentException("security-constraint names undeclared role " + role);
				}
			}
		}
	}

	/**
	 * A servlet added at run time brings its run-as role into the application's roles.
	 */
	public void processAnnotationSecurityRelated(ServletInit init) throws DeploymentException {
		// The role is added only when it is not declared yet, so repeated calls add no duplicate.
		if (init.getRunAs() != null && !getSecurityRoles().contains(init.getRunAs().getRoleName())) {
			bean.createSecurityRole().setRoleName(init.getRunAs().getRoleName());
		}
	}

	/**
	 * Checks a POJO servlet class and gives its descriptor.
	 *
	 * @throws IllegalArgumentException when the class is no valid POJO servlet
	 */
	public <T> ServletPojoBeanDescriptor<T> vefifyPOJOclass(Class<T> clazz) {
		ServletPojoBeanDescriptor<T> d = new ServletPojoBeanDescriptor<T>(clazz);
		try {
			d.parseAndVerifyPojo();
		} catch (SipAnnotationParsingException e) {
			// The parsing failure becomes an unchecked exception that keeps the original cause.
			throw new IllegalArgumentException(e);
		}
		return d;
	}

	public Method getSipApplicationKeyMethod() {
		return appKeyMethod;
	}

	/**
	 * A key method for HTTP requests is not declared in sip.xml or by annotation.
	 */
	public Method getSipApplicationKeyForHttpMethod() {
		return null;
	}

	public boolean isEstablishDialogOnSubscribeTransaction() {
		return false;
	}

	public boolean isDisableCancelHandling() {
		return false;
	}

	/**
	 * Null: sip.xml declares no concurrency mode.
	 */
	public ConcurrencyMode getConcurrencyMode() {
		return null;
	}

	/**
	 * The sip-app element as beans.
	 */
	private static final class Bean implements SipAppBean {
		private final List<ServletBean> servletBeans = new ArrayList<ServletBean>();
		private final List<SecurityRoleBean> roles = new ArrayList<SecurityRoleBean>();

		public ServletBean[] getServlets() {
			// Each call returns a new array.
			return servletBeans.toArray(new ServletBean[servletBeans.size()]);
		}

		public ServletBean createServlet() {
			// Servlet here is the nested class below, not javax.servlet.Servlet.
			ServletBean b = new Servlet();
			servletBeans.add(b);
			return b;
		}

		public SecurityRoleBean[] getSecurityRoles() {
			return roles.toArray(new SecurityRoleBean[roles.size()]);
		}

		public SecurityRoleBean createSecurityRole() {
			SecurityRoleBean r = new Role();
			roles.add(r);
			return r;
		}
	}

	/**
	 * A ServletBean that stores only a name, a class name and the load-on-startup text.
	 */
	private static final class Servlet implements ServletBean {
		private String name;
		private String className;
		private String loadOnStartup;

		public String getServletName() {
			return name;
		}

		public void setServletName(String name) {
			this.name = name;
		}

		public String getServletClass() {
			return className;
		}

		public void setServletClass(String className) {
			this.className = className;
		}

		public String getLoadOnStartup() {
			return loadOnStartup;
		}

		public void setLoadOnStartup(String value) {
			this.loadOnStartup = value;
		}

		/** Nothing reads a servlet's descriptions. */
		public void setDescriptions(String[] descriptions) {
		}
	}

	private static final class Role implements SecurityRoleBean {
		private String name;

		public String getRoleName() {
			return name;
		}

		public void setRoleName(String name) {
			this.name = name;
		}
	}
}
