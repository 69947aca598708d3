// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.SipApplicationConfiguration, missing from the 1.1 API jar.
package javax.servlet.sip;

/**
 * The deployment settings of a SIP application.
 */
public interface SipApplicationConfiguration {
    String getApplicationName();

    boolean getDistributable();

    String getMainServlet();

    void setMainServlet(String servletName);

    int getProxyTimeout();

    int getSessionTimeout();
}
