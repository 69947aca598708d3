// Stand-in for the host server's logging API (weblogic.logging).
package weblogic.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** Formats records as "<date> <level> <logger> <id> <message>" lines. */
public class ConsoleFormatter extends Formatter {

  public String format(LogRecord rec) {
    WLLogRecord r = WLLogRecord.normalizeLogRecord(rec);
    StringBuffer buf = new StringBuffer();
    appendToBufferEscaped(buf, formatDateObject(new Date(r.getMillis())));
    appendToBuffer(buf, r.getLevel().getLocalizedName());
    appendToBuffer(buf, r.getLoggerName());
    appendToBuffer(buf, r.getId());
    buf.append('<').append(formatMessage(r)).append('>');
    if (r.getThrown() != null) {
      buf.append(System.lineSeparator()).append(weblogic.utils.StackTraceUtils.throwable2StackTrace(r.getThrown()));
    }
    return buf.append(System.lineSeparator()).toString();
  }

  protected String formatDateObject(Date d) {
    return new SimpleDateFormat("MMM d, yyyy h:mm:ss,SSS a z").format(d);
  }

  protected void appendToBuffer(StringBuffer buf, String s) {
    buf.append('<').append(s).append("> ");
  }

  protected void appendToBufferEscaped(StringBuffer buf, String s) {
    appendToBuffer(buf, s == null ? null : s.replace("<", "&lt;").replace(">", "&gt;"));
  }
}
