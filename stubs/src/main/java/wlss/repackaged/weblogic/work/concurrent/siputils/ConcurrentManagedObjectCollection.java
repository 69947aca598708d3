// Stand-in for the host server's default managed objects of a web module (wlss.repackaged.weblogic.work.concurrent.siputils).
package wlss.repackaged.weblogic.work.concurrent.siputils;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.application.ModuleException;
import weblogic.servlet.WebLogicServletContext;
import wlss.repackaged.weblogic.work.concurrent.ConcurrentManagedObject;
import wlss.repackaged.weblogic.work.concurrent.ContextServiceImpl;
import wlss.repackaged.weblogic.work.concurrent.ManagedExecutorServiceImpl;
import wlss.repackaged.weblogic.work.concurrent.ManagedScheduledExecutorServiceImpl;
import wlss.repackaged.weblogic.work.concurrent.ManagedThreadFactoryImpl;
import wlss.repackaged.weblogic.work.concurrent.context.CICContextProvider;
import wlss.repackaged.weblogic.work.concurrent.context.DelegateAppContextHelper;
import wlss.repackaged.weblogic.work.concurrent.context.SecurityContextProvider;
import wlss.repackaged.weblogic.work.concurrent.context.WorkAreaContextProvider;
import wlss.repackaged.weblogic.work.concurrent.spi.ConcurrentManagedObjectBuilder;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;
import wlss.repackaged.weblogic.work.concurrent.spi.DaemonThreadManagerImpl;

/**
 * The Java EE default managed objects of a web module (java:comp/DefaultManagedExecutorService,
 * DefaultManagedScheduledExecutorService, DefaultContextService, DefaultManagedThreadFactory):
 * built once, bound while the module is active, started in production.
 */
public class ConcurrentManagedObjectCollection {
	private final String appId;
	private ClassLoader defaultClassLoader;
	private final Map<String, ConcurrentManagedObject> objects = new LinkedHashMap<String, ConcurrentManagedObject>();
	private Context comp;

	public ConcurrentManagedObjectCollection(String appId) {
		this.appId = appId;
	}

	public void setDefaultClassLoader(ClassLoader classLoader) {
		this.defaultClassLoader = classLoader;
	}

	public synchronized void initialize(WebLogicServletContext ctx) {
		if (!objects.isEmpty()) {
			return;
		}
		String module = ctx == null ? null : ctx.getServletContextName();
		ContextProvider contexts = new Contexts(CICContextProvider.getInstance(), new LoaderAndJndi(),
				new SecurityContextProvider(), new WorkAreaContextProvider());
		objects.put("DefaultContextService", new ContextServiceImpl(builder("DefaultContextService", module, contexts)));
		objects.put("DefaultManagedThreadFactory", new ManagedThreadFactoryImpl(builder("DefaultManagedThreadFactory",
				module, contexts).daemonThreadManager(new DaemonThreadManagerImpl(0, "DefaultManagedThreadFactory"))));
		objects.put("DefaultManagedExecutorService",
				new ManagedExecutorServiceImpl(builder("DefaultManagedExecutorService", module, contexts)));
		objects.put("DefaultManagedScheduledExecutorService", new ManagedScheduledExecutorServiceImpl(
				builder("DefaultManagedScheduledExecutorService", module, contexts)));
	}

	private ConcurrentManagedObjectBuilder builder(String name, String module, ContextProvider contexts) {
		return new ConcurrentManagedObjectBuilder().name(name).appId(appId).moduleId(module).contextProcessor(contexts);
	}

	/** Binds the objects under comp of the module's environment context. */
	public synchronized void activate(Context envContext, ClassLoader classLoader, Context jndiContext)
			throws ModuleException {
		if (envContext == null) {
			return;
		}
		if (classLoader != null) {
			defaultClassLoader = classLoader;
		}
		try {
			comp = (Context) envContext.lookup("comp");
			for (Map.Entry<String, ConcurrentManagedObject> e : objects.entrySet()) {
				comp.rebind(e.getKey(), e.getValue());
			}
		} catch (NamingException e) {
			throw new ModuleException(e);
		}
	}

	public synchronized void adminToProduction() {
		for (ConcurrentManagedObject o : objects.values()) {
			o.start();
		}
	}

	public synchronized void productionToAdmin() {
		for (ConcurrentManagedObject o : objects.values()) {
			o.stop();
		}
	}

	public synchronized void deactive(Context envContext) throws ModuleException {
		if (comp == null) {
			return;
		}
		try {
			for (String name : objects.keySet()) {
				comp.unbind(name);
			}
		} catch (NamingException e) {
			throw new ModuleException(e);
		}
		comp = null;
	}

	public synchronized void terminate() {
		productionToAdmin();
		objects.clear();
	}

	/** Context of the submitting thread: its class loader (else the module's) and java: context. */
	private final class LoaderAndJndi implements ContextProvider {
		private static final long serialVersionUID = 1L;

		public ContextHandle save(Map<String, String> executionProperties) {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			return new Saved(cl != null ? cl : defaultClassLoader, DelegateAppContextHelper.getCurrentJndiContext());
		}

		public ContextHandle setup(ContextHandle handle) {
			Saved saved = (Saved) handle;
			Saved previous = new Saved(Thread.currentThread().getContextClassLoader(), saved.jndi);
			Thread.currentThread().setContextClassLoader(saved.loader);
			if (saved.jndi != null) {
				DelegateAppContextHelper.pushJndiContext(saved.jndi);
			}
			return previous;
		}

		public void reset(ContextHandle handle) {
			Saved previous = (Saved) handle;
			if (previous.jndi != null) {
				DelegateAppContextHelper.popJndiContext();
			}
			Thread.currentThread().setContextClassLoader(previous.loader);
		}

		public String getContextType() {
			return "classloader,jndi";
		}

		public int getConcurrentObjectType() {
			return -1;
		}
	}

	private static final class Saved implements ContextHandle {
		private static final long serialVersionUID = 1L;
		private final transient ClassLoader loader;
		private final transient Context jndi;

		Saved(ClassLoader loader, Context jndi) {
			this.loader = loader;
			this.jndi = jndi;
		}
	}

	/** The providers as one: set up in order, reset in reverse order. */
	private static final class Contexts implements ContextProvider {
		private static final long serialVersionUID = 1L;
		private final ContextProvider[] providers;

		Contexts(ContextProvider... providers) {
			this.providers = providers;
		}

		public ContextHandle save(Map<String, String> executionProperties) {
			ContextHandle[] handles = new ContextHandle[providers.length];
			for (int i = 0; i < providers.length; i++) {
				handles[i] = providers[i].save(executionProperties);
			}
			return new Handles(handles);
		}

		public ContextHandle setup(ContextHandle handle) {
			ContextHandle[] saved = ((Handles) handle).handles;
			ContextHandle[] previous = new ContextHandle[providers.length];
			for (int i = 0; i < providers.length; i++) {
				previous[i] = providers[i].setup(saved[i]);
			}
			return new Handles(previous);
		}

		public void reset(ContextHandle handle) {
			ContextHandle[] previous = ((Handles) handle).handles;
			for (int i = providers.length - 1; i >= 0; i--) {
				providers[i].reset(previous[i]);
			}
		}

		public String getContextType() {
			return "module";
		}

		public int getConcurrentObjectType() {
			return -1;
		}
	}

	private static final class Handles implements ContextHandle {
		private static final long serialVersionUID = 1L;
		private final ContextHandle[] handles;

		Handles(ContextHandle[] handles) {
			this.handles = handles;
		}
	}
}
