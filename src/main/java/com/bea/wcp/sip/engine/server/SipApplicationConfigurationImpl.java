/*
 * Exposes application-level SIP settings, reading the name from the CanaryContext and the rest
 * from the deployment descriptor. The only setter, setMainServlet, validates its argument and
 * refuses changes once the context is initialized. It accepts only a servlet already in the
 * descriptor's servlet list, such as one added through ServletRegistrationImpl.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.server.setup.ServletInit;
import com.bea.wcp.sip.engine.server.setup.SipDeploymentDescriptor;

import java.util.List;

import javax.servlet.sip.SipApplicationConfiguration;

public class SipApplicationConfigurationImpl implements
    SipApplicationConfiguration {

  private final CanaryContext context;

  private final SipDeploymentDescriptor dd;

  public SipApplicationConfigurationImpl(CanaryContext context,
      SipDeploymentDescriptor dd) {
    super();
    this.context = context;
    this.dd = dd;
  }

  public String getApplicationName() {
    return context.getApplicationName();
  }

  public boolean getDistributable() {
    return dd.isDistributable();
  }

  public String getMainServlet() {
    return dd.getMainServlet();
  }

  /**
   * The proxy timeout is the descriptor's sequential-search timeout.
   */
  public int getProxyTimeout() {
    return dd.getSeqSearchTimeout();
  }

  public int getSessionTimeout() {
    return dd.getSessionTimeout();
  }

  public void setMainServlet(String servletName) {

    // The argument is checked before the context state, so an empty name gives
    // IllegalArgumentException even after initialization.
    if (servletName == null || servletName.equals("")) {
      throw new IllegalArgumentException("Invaild input parameter !");
    }

    checkContextStatus();

    // Setting the current main servlet again returns without searching the list.
    if (servletName.equals(dd.getMainServlet()))
      return;

    List<ServletInit> list = dd.getServlets();
    if (list != null && list.size() > 0) {
      for (ServletInit servletInit : list) {
        if (servletInit.getServletName().equals(servletName)) {
          dd.setMainServlet(servletName);
          return;
        }
      }
    }
    // Also reached when the servlet list is null or empty.
    throw new IllegalArgumentException("Servlet is not found for "
        + servletName);

  }

  private void checkContextStatus() {
    if (context != null && context.isContextInitialized()) {
      throw new IllegalStateException(
          "ServletContext has already been initialized.");
    }
  }
}
