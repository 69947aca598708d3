// Stand-in for the host server's logging API (weblogic.logging).
package weblogic.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/** A log record with a message id. */
public class WLLogRecord extends LogRecord {
  private final String id;

  public WLLogRecord(Level level, String msg, String id) {
    super(level, msg);
    this.id = id;
  }

  public String getId() {
    return id;
  }

  /** Returns the record itself if it is a WLLogRecord, else a copy of it without an id. */
  public static WLLogRecord normalizeLogRecord(LogRecord rec) {
    if (rec instanceof WLLogRecord) return (WLLogRecord) rec;
    WLLogRecord r = new WLLogRecord(rec.getLevel(), rec.getMessage(), "");
    r.setLoggerName(rec.getLoggerName());
    r.setMillis(rec.getMillis());
    r.setThrown(rec.getThrown());
    r.setParameters(rec.getParameters());
    return r;
  }
}
