package com.bea.wcp.sip.management.descriptor.beans;

/**
 * Format of a trace line (element "format"): a MessageFormat pattern and the tokens that fill it.
 */
public interface FormatBean extends WlssBean {
  public String getPattern();
  public void setPattern(String value);
  public boolean isPatternSet();

  public String[] getTokens();
  public void setTokens(String[] value);
  public boolean isTokensSet();
}
