// Stand-in for javax.servlet.sip.SipServletMessage of the 1.1 API jar, with the SIP Servlet 2.0 member the code calls.
package javax.servlet.sip;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;

/**
 * A SIP request or response.
 */
public interface SipServletMessage extends Cloneable {
    void addAcceptLanguage(Locale locale);

    void addAddressHeader(String name, Address addr, boolean first);

    void addHeader(String name, String value);

    void addParameterableHeader(String name, Parameterable param, boolean first);

    Locale getAcceptLanguage();

    Iterator<Locale> getAcceptLanguages();

    Address getAddressHeader(String name) throws ServletParseException;

    ListIterator<Address> getAddressHeaders(String name) throws ServletParseException;

    SipApplicationSession getApplicationSession();

    SipApplicationSession getApplicationSession(boolean create);

    Object getAttribute(String name);

    Enumeration<String> getAttributeNames();

    String getCallId();

    String getCharacterEncoding();

    Object getContent() throws IOException, UnsupportedEncodingException;

    Locale getContentLanguage();

    int getContentLength();

    String getContentType();

    int getExpires();

    Address getFrom();

    String getHeader(String name);

    HeaderForm getHeaderForm();

    Iterator<String> getHeaderNames();

    ListIterator<String> getHeaders(String name);

    String getInitialRemoteAddr();

    int getInitialRemotePort();

    String getInitialTransport();

    String getLocalAddr();

    int getLocalPort();

    String getMethod();

    Parameterable getParameterableHeader(String name) throws ServletParseException;

    ListIterator<? extends Parameterable> getParameterableHeaders(String name) throws ServletParseException;

    String getProtocol();

    byte[] getRawContent() throws IOException;

    String getRemoteAddr();

    int getRemotePort();

    String getRemoteUser();

    SipSession getSession();

    SipSession getSession(boolean create);

    /**
     * The session keep-alive (RFC 4028) preference of this message (SIP Servlet 2.0).
     */
    SessionKeepAlive.Preference getSessionKeepAlivePreference();

    Address getTo();

    String getTransport();

    Principal getUserPrincipal();

    boolean isCommitted();

    boolean isSecure();

    boolean isUserInRole(String role);

    void removeAttribute(String name);

    void removeHeader(String name);

    void send() throws IOException;

    void setAcceptLanguage(Locale locale);

    void setAddressHeader(String name, Address addr);

    void setAttribute(String name, Object o);

    void setCharacterEncoding(String enc) throws UnsupportedEncodingException;

    void setContent(Object content, String contentType) throws UnsupportedEncodingException;

    void setContentLanguage(Locale locale);

    void setContentLength(int len);

    void setContentType(String type);

    void setExpires(int seconds);

    void setHeader(String name, String value);

    void setHeaderForm(HeaderForm form);

    void setParameterableHeader(String name, Parameterable param);

    /**
     * How header names are written: compact or long form, or as the container chooses.
     */
    enum HeaderForm {
        COMPACT, DEFAULT, LONG
    }
}
