// Stand-in for the host server's logging API (weblogic.logging).
package weblogic.logging;

import java.util.logging.Logger;

/** A named logger, not registered with the log manager. */
public class WLLogger extends Logger {
  public WLLogger(String name, boolean useParentHandlers) {
    super(name, null);
    setUseParentHandlers(useParentHandlers);
  }
}
