// Stand-in for the host server's catalogued log messages (weblogic.i18n.logging).
package weblogic.i18n.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import weblogic.kernel.KernelLogManager;
import weblogic.logging.WLLogRecord;

/**
 * Hands out message loggers by name. Each writes through the java.util.logging logger of that
 * name, whose records also reach the kernel logger's console handler.
 */
public final class MessageLoggerRegistry {
  private static final List<MessageLoggerRegistryListener> listeners =
      new CopyOnWriteArrayList<MessageLoggerRegistryListener>();

  private MessageLoggerRegistry() {
  }

  /** Never returns null. */
  public static MessageLogger findMessageLogger(final String name) {
    final Logger logger = Logger.getLogger(name);
    logger.setParent(KernelLogManager.getLogger());
    return new MessageLogger() {
      public void log(CatalogMessage msg) {
        Throwable t = msg.getThrowable();
        WLLogRecord rec = new WLLogRecord(t != null ? Level.WARNING : Level.INFO, msg.getMessageText(), msg.getId());
        rec.setLoggerName(name);
        rec.setThrown(t);
        logger.log(rec);
      }
    };
  }

  public static void addMessageLoggerRegistryListener(MessageLoggerRegistryListener l) {
    listeners.add(l);
  }
}
