// Stand-in for the host server's catalogued log messages (weblogic.i18n.logging).
package weblogic.i18n.logging;

/** Told when the registry's loggers change. */
public interface MessageLoggerRegistryListener {
  void messageLoggerRegistryUpdated();
}
