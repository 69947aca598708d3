// Stand-in for the host server's start of the SIP server and its deployment of applications: its identity and SIP channel, the sip-server resource's lifecycle, the RUNNING state, a web module's objects and lifecycle.
package weblogic.sip.host;

import com.bea.wcp.sip.engine.server.MessageHandler;
import com.bea.wcp.sip.engine.server.setup.SipServer;
import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.management.descriptor.resource.SipServerResource;
import com.bea.wcp.sip.util.DeploymentUtil;
import com.oracle.injection.InjectionContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.inject.spi.Extension;
import javax.naming.Context;
import javax.xml.stream.XMLInputFactory;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

import weblogic.application.ApplicationContextInternal;
import weblogic.application.ModuleExtension;
import weblogic.application.ModuleExtensionContext;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.EditableDescriptorManager;
import weblogic.descriptor.internal.DescriptorImpl;
import weblogic.diagnostics.instrumentation.DiagnosticMonitor;
import weblogic.jndi.factories.java.javaURLContextFactory;
import weblogic.jndi.internal.MemoryContext;
import weblogic.kernel.Kernel;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.CustomResourceMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.runtime.WebAppComponentRuntimeMBean;
import weblogic.servlet.internal.War;
import weblogic.servlet.internal.WebAppModule;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.sip.container.module.SipModuleExtensionFactory;
import weblogic.utils.classloaders.ClassFinder;
import weblogic.utils.classloaders.Source;

/**
 * Starts the SIP server as its host did: one server with one "sip" channel (UDP and TCP on the
 * listen address and port), the sip-server resource initialized from the descriptor, prepared,
 * activated and told of later updates of the descriptor (its file, re-read when it changes), then
 * the server RUNNING; dye injection on with the conditions of {@code -Dwlss.dye.injection}. It deploys a
 * web module (a folder or an archive, unpacked) as the host did: the module's objects, the SIP
 * module extension from its factory, the deployment phases; with {@code -Dsiphost.http=address:port}
 * its web container serves the modules' HTTP side. Usage:
 * {@code SipHost <sipserver.xml> [address] [port] [application folder or archive ...]}.
 */
public final class SipHost implements RuntimeAccess, ServerMBean, DomainMBean, ServerRuntimeMBean, NetworkAccessPointMBean {

	private final String address;
	private final int port;
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private final SipServerResource resource = new SipServerResource();
	private volatile String state = "STARTING";
	private WatchService watcher;
	private final Map<String, Deployed> modules = new ConcurrentHashMap<String, Deployed>();
	/** The web container on -Dsiphost.http=address:port, or null. */
	WebContainer web;

