/*
 * Holds an absolute URI whose scheme is not sip, sips or tel, as trimmed text plus the scheme
 * before the first colon. parse routes text to the right URI class by a case-insensitive prefix.
 * Parameters are not supported, and equality and hashing ignore case over the whole text.
 */
package com.bea.wcp.sip.engine.server;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.URI;

/**
 * An absolute URI of a scheme other than sip, sips and tel (for example urn: or mailto:), kept
 * as text. It carries no parameters of its own.
 */
public class URIImpl implements URI, Serializable {

  private static final long serialVersionUID = 1L;

  private final String scheme;
  private final String uri;

  public URIImpl(String uri) throws ServletParseException {
    String s = uri == null ? "" : uri.trim();
    int colon = s.indexOf(':');
    // Rejects null or empty input, a colon at the start (empty scheme), a colon at the end
    // (nothing after it), or a bad scheme. For example, "mailto:a@b" gives scheme "mailto", while
    // ":x" and "urn:" throw.
    if (colon <= 0 || colon == s.length() - 1 || !validScheme(s.substring(0, colon))) {
      throw new ServletParseException("not an absolute URI: " + uri);
    }
    this.scheme = s.substring(0, colon);
    this.uri = s;
  }

  /**
   * Parses text into a SipURIImpl, a TelURLImpl or, for other schemes, a URIImpl.
   */
  public static URI parse(String uri) throws ServletParseException {
    String s = uri == null ? "" : uri.trim();
    // The check ignores case, so "SIP:" also goes to SipURIImpl. "sips:" needs its own test
    // because "sip:" fails at its fourth character.
    if (s.regionMatches(true, 0, "sip:", 0, 4) || s.regionMatches(true, 0, "sips:", 0, 5)) {
      return new SipURIImpl(s, true);
    }
    if (s.regionMatches(true, 0, "tel:", 0, 4)) {
      return new TelURLImpl(s);
    }
    return new URIImpl(s);
  }

  private static boolean validScheme(String s) {
    // The scheme is never empty here because the constructor requires colon > 0. It must start
    // with a letter, followed by letters, digits, '+', '-' or '.'.
    if (!Character.isLetter(s.charAt(0))) return false;
    for (int i = 1; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.')) return false;
    }
    return true;
  }

  public String getScheme() {
    return scheme;
  }

  public boolean isSipURI() {
    return false;
  }

  public String getParameter(String name) {
    return null;
  }

  public Iterator<String> getParameterNames() {
    return Collections.<String>emptyList().iterator();
  }

  public void setParameter(String name, String value) {
    throw new UnsupportedOperationException("parameters of " + scheme + ": URIs");
  }

  public void removeParameter(String name) {
  }

  public URI clone() {
    return this; // immutable
  }

  public String toString() {
    return uri;
  }

  public boolean equals(Object o) {
    return o instanceof URIImpl && uri.equalsIgnoreCase(o.toString());
  }

  /**
   * The text is lowercased so that URIs equal ignoring case share a hash code.
   */
  public int hashCode() {
    return uri.toLowerCase().hashCode();
  }
}
