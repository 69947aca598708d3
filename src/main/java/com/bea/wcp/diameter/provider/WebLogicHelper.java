/*
 * Connects the diameter code to WebLogic services. It parses and checks the diameter configuration
 * descriptor, picks the configuration that targets a given server or else the untargeted default,
 * and creates empty descriptors. It also builds the file logger used to trace messages and swaps
 * in a console formatter that adds the node host to each line. createMessageLogger must run before
 * logDiameterMessage, because the latter writes through the static logger field that the former
 * sets. Loading a configuration runs three steps in order: StAX parsing, descriptor validation,
 * then Validator checks.
 */
package com.bea.wcp.diameter.provider;

import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.management.descriptor.beans.ConfigurationBean;
import com.bea.wcp.diameter.management.descriptor.beans.DiameterBean;
import com.bea.wcp.diameter.management.descriptor.beans.MessageDebugBean;
import com.bea.wcp.diameter.management.descriptor.validator.Validator;
import com.bea.wcp.diameter.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import weblogic.descriptor.Descriptor;
import weblogic.descriptor.EditableDescriptorManager;
import weblogic.kernel.KernelLogManager;
import weblogic.logging.ConsoleFormatter;
import weblogic.logging.ConsoleHandler;
import weblogic.logging.FileStreamHandler;
import weblogic.logging.LogFileFormatter;
import weblogic.logging.Loggable;
import weblogic.logging.WLErrorManager;
import weblogic.logging.WLLogRecord;
import weblogic.logging.WLLogger;
import weblogic.utils.PlatformConstants;
import weblogic.utils.StackTraceUtils;

/**
 * Helper class for accessing WebLogic classes: configuration descriptors,
 * the message trace logger and the console formatter.
 */
public final class WebLogicHelper {
    /**
     * Shared by every caller. It is null until createMessageLogger runs, and each later call
     * replaces it.
     */
    private static Logger logger;
    public static final String TRACE_LOGGER_NAME = "com.bea.wcp.diameter.MessageLogger";

  /**
   * Checks run in order: descriptor validation, then Validator.validate, before the bean is
   * returned. Only XMLStreamException is wrapped here, and the stream is left open for the caller
   * to close.
   */
  public static DiameterBean loadConfiguration(InputStream is) throws IOException {
    EditableDescriptorManager dm = new EditableDescriptorManager();
    try {
      XMLInputFactory xif = XMLInputFactory.newInstance();
      // Set on the factory before createXMLStreamReader, so the reader made from it does not
      // resolve external entities.
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      XMLStreamReader xsr = xif.createXMLStreamReader(is);
      Descriptor d = dm.createDescriptor(xsr);
      d.validate();
      DiameterBean db = (DiameterBean)d.getRootBean();
      Validator.validate(db);
      return db;
    } catch (XMLStreamException e) {
      // Wrapped so callers deal only with IOException, with the parse error kept as the cause.
      throw (IOException)new IOException("Could not parse configuration").initCause(e);
    }
  }

  public static DiameterBean loadConfiguration(File file) throws IOException {
    FileInputStream is = new FileInputStream(file);
    try {
      return loadConfiguration(is);
    } finally {
      // Runs whether loading returns or throws, so the file is closed in both cases.
      is.close();
    }
  }

  /*
   * Look through the ConfigurationBean[] to find one with the matching target.
   * If not found, return the default config bean.
   */
  public static ConfigurationBean getConfiguration(DiameterBean diameter, String target) {
      // If the array is empty, the assert is checked only when assertions are enabled; otherwise
      // both lookups loop over nothing and the result is null.
      ConfigurationBean[] configs = diameter.getConfigurations();
      assert(configs.length > 0);
      for (ConfigurationBean config : configs) {
          String[] targets = config.getTargets();
          if (targets != null) {
              for (String t : targets) {
                  // Matching ignores case, so target "Server1" matches a configuration listing
                  // "server1". The first configuration in array order with any matching target
                  // wins.
                  if (t.equalsIgnoreCase(target)) {
                      return config;
                  }
              }
          }
      }
      // no target matched: fall back to the default configuration
      return getConfiguration(diameter);
  }

  /*
   * Look through the ConfigurationBean[] to find the one which is the
   * default (ie. has no targets).
   */
  public static ConfigurationBean getConfiguration(DiameterBean diameter) {
      ConfigurationBean[] configs = diameter.getConfigurations();
      assert(configs.length > 0);
      for (ConfigurationBean config : configs) {
          // The first configuration with no targets set counts as the default. If every
          // configuration has targets the result is null, and the targeted lookup passes that null
          // on.
          if (!config.isTargetsSet()) {
              return config;
          }
      }
      return null;
  }

