// Stand-in for the host server's logging API (weblogic.logging).
package weblogic.logging;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;

/** Reports handler failures on standard error. */
public class WLErrorManager extends ErrorManager {
  public WLErrorManager(Handler handler) {
  }
}
