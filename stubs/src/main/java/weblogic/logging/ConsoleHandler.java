// Stand-in for the host server's logging API (weblogic.logging).
package weblogic.logging;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/** Writes records to standard output. */
public class ConsoleHandler extends StreamHandler {

  public ConsoleHandler() {
    super(System.out, new ConsoleFormatter());
  }

  @Override
  public synchronized void publish(LogRecord rec) {
    super.publish(rec);
    flush();
  }

  @Override
  public synchronized void close() {
    flush();
  }
}
