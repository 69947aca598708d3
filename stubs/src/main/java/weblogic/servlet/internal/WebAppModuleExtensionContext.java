// Stand-in for the host server's extension point of a web module (weblogic.servlet.internal).
package weblogic.servlet.internal;

import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lets the parts of the server add servlet listeners to a web module.
 */
public final class WebAppModuleExtensionContext {
	private static final Map<WebAppModule, WebAppModuleExtensionContext> CONTEXTS =
		new ConcurrentHashMap<WebAppModule, WebAppModuleExtensionContext>();

	private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

	public static WebAppModuleExtensionContext getInstance(WebAppModule module) {
		return CONTEXTS.computeIfAbsent(module, m -> new WebAppModuleExtensionContext());
	}

	public void registerServletListener(EventListener listener) {
		listeners.add(listener);
	}
}
