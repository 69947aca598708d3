package com.bea.wcp.sip.engine.server.concurrent;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.concurrent.utils.SipConcurrentManagedObjectBuilder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.concurrent.ContextService;
import javax.naming.Context;

import wlss.repackaged.weblogic.work.concurrent.ConcurrentManagedObject;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;

/**
 * Context service of a SIP module: a contextual proxy keeps the context of the thread that made
 * it (with the SIP application session named by the execution properties) and sets it up around
 * every call of an interface method.
 */
public class ContextSipServiceImpl implements ContextService, ConcurrentManagedObject {
	private final CanaryContext canaryCtx;
	private final ContextProvider contextSetupProcessor;
	private final String name;

	public ContextSipServiceImpl(CanaryContext canaryCtx, SipConcurrentManagedObjectBuilder builder) {
		this.canaryCtx = canaryCtx;
		this.contextSetupProcessor = builder.getContextProcessor();
		this.name = builder.getName();
	}

	public <T> T createContextualProxy(T instance, Class<T> intf) {
		return intf.cast(createContextualProxy(instance, null, new Class<?>[] { intf }));
	}

	public Object createContextualProxy(Object instance, Class<?>... interfaces) {
		return createContextualProxy(instance, null, interfaces);
	}

	public <T> T createContextualProxy(T instance, Map<String, String> executionProperties, Class<T> intf) {
		return intf.cast(createContextualProxy(instance, executionProperties, new Class<?>[] { intf }));
	}

	public Object createContextualProxy(Object instance, Map<String, String> executionProperties,
			Class<?>... interfaces) {
		if (instance == null || interfaces == null || interfaces.length == 0) {
			throw new IllegalArgumentException("An instance and at least one interface are needed");
		}
		for (Class<?> intf : interfaces) {
			if (!intf.isInstance(instance)) {
				throw new IllegalArgumentException(instance + " does not implement " + intf.getName());
			}
		}
		Map<String, String> props = executionProperties == null ? null
				: new HashMap<String, String>(executionProperties);
		return Proxy.newProxyInstance(instance.getClass().getClassLoader(), interfaces,
				new ContextualHandler(instance, props, contextSetupProcessor.save(props)));
	}

	public Map<String, String> getExecutionProperties(Object contextualProxy) {
		if (contextualProxy == null || !Proxy.isProxyClass(contextualProxy.getClass())
				|| !(Proxy.getInvocationHandler(contextualProxy) instanceof ContextualHandler)) {
			throw new IllegalArgumentException("Not a contextual proxy of this service: " + contextualProxy);
		}
		Map<String, String> props = ((ContextualHandler) Proxy.getInvocationHandler(contextualProxy)).props;
		return props == null ? null : new HashMap<String, String>(props);
	}

	/** A view of this service for one module/component; the module's service serves them all. */
	public ConcurrentManagedObject getJSR236Delegator(String module, String comp, ClassLoader classLoader,
			Context jndiContext) {
		return this;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public String toString() {
		return name + "[" + (canaryCtx == null ? null : canaryCtx.getDeployedName()) + "]";
	}

	private final class ContextualHandler implements InvocationHandler {
		private final Object instance;
		private final Map<String, String> props;
		private final ContextHandle handle;

		ContextualHandler(Object instance, Map<String, String> props, ContextHandle handle) {
			this.instance = instance;
			this.props = props;
			this.handle = handle;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// equals, hashCode and toString run without the saved context
			boolean contextual = method.getDeclaringClass() != Object.class;
			ContextHandle previous = contextual ? contextSetupProcessor.setup(handle) : null;
			try {
				return method.invoke(instance, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			} finally {
				if (contextual) {
					contextSetupProcessor.reset(previous);
				}
			}
		}
	}
}
