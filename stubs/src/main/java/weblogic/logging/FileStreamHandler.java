// Stand-in for the host server's logging API (weblogic.logging).
package weblogic.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import weblogic.management.configuration.LogFileMBean;

/** Appends records to the log file named by the configuration (no rotation). */
public class FileStreamHandler extends StreamHandler {

  public FileStreamHandler(LogFileMBean config) throws IOException {
    File f = new File(config.computeLogFilePath());
    File dir = f.getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Cannot create log directory " + dir);
    }
    setOutputStream(new FileOutputStream(f, true));
  }

  @Override
  public synchronized void publish(LogRecord rec) {
    super.publish(rec);
    flush();
  }
}
