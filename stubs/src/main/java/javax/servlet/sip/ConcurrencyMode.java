// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.ConcurrencyMode, missing from the 1.1 API jar.
package javax.servlet.sip;

/**
 * How the container serializes the handling of messages and tasks of an application.
 */
public enum ConcurrencyMode {
    APPLICATIONSESSION, VENDORSPECIFIC
}
