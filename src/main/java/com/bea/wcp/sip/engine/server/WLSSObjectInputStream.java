package com.bea.wcp.sip.engine.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads call states back: classes are resolved through the thread's context class loader (the
 * application's), falling back to the default resolution. Resolved classes are cached per
 * loader until {@link #clearClassLoaderCache()} (an application going away).
 */
public class WLSSObjectInputStream extends ObjectInputStream {

	private static final Map<ClassLoader, Map<String, Class<?>>> CACHE =
		new ConcurrentHashMap<ClassLoader, Map<String, Class<?>>>();

	public WLSSObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			return super.resolveClass(desc);
		}
		Map<String, Class<?>> classes = CACHE.computeIfAbsent(loader, l -> new ConcurrentHashMap<String, Class<?>>());
		Class<?> c = classes.get(desc.getName());
		if (c == null) {
			try {
				c = Class.forName(desc.getName(), false, loader);
			} catch (ClassNotFoundException e) {
				return super.resolveClass(desc);
			}
			classes.put(desc.getName(), c);
		}
		return c;
	}

	/**
	 * Forgets the classes resolved so far, so that an undeployed application's loader is released.
	 */
	public static void clearClassLoaderCache() {
		CACHE.clear();
	}
}
