/*
 * Adapts a MessageDebugBean to WebLogic's LogFileMBean so that WebLogic's file logging classes can
 * take their rotation and file settings from the diameter message-debug configuration. Nearly
 * every accessor forwards straight to the wrapped bean. The file name getter adds a per-server
 * logs directory. The output stream and buffer size are handled in this class and never reach the
 * bean.
 */
package com.bea.wcp.diameter.provider;

import com.bea.wcp.diameter.management.descriptor.beans.MessageDebugBean;

import java.io.File;
import java.io.OutputStream;

import javax.management.InvalidAttributeValueException;

import weblogic.kernel.MBeanStub;
import weblogic.management.configuration.LogFileMBean;

/**
 * This class just wraps and provides delegation to a MessageDebugBean instance
 *
 */
public class LoggingBeanAdapter extends MBeanStub implements LogFileMBean {

  /**
   * Source of every file and rotation setting. The only accessors that don't read or write it are
   * the output stream pair and the buffer size pair.
   */
  MessageDebugBean delegate = null;
  /**
   * Kept only here and never passed to the delegate. It stays null until setOutputStream is
   * called.
   */
  private OutputStream outputStream;
  // server name taken from the weblogic.Name system property
  static final String serverName = System.getProperty("weblogic.Name");
  
  public LoggingBeanAdapter(MessageDebugBean bean)
  {
    this.delegate = bean;
  }
  
  /**
   * Builds a path relative to the working directory: with server name s1 and log filename
   * trace.log the result is servers/s1/logs/trace.log. Because setFileName stores the bare name,
   * this getter does not return the value that was set.
   */
  public String getFileName() {
    return "servers/" + serverName + "/logs/" + delegate.getLogFilename();
  }

  public void setFileName(String name)
      throws InvalidAttributeValueException {
    this.delegate.setLogFilename(name);
  }

  public String getDateFormatPattern() {
    return delegate.getDateFormatPattern();
  }

  public void setDateFormatPattern(String pattern) {
    delegate.setDateFormatPattern(pattern);
  }

  public String getRotationType() {
    return delegate.getRotationType();
  }

  public void setRotationType(String type) {
    delegate.setRotationType(type);
  }

  public void setNumberOfFilesLimited(boolean b) {
    delegate.setNumberOfFilesLimited(b);
  }

  public boolean isNumberOfFilesLimited() {
    return delegate.isNumberOfFilesLimited();
  }

  public int getFileCount() {
    return delegate.getFileCount();
  }

  public void setFileCount(int count) {
    delegate.setFileCount(count);
  }

  public int getFileTimeSpan() {
    return delegate.getFileTimeSpan();
  }

  public void setFileTimeSpan(int timeSpan) {
    delegate.setFileTimeSpan(timeSpan);
  }

  public String getRotationTime() {
    return delegate.getRotationTime();
  }

  public void setRotationTime(String time) {
    delegate.setRotationTime(time);
  }

  public long getFileTimeSpanFactor() {
    return delegate.getFileTimeSpanFactor();
  }

  public void setFileTimeSpanFactor(long factor) {
    delegate.setFileTimeSpanFactor(factor);
  }

  public int getFileMinSize() {
    return delegate.getFileMinSize();
  }

  public void setFileMinSize(int size) {
    delegate.setFileMinSize(size);
  }

  /**
   * The delegate names this accessor isRotateLogOnStartup, and this getter maps it to the get
   * form.
   */
  public boolean getRotateLogOnStartup() {
    return delegate.isRotateLogOnStartup();
  }

  public void setRotateLogOnStartup(boolean b) {
    delegate.setRotateLogOnStartup(b);
  }

  public String getLogFileRotationDir() {
    return delegate.getLogFileRotationDir();
  }

  public void setLogFileRotationDir(String dir) {
    delegate.setLogFileRotationDir(dir);
  }

  /**
   * Resolves the prefixed path from getFileName against the current working directory, so the
   * result depends on where the JVM was started.
   */
  public String computeLogFilePath() {
    return new File(getFileName()).getAbsolutePath();
  }

  public OutputStream getOutputStream() {
    return outputStream;
  }

  public void setOutputStream(OutputStream os) {
    this.outputStream = os;
  }

  public void setBufferSizeKB(int size) {
  }

  /**
   * Fixed at 8. setBufferSizeKB keeps nothing, and the delegate has no say over buffering.
   */
  public int getBufferSizeKB() {
    return 8;
  }

}
