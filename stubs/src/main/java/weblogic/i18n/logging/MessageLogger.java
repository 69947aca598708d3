// Stand-in for the host server's catalogued log messages (weblogic.i18n.logging).
package weblogic.i18n.logging;

/** Writes catalogued messages. */
public interface MessageLogger {
  void log(CatalogMessage msg);
}
