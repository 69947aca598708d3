// Stand-in for the host server's log file configuration (weblogic.management.configuration).
package weblogic.management.configuration;

public interface LogFileMBean {
  String computeLogFilePath();

  String getDateFormatPattern();
}
