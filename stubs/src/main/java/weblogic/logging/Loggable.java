// Stand-in for the host server's logging API (weblogic.logging).
package weblogic.logging;

import weblogic.i18n.logging.CatalogMessage;
import weblogic.i18n.logging.MessageLogger;

/** A catalogued message built but not yet logged. */
public class Loggable {
  private final CatalogMessage msg;
  private final MessageLogger logger;

  public Loggable(String id, Object[] args, String localizerClass, MessageLogger logger, ClassLoader loader) {
    this.msg = new CatalogMessage(id, args, localizerClass, loader);
    this.logger = logger;
  }

  /** The id and the text. */
  public String getMessage() {
    return msg.getMessage();
  }

  /** The text only. */
  public String getMessageText() {
    return msg.getMessageText();
  }
}
