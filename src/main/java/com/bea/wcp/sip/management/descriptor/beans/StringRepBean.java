package com.bea.wcp.sip.management.descriptor.beans;

/**
 * Content types whose message bodies are traced as text (element "string-rep").
 */
public interface StringRepBean extends WlssBean {
  public String[] getContentTypes();
  public void setContentTypes(String[] value);
  public boolean isContentTypesSet();
}
