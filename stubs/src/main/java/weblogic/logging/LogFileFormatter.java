// Stand-in for the host server's logging API (weblogic.logging).
package weblogic.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

import weblogic.management.configuration.LogFileMBean;

/** The console format, with the date pattern of the log file configuration. */
public class LogFileFormatter extends ConsoleFormatter {
  private final String pattern;

  public LogFileFormatter(LogFileMBean config) {
    this.pattern = config.getDateFormatPattern();
  }

  @Override
  protected String formatDateObject(Date d) {
    return pattern != null ? new SimpleDateFormat(pattern).format(d) : super.formatDateObject(d);
  }
}
