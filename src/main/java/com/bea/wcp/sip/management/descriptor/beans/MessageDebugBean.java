package com.bea.wcp.sip.management.descriptor.beans;

import javax.management.InvalidAttributeValueException;

/**
 * Message tracing of the SIP server (element "message-debug"): the trace level, the format of
 * a trace line and the content types whose bodies are shown as text.
 */
public interface MessageDebugBean extends WlssBean {
  public String getLevel();
  public void setLevel(String value);
  public boolean isLevelSet();

  public FormatBean getFormat();
  public void setFormat(FormatBean value) throws InvalidAttributeValueException;
  public boolean isFormatSet();
  public FormatBean createFormat();
  public void destroyFormat();

  public StringRepBean getStringRep();
  public void setStringRep(StringRepBean value) throws InvalidAttributeValueException;
  public boolean isStringRepSet();
  public StringRepBean createStringRep();
  public void destroyStringRep();
}