	private SipHost(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: SipHost <sipserver.xml> [listen-address] [port] [application folder or archive ...]");
			System.exit(2);
		}
		SipHost host = start(args[0], args.length > 1 ? args[1] : "127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 5060,
			files(args, 3));
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("SIP server " + host.getName() + " RUNNING on sip://" + host.address + ":" + host.port
			+ (host.web == null ? "" : ", HTTP on port " + host.web.port())
			+ " with " + host.modules.keySet());
	}

	/**
	 * Boots the host settings, loads the descriptor, deploys the applications given and brings the
	 * SIP server to RUNNING.
	 */
	public static SipHost start(String configFile, String address, int port, File... apps) throws Exception {
		SipHost host = boot(configFile, address, port);
		host.run(apps);
		return host;
	}

	/** The host settings, the descriptor and the sip-server resource activated; not yet RUNNING. */
	static SipHost boot(String configFile, String address, int port) throws Exception {
		setIfAbsent("java.naming.factory.initial", "weblogic.jndi.WLInitialContextFactory");
		setIfAbsent("java.naming.factory.url.pkgs", "weblogic.jndi.factories");
		SipHost host = new SipHost(address, port);
		ManagementService.setRuntimeAccess(host);
		Kernel.setIsServer(true);
		SipServerBean bean;
		try (InputStream in = new FileInputStream(configFile)) {
			bean = (SipServerBean) new EditableDescriptorManager()
				.createDescriptor(XMLInputFactory.newInstance().createXMLStreamReader(in)).getRootBean();
		}
		host.resource.initialize(bean);
		host.resource.prepare();
		host.resource.activate();
		bean.addBeanUpdateListener(host.resource);
		String http = System.getProperty("siphost.http");
		host.web = http == null ? null : new WebContainer(http);
		host.watch(Path.of(configFile).toAbsolutePath());
		String dyes = System.getProperty("wlss.dye.injection"); // e.g. SIP_REQ=INVITE;SIP_RES=180
		if (dyes != null) {
			Map<String, String> conditions = new HashMap<String, String>();
			for (String c : dyes.split(";")) {
				String[] nv = c.split("=", 2);
				conditions.put(nv[0].trim(), nv.length > 1 ? nv[1].trim() : "");
			}
			MessageHandler.enableDyeInjection(new DiagnosticMonitor() {
				public boolean isEnabled() { return true; }
				public String getAttribute(String name) { return conditions.get(name); }
			});
		}
		return host;
	}

	/**
	 * Proposes the configuration file, each time it changes, as an update of the running
	 * server's settings, which the sip-server resource takes or rejects.
	 */
	private void watch(Path file) throws IOException {
		watcher = file.getFileSystem().newWatchService();
		file.getParent().register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
		Thread t = new Thread(() -> {
			try {
				for (WatchKey key = watcher.take();; key = watcher.take()) {
					if (key.pollEvents().stream().anyMatch(e -> file.getFileName().equals(e.context()))) {
						try (InputStream in = Files.newInputStream(file)) {
							((DescriptorImpl) SipServerResource.getSipServerBean().getDescriptor()).update(new EditableDescriptorManager()
								.createDescriptor(XMLInputFactory.newInstance().createXMLStreamReader(in)));
							Logger.getLogger(SipHost.class.getName()).info(file + " taken");
						} catch (Exception e) {
							Logger.getLogger(SipHost.class.getName()).warning(file + " not taken: " + e);
						}
					}
					key.reset();
				}
			} catch (InterruptedException | ClosedWatchServiceException closed) {
				// stopped
			}
		}, "sipserver.xml watch");
		t.setDaemon(true);
		t.start();
	}

	/** Deploys the applications given, then brings the server to RUNNING. */
	void run(File... apps) throws Exception {
		for (File app : apps) {
			deploy(app);
		}
		setState("RUNNING");
	}

	/** The application folders or archives named by the arguments from that index on. */
	static File[] files(String[] args, int from) {
		File[] files = new File[Math.max(0, args.length - from)];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(args[i + from]);
		}
		return files;
	}

	private static void setIfAbsent(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	/**
	 * Takes the server down: SHUTTING_DOWN, the resource deactivated and unprepared, SHUTDOWN.
	 */
	public synchronized void stop() {
		if ("SHUTDOWN".equals(state)) {
			return;
		}
		setState("SHUTTING_DOWN");
		try {
			for (String name : modules.keySet()) {
				try {
					undeploy(name);
				} catch (Exception e) {
					Logger.getLogger(SipHost.class.getName()).warning(name + " stays deployed: " + e.getMessage());
				}
			}
			if (web != null) web.stop();
			watcher.close();
			resource.deactivate();
			resource.unprepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setState("SHUTDOWN");
		ManagementService.setRuntimeAccess(null);
		Kernel.setIsServer(false);
	}

	/**
	 * Deploys a web module with SIP parts: an archive is unpacked first. Its name is the file's
	 * without extension, also its context root. The SIP module extension is installed before the
	 * module is activated and goes to production after. Returns the name.
	 */
	public String deploy(File appDirOrWar) throws Exception {
		String name = appDirOrWar.getName().replaceFirst("\\.[^.]*$", "");
		if (modules.containsKey(name)) {
			throw new IllegalStateException(name + " is deployed already");
		}
		Deployed m = new Deployed(name, appDirOrWar.isDirectory() ? appDirOrWar : unpack(appDirOrWar));
		try {
			ModuleExtension ext = new SipModuleExtensionFactory(SipServer.theOne().getSipService().getSipServer(),
				DeploymentUtil.getInstance()).create(m.modCtx, m.appCtx, m.module, null);
			if (ext == null) {
				throw new IllegalArgumentException(appDirOrWar + " has no SIP module");
			}
			m.extension = ext;
			ext.postPrepare(null);
			ext.preActivate();
			ext.postActivate();
			ext.start();
			ext.postAdminToProduction();
			if (web != null) web.serve(m.web, m.attributes);
		} catch (Exception e) {
			m.close();
			throw e;
		}
		modules.put(name, m);
		return name;
	}

	/**
	 * Takes the module of that name down through the deactivation phases; false if none is deployed.
	 */
	public boolean undeploy(String name) throws Exception {
		Deployed m = modules.get(name);
		if (m == null) {
			return false;
		}
		m.extension.preDeactivate(); // may refuse
		modules.remove(name);
		if (web != null) web.remove(m.web);
		m.extension.postDeactivate();
		m.extension.preUnprepare(null);
		m.extension.remove();
		m.close();
		return true;
	}

	private static File unpack(File archive) throws Exception {
		Path to = Files.createTempDirectory("sipapp");
		try (JarFile jar = new JarFile(archive)) {
			for (JarEntry e : Collections.list(jar.entries())) {
				Path p = to.resolve(e.getName()).normalize();
				if (!p.startsWith(to)) {
					throw new IllegalArgumentException("entry outside the archive: " + e.getName());
				}
				if (e.isDirectory()) {
					Files.createDirectories(p);
				} else {
					Files.createDirectories(p.getParent());
					try (InputStream in = jar.getInputStream(e)) {
						Files.copy(in, p);
					}
				}
			}
		}
		return to.toFile();
	}

	/**
	 * One deployed web module: its context, module, archive, application and extension context,
	 * each a view of the module's folder, class loader, attributes and naming context; with
	 * WEB-INF/beans.xml, its CDI container.
	 */
	private static final class Deployed implements InvocationHandler {
		final String name;
		final File dir;
		final List<File> classPath = new ArrayList<File>();
		final URLClassLoader loader;
		final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
		final Map<Object, Object> userObjects = new ConcurrentHashMap<Object, Object>();
		final MemoryContext root = new MemoryContext(new Hashtable<String, Object>(
			Collections.singletonMap(MemoryContext.CREATE_INTERMEDIATE_CONTEXTS, "true")));
		final Context env;
		final WebAppServletContext ctx = view(WebAppServletContext.class);
		final WebAppModule module = view(WebAppModule.class);
		final War war = view(War.class);
		final ApplicationContextInternal appCtx = view(ApplicationContextInternal.class);
		final ModuleExtensionContext modCtx = view(ModuleExtensionContext.class);
		final WeldContainer weld;
		final ServletContextHandler web;
		ModuleExtension extension;

		Deployed(String name, File dir) throws Exception {
			this.name = name;
			this.dir = dir;
			classPath.add(new File(dir, "WEB-INF/classes"));
			File[] jars = new File(dir, "WEB-INF/lib").listFiles((d, n) -> n.endsWith(".jar"));
			if (jars != null) {
				Collections.addAll(classPath, jars);
			}
			List<URL> urls = new ArrayList<URL>();
			for (File f : classPath) {
				urls.add(f.toURI().toURL());
			}
			loader = new URLClassLoader(urls.toArray(new URL[0]), SipHost.class.getClassLoader());
			env = root.createSubcontext("modules/" + name); // the module's java: names
			env.createSubcontext("comp");
			javaURLContextFactory.bindClassLoader(loader, env); // the java: names of a thread running the module's code
			attributes.put("weblogic.servlet.WebAppComponentRuntimeMBean", (WebAppComponentRuntimeMBean) () -> name);
			try {
				web = WebContainer.module(dir, "/" + name, loader); // its HTTP side, served once it is deployed
				// the application's CDI container, over the classes of a module with WEB-INF/beans.xml and
				// with the CDI extensions of the services lists, its bean manager at java:comp/BeanManager;
				// a module without beans has no bean manager
				weld = new File(dir, "WEB-INF/beans.xml").isFile() ? cdi() : null;
			} catch (Exception e) {
				close();
				throw e;
			}
			userObjects.put(InjectionContainer.class.getName(), (InjectionContainer) moduleId -> weld == null ? null : weld.getBeanManager());
		}

		private WeldContainer cdi() throws Exception {
			Weld weld = new Weld(name).disableDiscovery().setClassLoader(loader);
			ServiceLoader.load(Extension.class, loader).forEach(weld::addExtension);
			for (Object type : classes(loader, type -> true, false)) {
				weld.addBeanClass((Class<?>) type);
			}
			WeldContainer container = weld.initialize();
			env.rebind("comp/BeanManager", container.getBeanManager());
			return container;
		}

		/** Takes down what the module holds: its CDI container, its java: names and its class loader. */
		void close() throws Exception {
			if (weld != null) weld.shutdown();
			javaURLContextFactory.bindClassLoader(loader, null);
			root.unbind("modules/" + name);
			loader.close();
		}

		private <T> T view(Class<T> type) {
			return type.cast(Proxy.newProxyInstance(SipHost.class.getClassLoader(), new Class<?>[] { type }, this));
		}

		private File file(Object path) {
			return new File(dir, String.valueOf(path));
		}

		public Object invoke(Object proxy, Method method, Object[] a) throws Throwable {
			switch (method.getName()) {
			case "getId": case "getApplicationId": case "getServletContextName": case "getLogContext": case "toString":
				return name;
			case "getContextPath":
				return "/" + name;
			case "getDocroot":
				return dir.getPath();
			case "getClasspath":
				return classPath();
			case "getClassLoader": case "getServletClassLoader":
				return loader;
			case "getApplicationContext":
				return appCtx;
			case "getWebAppModule":
				return module;
			case "getWarInstance":
				return war;
			case "getAllContexts":
				return Collections.singletonList(ctx);
			case "getEnvironmentContext":
				return env;
			case "getResource":
				return file(a[0]).exists() ? file(a[0]).toURI().toURL() : null;
			case "getResourceAsStream":
				return file(a[0]).isFile() ? new FileInputStream(file(a[0])) : null;
			case "getResourceAsSource":
				return file(a[0]).exists() ? Proxy.newProxyInstance(SipHost.class.getClassLoader(), new Class<?>[] { Source.class }, this) : null;
			case "getRealPath":
				return file(a[0]).getPath();
			case "getClassFinder":
				return (ClassFinder) this::classPath;
			case "getHandlesImpls":
				return classes((ClassLoader) a[0], type -> {
					for (String t : (String[]) a[1]) {
						if (Class.forName(t, false, (ClassLoader) a[0]).isAssignableFrom(type)) return true;
					}
					return false;
				}, true);
			case "getAnnotatedClasses":
				return classes(loader, type -> {
					for (Class<? extends Annotation> an : (Class<? extends Annotation>[]) a[1]) {
						if (type.isAnnotationPresent(an) || type.getPackage() != null && type.getPackage().isAnnotationPresent(an)) return true;
					}
					return false;
				}, false);
			case "getUserObject":
				return userObjects.get(a[0]);
			case "getAttribute":
				return attributes.get(a[0]);
			case "setAttribute":
				if (a[1] == null) attributes.remove(a[0]); else attributes.put((String) a[0], a[1]);
				// the SIP factory, sessions utility and timer service also at their java:comp/sip names
				String sip = ((String) a[0]).replaceFirst("^javax\\.servlet\\.sip\\.(SipFactory|SipSessionsUtil|TimerService)$", "comp/sip/$1");
				if (a[1] != null && !sip.equals(a[0])) env.rebind(sip, a[1]);
				return null;
			case "removeAttribute":
				return attributes.remove(a[0]);
			case "getAttributeNames":
				return Collections.enumeration(attributes.keySet());
			case "getInitParameterNames":
				return Collections.emptyEnumeration();
			case "log":
				Logger.getLogger("weblogic.servlet." + name).log(Level.INFO, (String) a[0], a.length > 1 ? (Throwable) a[1] : null);
				return null;
			case "isInternalApp": case "isStaticDeploymentOperation":
				return false;
			case "registerListener":
				WebContainer.listener(web, loader, (String) a[0]);
				return null;
			case "registerFilter":
				WebContainer.filter(web, (String) a[0], (String) a[1], (String[]) a[2], (String[]) a[3], (Map<String, String>) a[4], (String[]) a[5]);
				return null;
			case "getInitParameter": case "getVersionId": case "findDeploymentPlan": case "getEar": case "getWLApplicationDD":
			case "getWlWebAppBean": case "getSecurityRole": case "getDeploymentInitiator":
			case "getVirtualServerName": case "getRequestCharacterEncoding": case "getResponseCharacterEncoding":
				return null;
			case "getServerInfo":
				return "SipHost";
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == a[0];
			default:
				throw new UnsupportedOperationException(method.getDeclaringClass().getSimpleName() + "." + method.getName());
			}
		}

		private String classPath() {
			StringBuilder cp = new StringBuilder();
			for (File f : classPath) {
				cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(f.getPath());
			}
			return cp.toString();
		}

		interface ClassTest {
			boolean test(Class<?> type) throws Exception;
		}

		/** The classes of the module's folders and jars that pass the test, as classes or by name. */
		private Set<Object> classes(ClassLoader cl, ClassTest test, boolean byName) throws Exception {
			List<String> names = new ArrayList<String>();
			for (File f : classPath) {
				if (f.isDirectory()) {
					try (java.util.stream.Stream<Path> files = Files.walk(f.toPath())) {
						files.map(p -> f.toPath().relativize(p).toString().replace(File.separatorChar, '/')).forEach(names::add);
					}
				} else if (f.isFile()) {
					try (JarFile jar = new JarFile(f)) {
						for (JarEntry e : Collections.list(jar.entries())) {
							names.add(e.getName());
						}
					}
				}
			}
			Set<Object> found = new HashSet<Object>();
			for (String n : names) {
				if (n.endsWith(".class") && !n.endsWith("module-info.class")) {
					Class<?> type = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, cl);
					if (test.test(type)) found.add(byName ? type.getName() : type);
				}
			}
			return found;
		}
	}

	private void setState(String newState) {
		String old = state;
		state = newState;
		changes.firePropertyChange("State", old, newState);
	}

	// RuntimeAccess

	public ServerMBean getServer() {
		return this;
	}

	public DomainMBean getDomain() {
		return this;
	}

	public ServerRuntimeMBean getServerRuntime() {
		return this;
	}

	// ServerMBean and DomainMBean: one server, no cluster

	public String getName() {
		return "sipserver";
	}

	public ClusterMBean getCluster() {
		return null;
	}

	public NetworkAccessPointMBean[] getNetworkAccessPoints() {
		return new NetworkAccessPointMBean[] { this };
	}

	public ServerMBean[] getServers() {
		return new ServerMBean[] { this };
	}

	public ClusterMBean[] getClusters() {
		return new ClusterMBean[0];
	}

	public CustomResourceMBean lookupCustomResource(String name) {
		return null;
	}

	// ServerRuntimeMBean

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	public void shutdown() {
		stop();
	}

	public void forceShutdown() {
		stop();
	}

	// NetworkAccessPointMBean: the "sip" channel

	public String getProtocol() {
		return "sip";
	}

	public String getListenAddress() {
		return address;
	}

	public int getListenPort() {
		return port;
	}

	public boolean isEnabled() {
		return true;
	}

	// ServerMBean and NetworkAccessPointMBean: the server and its channel never change

	public void addBeanUpdateListener(BeanUpdateListener listener) {
	}
}
