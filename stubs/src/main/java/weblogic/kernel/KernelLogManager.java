// Stand-in for the host server's kernel logging (weblogic.kernel).
package weblogic.kernel;

import java.util.logging.Logger;

import weblogic.logging.ConsoleHandler;

/** The server logger: a java.util.logging logger that writes to the console. */
public final class KernelLogManager {
  private static final Logger LOGGER = create();

  private KernelLogManager() {
  }

  private static Logger create() {
    Logger l = Logger.getLogger("weblogic.kernel");
    l.setUseParentHandlers(false);
    l.addHandler(new ConsoleHandler());
    return l;
  }

  public static Logger getLogger() {
    return LOGGER;
  }
}
