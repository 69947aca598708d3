// Stand-in for the host server's protocol registry (weblogic.protocol): protocol name to handler class.
package weblogic.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProtocolService {
	private static final Map<String, String> handlers = new ConcurrentHashMap<String, String>();

	private ProtocolService() {
	}

	public static void loadProtocol(String protocol, String handlerClassName) {
		handlers.put(protocol.toLowerCase(), handlerClassName);
	}

	/**
	 * The handler of a protocol (its class's static getProtocolHandler()), or null when none is
	 * loaded.
	 */
	public static ProtocolHandler getProtocolHandler(String protocol) {
		String name = handlers.get(protocol.toLowerCase());
		if (name == null) {
			return null;
		}
		try {
			return (ProtocolHandler) Class.forName(name).getMethod("getProtocolHandler").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot load protocol handler " + name, e);
		}
	}
}
