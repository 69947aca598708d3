// Stand-in for the host server's debug output and debug categories (weblogic.utils).
package weblogic.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

public final class Debug {
    private static final Logger LOGGER = Logger.getLogger("weblogic.debug");
    private static final ConcurrentMap<String, DebugCategory> CATEGORIES = new ConcurrentHashMap<String, DebugCategory>();

    private Debug() {
    }

    /** One category per name; a category starts disabled. */
    public static DebugCategory getCategory(String name) {
        return CATEGORIES.computeIfAbsent(name, k -> new DebugCategory());
    }

    public static void say(String msg) {
        LOGGER.info(msg);
    }
}
