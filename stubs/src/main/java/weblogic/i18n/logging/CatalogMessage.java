// Stand-in for the host server's catalogued log messages (weblogic.i18n.logging).
package weblogic.i18n.logging;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * One catalogued message: an id and its arguments. The text comes from the localizer bundle when
 * the class loader has one (a ResourceBundle keyed by id, with MessageFormat patterns), otherwise
 * it is the id followed by the arguments.
 */
public class CatalogMessage {
  private final String id;
  private final Object[] args;
  private final String localizerClass;
  private final ClassLoader loader;

  public CatalogMessage(String id, Object[] args, String localizerClass, ClassLoader loader) {
    this.id = id;
    this.args = args;
    this.localizerClass = localizerClass;
    this.loader = loader;
  }

  public String getId() {
    return id;
  }

  /** The first Throwable among the arguments, or null. */
  public Throwable getThrowable() {
    for (Object a : args) {
      if (a instanceof Throwable) return (Throwable) a;
    }
    return null;
  }

  public String getMessageText() {
    try {
      ResourceBundle rb = ResourceBundle.getBundle(localizerClass, java.util.Locale.getDefault(),
          loader != null ? loader : ClassLoader.getSystemClassLoader());
      return java.text.MessageFormat.format(rb.getString(id), args);
    } catch (MissingResourceException e) {
      StringBuilder sb = new StringBuilder();
      for (Object a : args) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(a instanceof Throwable ? a.toString() : String.valueOf(a));
      }
      return sb.toString();
    }
  }

  public String getMessage() {
    return "<" + id + "> " + getMessageText();
  }
}
