/*
 * Parses sip: and sips: URI text into a secure flag, user, password, host, port and two ordered
 * maps, one for parameters and one for headers, and toString prints them back in the order they
 * were read. Both text constructors and the copy constructor go through parse. It first cuts off
 * the query part, then the userinfo at the last '@', then the host, port and ';' parameters. All
 * parameter and header lookups go through findKey, so a name keeps the spelling it was first
 * stored with, while later gets, sets and removes match it regardless of case. The typed
 * accessors, such as the transport and ttl ones, are thin wrappers that reach the same parameter
 * map through setOrRemove.
 */
package com.bea.wcp.sip.engine.server;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipURI;

/**
 * A sip: or sips: URI (RFC 3261 19.1): sip:user:password@host:port;params?headers.
 * User, password, parameter and header texts are kept as received (escaped form) and written back
 * the same way. Parameter names are looked up without regard to case.
 */
public class SipURIImpl implements SipURI, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * True for sips:; it drives getScheme and the tls default in getTransport.
   */
  private boolean secure;
  private String user;
  private String password;
  private String host;
  /**
   * -1 means no port was given, and toString then omits it; parse only ever stores a value from 0
   * to 65535.
   */
  private int port = -1;
  /**
   * Insertion-ordered so toString reproduces the received order; a parameter written without '='
   * is stored with an empty value, which toString prints as a bare name.
   */
  private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
  private LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

  /**
   * Parses the text; a malformed URI raises IllegalArgumentException.
   */
  public SipURIImpl(String uri) {
    try {
      parse(uri);
    } catch (ServletParseException e) {
      // Turns the checked parse error into an unchecked one, so callers of this constructor need
      // not declare ServletParseException.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Parses the text; a malformed URI raises ServletParseException.
   */
  public SipURIImpl(String uri, boolean parse) throws ServletParseException {
    parse(uri);
  }

  /**
   * No parsing or range check is done here; setHost still wraps a bare IPv6 address in brackets,
   * and any scheme other than sips (case ignored) yields sip:.
   */
  public SipURIImpl(String scheme, String user, String host, int port) {
    this.secure = "sips".equalsIgnoreCase(scheme);
    this.user = user;
    setHost(host);
    this.port = port;
  }

  /**
   * A copy of another SIP URI.
   */
  public SipURIImpl(SipURI uri) {
    // Re-parses the other URI's printed form, so the copy gets its own parameter and header maps;
    // a malformed text surfaces as IllegalArgumentException.
    this(uri.toString());
  }

  /**
   * The transport to reach this URI by: the transport parameter in lower case, or "tls" for sips:
   * and "udp" otherwise.
   */
  public static String getTransport(SipURIImpl uri) {
    // For sips:example.com;transport=TCP the result is tcp; with no transport parameter the same
    // URI gives tls.
    String transport = uri.getTransportParam();
    if (transport != null) {
      return transport.toLowerCase();
    }
    return uri.isSecure() ? "tls" : "udp";
  }

  private void parse(String uri) throws ServletParseException {
    if (uri == null) {
      throw new ServletParseException("null SIP URI");
    }
    String s = uri.trim();
    // Any inner whitespace, angle bracket or quote is rejected, so a name-addr such as <sip:a@b>
    // must be unwrapped before it reaches this parser.
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c) || c == '<' || c == '>' || c == '"') {
        throw new ServletParseException("illegal character in SIP URI: " + uri);
      }
    }
    int colon = s.indexOf(':');
    if (colon < 0) {
      throw new ServletParseException("no scheme in SIP URI: " + uri);
    }
    String scheme = s.substring(0, colon);
    if ("sips".equalsIgnoreCase(scheme)) {
      secure = true;
    } else if (!"sip".equalsIgnoreCase(scheme)) {
      throw new ServletParseException("not a sip/sips URI: " + uri);
    }
    String rest = s.substring(colon + 1);
    // Headers are split off at the first '?' before anything else, so an '@' or ';' inside a
    // header value cannot disturb the user and host split.
    int q = rest.indexOf('?');
    String hdrs = null;
    if (q >= 0) {
      hdrs = rest.substring(q + 1);
      rest = rest.substring(0, q);
    }
    // the user part may itself hold ';' (telephone-subscriber), so split it off at the last '@'
    int at = rest.lastIndexOf('@');
    if (at >= 0) {
      String userinfo = rest.substring(0, at);
      rest = rest.substring(at + 1);
      // Only the first ':' separates the password, so sip:a:b:c@h gives user a and password b:c.
      int pc = userinfo.indexOf(':');
      if (pc >= 0) {
        password = userinfo.substring(pc + 1);
        userinfo = userinfo.substring(0, pc);
      }
      // An '@' with nothing before it is an error, while a URI with no '@' leaves user null.
      if (userinfo.length() == 0) {
        throw new ServletParseException("empty user in SIP URI: " + uri);
      }
      user = userinfo;
    }
    int hostEnd;
    // A bracketed IPv6 reference keeps its brackets and ends at ']', because its inner colons
    // would otherwise be read as the port separator; [::1]:5060 gives host [::1] and leaves :5060.
    if (rest.startsWith("[")) {
      hostEnd = rest.indexOf(']');
      if (hostEnd < 0) {
        throw new ServletParseException("unterminated IPv6 reference: " + uri);
      }
      host = rest.substring(0, ++hostEnd);
    } else {
      // Otherwise the host runs up to the first ':' or ';'.
      hostEnd = 0;
      while (hostEnd < rest.length() && rest.charAt(hostEnd) != ':' && rest.charAt(hostEnd) != ';') {
        hostEnd++;
      }
      host = rest.substring(0, hostEnd);
    }
    if (host.length() == 0 || !validHost(host)) {
      throw new ServletParseException("invalid host in SIP URI: " + uri);
    }
    rest = rest.substring(hostEnd);
    if (rest.startsWith(":")) {
      int semi = rest.indexOf(';');
      // The port text runs to the next ';' or to the end; :5060;lr gives port 5060 and leaves ;lr
      // for the parameter loop.
      String p = semi < 0 ? rest.substring(1) : rest.substring(1, semi);
      try {
        port = Integer.parseInt(p);
      } catch (NumberFormatException e) {
        throw new ServletParseException("invalid port in SIP URI: " + uri);
      }
      if (port < 0 || port > 65535) {
        throw new ServletParseException("port out of range in SIP URI: " + uri);
      }
      rest = semi < 0 ? "" : rest.substring(semi);
    }
    if (rest.length() > 0) {
      if (rest.charAt(0) != ';') {
        throw new ServletParseException("unexpected text in SIP URI: " + uri);
      }
      // Empty segments from ';;' or a trailing ';' are skipped, and a repeated name with the same
      // spelling overwrites the earlier value.
      for (String p : rest.substring(1).split(";")) {
        if (p.length() == 0) continue;
        int eq = p.indexOf('=');
        params.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : p.substring(eq + 1));
      }
    }
    if (hdrs != null) {
      // Headers follow the same rules, with '&' as the separator.
      for (String h : hdrs.split("&")) {
        if (h.length() == 0) continue;
        int eq = h.indexOf('=');
        headers.put(eq < 0 ? h : h.substring(0, eq), eq < 0 ? "" : h.substring(eq + 1));
      }
    }
  }

  /**
   * Brackets only need to enclose something containing a colon; otherwise letters, digits, '-',
   * '.' and '_' are accepted, so an IPv4 address passes the same way a host name does.
   */
  private static boolean validHost(String host) {
    if (host.startsWith("[")) {
      return host.endsWith("]") && host.indexOf(':') > 0;
    }
    for (int i = 0; i < host.length(); i++) {
      char c = host.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == '_')) {
        return false;
      }
    }
    return true;
  }

  /**
   * The exact key is tried first to skip the scan; otherwise the first key that is equal ignoring
   * case, in insertion order, wins, and null means absent.
   */
  private static String findKey(Map<String, String> map, String name) {
    if (map.containsKey(name)) return name;
    for (String k : map.keySet()) {
      if (k.equalsIgnoreCase(name)) return k;
    }
    return null;
  }

  // URI

  public String getScheme() {
    return secure ? "sips" : "sip";
  }

  public boolean isSipURI() {
    return true;
  }

  public String getParameter(String name) {
    String key = findKey(params, name);
    return key == null ? null : params.get(key);
  }

  public Iterator<String> getParameterNames() {
    return params.keySet().iterator();
  }

  public void setParameter(String name, String value) {
    if (name == null) throw new NullPointerException("parameter name");
    String key = findKey(params, name);
    // Reusing an existing key's spelling makes setting Transport over transport replace the entry
    // rather than add a second one; a null value is stored as empty and printed as a flag
    // parameter.
    params.put(key == null ? name : key, value == null ? "" : value);
  }

  public void removeParameter(String name) {
    String key = findKey(params, name);
    if (key != null) params.remove(key);
  }

  // SipURI

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getUserPassword() {
    return password;
  }

  public void setUserPassword(String password) {
    this.password = password;
  }

  /**
   * The host as written, IPv6 references in brackets.
   */
  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    // a bare IPv6 address is stored as a reference
    if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
      host = "[" + host + "]";
    }
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public boolean isSecure() {
    return secure;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  public String getTransportParam() {
    return getParameter("transport");
  }

  public void setTransportParam(String transport) {
    setOrRemove("transport", transport);
  }

  public String getMAddrParam() {
    return getParameter("maddr");
  }

  public void setMAddrParam(String maddr) {
    setOrRemove("maddr", maddr);
  }

  public String getMethodParam() {
    return getParameter("method");
  }

  public void setMethodParam(String method) {
    setOrRemove("method", method);
  }

  /**
   * -1 stands both for a missing ttl and for one that is not a number.
   */
  public int getTTLParam() {
    String ttl = getParameter("ttl");
    if (ttl == null) return -1;
    try {
      return Integer.parseInt(ttl);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public void setTTLParam(int ttl) {
    // A negative ttl removes the parameter, so setTTLParam(-1) followed by getTTLParam returns -1.
    setOrRemove("ttl", ttl < 0 ? null : String.valueOf(ttl));
  }

  public String getUserParam() {
    return getParameter("user");
  }

  public void setUserParam(String user) {
    setOrRemove("user", user);
  }

  public boolean getLrParam() {
    // True for any value, including the empty flag form ;lr.
    return getParameter("lr") != null;
  }

  public void setLrParam(boolean lr) {
    // True stores an empty value, so toString writes ;lr with no '='.
    setOrRemove("lr", lr ? "" : null);
  }

  private void setOrRemove(String name, String value) {
    // Null means remove, which matches the typed getters returning null for an absent parameter.
    if (value == null) {
      removeParameter(name);
    } else {
      setParameter(name, value);
    }
  }

  public String getHeader(String name) {
    String key = findKey(headers, name);
    return key == null ? null : headers.get(key);
  }

  public Iterator<String> getHeaderNames() {
    return headers.keySet().iterator();
  }

  public void setHeader(String name, String value) {
    String key = findKey(headers, name);
    headers.put(key == null ? name : key, value);
  }

  public void removeHeader(String name) {
    String key = findKey(headers, name);
    if (key != null) headers.remove(key);
  }

  @SuppressWarnings("unchecked")
  public SipURI clone() {
    try {
      // super.clone shares the two maps, so both are cloned to keep parameter and header edits on
      // the copy from reaching this URI.
      SipURIImpl clone = (SipURIImpl) super.clone();
      clone.params = (LinkedHashMap<String, String>) params.clone();
      clone.headers = (LinkedHashMap<String, String>) headers.clone();
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(getScheme()).append(':');
    if (user != null) {
      sb.append(user);
      if (password != null) sb.append(':').append(password);
      sb.append('@');
    }
    sb.append(host);
    if (port >= 0) sb.append(':').append(port);
    for (Map.Entry<String, String> e : params.entrySet()) {
      sb.append(';').append(e.getKey());
      if (e.getValue().length() > 0) sb.append('=').append(e.getValue());
    }
    // Each header is printed with '=', even one parsed without it, so sip:h?x prints as sip:h?x=.
    char sep = '?';
    for (Map.Entry<String, String> e : headers.entrySet()) {
      sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
      sep = '&';
    }
    return sb.toString();
  }

  /**
   * RFC 3261 19.1.4: scheme, user and password compare exactly, host without case; a port,
   * transport, user, ttl, method or maddr parameter present in one URI must be in both; other
   * parameters compare only when both URIs have them; headers must all match.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SipURI)) return false;
    SipURI other = (SipURI) o;
    // Host compares ignoring case, but user and password compare exactly; ports must be equal
    // including the -1 of an absent port, so sip:h and sip:h:5060 differ.
    if (secure != other.isSecure() || !eq(user, other.getUser())
        || !eq(password, other.getUserPassword())
        || host == null || !host.equalsIgnoreCase(other.getHost()) || port != other.getPort()) {
      return false;
    }
    // These five must match in presence as well as in value, with case ignored.
    for (String p : new String[] {"transport", "user", "ttl", "method", "maddr"}) {
      if (!eqIgnoreCase(getParameter(p), other.getParameter(p))) return false;
    }
    // The remaining parameters count only when the other URI also has them: sip:h;foo=1 equals
    // sip:h but not sip:h;foo=2.
    for (String name : params.keySet()) {
      String theirs = other.getParameter(name);
      if (theirs != null && !theirs.equalsIgnoreCase(params.get(name))) return false;
    }
    // Header counts must match before values are compared by name, and values compare exactly.
    int count = 0;
    for (Iterator<String> it = other.getHeaderNames(); it.hasNext(); it.next()) count++;
    if (count != headers.size()) return false;
    for (String name : headers.keySet()) {
      if (!eq(headers.get(name), other.getHeader(name))) return false;
    }
    return true;
  }

  public int hashCode() {
    // Uses only the user and the host, which is lower-cased to go with the case-insensitive host
    // comparison in equals.
    return (host == null ? 0 : host.toLowerCase().hashCode()) * 31 + (user == null ? 0 : user.hashCode());
  }

  private static boolean eq(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  private static boolean eqIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }
}