  public static DiameterBean createConfiguration() {
    EditableDescriptorManager dm = new EditableDescriptorManager();
    // Builds an empty root DiameterBean with no parsing and no validation.
    Descriptor d = dm.createDescriptorRoot(DiameterBean.class);
    return (DiameterBean)d.getRootBean();
  }

  public static boolean checkAccess(Node node) {
    // Returns true for every node without examining the argument.
    return true;
  }

  /**
   * Initialize a logger for tracing.
   * @param msgDebugBean message debug configuration
   */
  public static Logger createMessageLogger(MessageDebugBean msgDebugBean)
      throws IOException {
    
    // Each call builds a new logger and replaces the static field used by logDiameterMessage.
    logger = new WLLogger(TRACE_LOGGER_NAME, false);

    // The adapter presents the debug bean as the LogFileMBean from which the file handler and its
    // formatter read their settings.
    LoggingBeanAdapter logAdapter = new LoggingBeanAdapter(msgDebugBean);
    
    try {
      FileStreamHandler fsh = new FileStreamHandler(logAdapter);
      fsh.setFormatter(new LogFileFormatter(logAdapter));
      fsh.setErrorManager(new WLErrorManager(fsh));
      // The handler is attached only if its creation succeeded. On IOException the static field
      // still holds the new logger, now without a handler, and the exception is rethrown after a
      // debug message.
      logger.addHandler(fsh);
    } catch (IOException ioe) {
      Debug.debug("Could not create the SipMessageLogger due to: " + ioe);
      throw ioe;
    }

    return logger;
  }

  /**
   * Use Weblogic's implementation for logging.
   * @param log message to log
   */
  public static void logDiameterMessage(Loggable log) {
    // Every traced message is logged at INFO, and only the Loggable's message text is carried
    // over.
    LogRecord rec = new LogRecord(Level.INFO, log.getMessage());
    WLLogRecord logRecord = WLLogRecord.normalizeLogRecord(rec);

    // Needs createMessageLogger to have run first, because logger is null before then.
    logger.log(logRecord);
  }

  /**
   * Fix the console formatter to include the host name in the message.
   */
  public static void fixConsoleFormatter() {
    // The kernel logger is looked up on each call, so calling again puts a fresh formatter on each
    // console handler.
    Logger logger = KernelLogManager.getLogger();
    Handler[] handlers = logger.getHandlers();
    for (Handler h : handlers) {
        // Only console handlers get the new formatter; file handlers and all others keep theirs.
        if (h instanceof ConsoleHandler) {
            h.setFormatter(new NioConsoleFormatter());
        }
     }
  }

  // Console formatter that adds the host name to each record.
  private static class NioConsoleFormatter extends ConsoleFormatter 
    {
    public String format(LogRecord rec) {
        // Every record is assumed to be a WLLogRecord; any other type makes this cast throw
        // ClassCastException.
        WLLogRecord logRecord = (WLLogRecord)rec;
        String date = formatDateObject(new Date(logRecord.getMillis()));
        StringBuffer buf = new StringBuffer();
        appendToBufferEscaped(buf, date);
        appendToBuffer(buf, logRecord.getLevel().getLocalizedName());
        appendToBuffer(buf, logRecord.getLoggerName());
        appendToBuffer(buf, logRecord.getId());
        // The host comes from Debug.setHost, which NioProvider.init calls. Until then the field
        // reads "unknown".
        String host = Debug.getHost();
        appendToBuffer(buf, host != null ? host : "unknown");
        // The message and any stack trace share one pair of angle brackets, which is followed by a
        // line end.
        buf.append("<");
        buf.append(logRecord.getMessage());
        Throwable thrown = logRecord.getThrown();
        if (thrown != null) {
          buf.append(PlatformConstants.EOL);
          try {
            String stackTrace = StackTraceUtils.throwable2StackTrace(thrown);
            buf.append(stackTrace);
          } catch (Exception e) {
            String eStackTrace = StackTraceUtils.throwable2StackTrace(e);
            buf.append(" exception thrown while formatting the throwable ").append(eStackTrace);
          }
        }
        buf.append("> ");
        buf.append(PlatformConstants.EOL);
        return buf.toString();
    }
  }
}
