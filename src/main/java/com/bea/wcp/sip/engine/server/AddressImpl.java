/*
 * Holds one address header value: an optional display name, a URI and header parameters, or the
 * Contact wildcard. The one-argument constructor only stores the text in wholeFieldValue with
 * parsed false; accessors call checkParse before reading the fields, and toString(boolean) calls
 * parse itself. parse fills displayName, uri and a ParamHolder from createParamHolder only once
 * the whole text has been read. setValue reparses through a temporary AddressImpl and keeps the
 * parameters. equals and hashCode depend on the URI and the lower-cased parameters.
 */
package com.bea.wcp.sip.engine.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.URI;

/**
 * A name-addr or addr-spec header value (RFC 3261 20.10): [display-name] &lt;URI&gt; *(;param),
 * or the wildcard "*" of a Contact. The text given to the one-argument constructor is parsed on
 * first use; the parameters are the header parameters, never the URI's own.
 */
public class AddressImpl extends ParameterableImpl implements Address {

  private static final long serialVersionUID = 1L;
  private static final String EXPIRES = "expires";
  private static final String Q = "q";

  /**
   * Holds the unquoted, unescaped display text, or null.
   */
  private String displayName;
  private URI uri;
  /**
   * True only for the text "*".
   */
  private boolean wildcard;

  /**
   * There is no text to parse, so every field starts unset.
   */
  public AddressImpl() {
    this.parsed = true;
  }

  /**
   * Keeps the text, to be parsed on first use.
   */
  public AddressImpl(String address) {
    this.wholeFieldValue = address;
    this.parsed = false;
  }

  /**
   * With parse true, a bad value throws ServletParseException here instead of later.
   */
  public AddressImpl(String address, boolean parse) throws ServletParseException {
    this.wholeFieldValue = address;
    this.parsed = false;
    if (parse) parse();
  }

  public AddressImpl(URI uri) {
    this.uri = uri;
    this.parsed = true;
  }

  protected void parse() throws ServletParseException {
    // A second call, or one with no stored text, does nothing.
    if (parsed || wholeFieldValue == null) {
      return;
    }
    String s = wholeFieldValue.trim();
    if ("*".equals(s)) {
      wildcard = true;
      parsed = true;
      return;
    }
    String name = null;
    String uriText;
    String rest;
    int pos = 0;
    // In a quoted display name, a backslash takes the next character literally. For example, "\"A
    // \\\"B\\\"\" <sip:x@y>" gives the name A "B".
    if (s.startsWith("\"")) {
      int end = 1;
      StringBuilder sb = new StringBuilder();
      while (end < s.length() && s.charAt(end) != '"') {
        if (s.charAt(end) == '\\' && end + 1 < s.length()) end++;
        sb.append(s.charAt(end++));
      }
      if (end >= s.length()) {
        throw new ServletParseException("unterminated display name: " + wholeFieldValue);
      }
      name = sb.toString();
      pos = end + 1;
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
      // A quoted name must be followed by '<'.
      if (pos >= s.length() || s.charAt(pos) != '<') {
        throw new ServletParseException("missing '<' after display name: " + wholeFieldValue);
      }
    }
    // The search starts after any quoted name, so a '<' inside the quotes is not taken.
    int lt = s.indexOf('<', pos);
    if (lt >= 0) {
      if (name == null) {
        // An unquoted display name is the trimmed text before '<'; if empty it becomes null.
        String dn = s.substring(0, lt).trim();
        name = dn.length() == 0 ? null : dn;
      }
      int gt = s.indexOf('>', lt);
      if (gt < 0) {
        throw new ServletParseException("missing '>': " + wholeFieldValue);
      }
      uriText = s.substring(lt + 1, gt);
      rest = s.substring(gt + 1).trim();
    } else {
      // addr-spec: parameters after the URI belong to the header
      int at = s.indexOf('@');
      // For example, "sip:bob@host;tag=1" gives the URI "sip:bob@host" and the rest ";tag=1".
      int semi = s.indexOf(';', at < 0 ? 0 : at);
      uriText = semi < 0 ? s : s.substring(0, semi);
      rest = semi < 0 ? "" : s.substring(semi);
      // A space or '?' is only allowed inside angle brackets.
      if (uriText.indexOf(' ') >= 0 || uriText.indexOf('?') >= 0) {
        throw new ServletParseException("invalid addr-spec: " + wholeFieldValue);
      }
    }
    URI parsedUri = URIImpl.parse(uriText);
    ParamHolder holder = null;
    if (rest.length() > 0) {
      // Any text after the URI must be parameters starting with ';'.
      if (rest.charAt(0) != ';') {
        throw new ServletParseException("unexpected text after address: " + wholeFieldValue);
      }
      holder = createParamHolder();
      holder.parseParam(rest.substring(1));
    }
    // Fields change only here, so a failed parse leaves the object as it was, with parsed still
    // false.
    this.displayName = name;
    this.uri = parsedUri;
    this.params = holder;
    this.wildcard = false;
    this.parsed = true;
  }

  public String getDisplayName() {
    checkParse();
    return displayName;
  }

  public void setDisplayName(String name) {
    checkParse();
    resetCache();
    this.displayName = name;
  }

  public URI getURI() {
    checkParse();
    return uri;
  }

  public void setURI(URI uri) {
    checkParse();
    resetCache();
    this.uri = uri;
    this.wildcard = false;
  }

  public boolean isWildcard() {
    checkParse();
    return wildcard;
  }

  public int getExpires() {
    // Returns -1 when the parameter is absent or is not an integer.
    String e = getParameter(EXPIRES);
    if (e == null) return -1;
    try {
      return Integer.parseInt(e.trim());
    } catch (NumberFormatException nfe) {
      return -1;
    }
  }

  public void setExpires(int seconds) {
    if (seconds < 0) {
      removeParameter(EXPIRES);
    } else {
      setParameter(EXPIRES, String.valueOf(seconds));
    }
  }

  public float getQ() {
    String q = getParameter(Q);
    if (q == null) return -1.0f;
    try {
      return Float.parseFloat(q.trim());
    } catch (NumberFormatException nfe) {
      return -1.0f;
    }
  }

  public void setQ(float q) {
    // A value of -1 removes q; any other value must lie between 0 and 1.
    if (q == -1.0f) {
      removeParameter(Q);
      return;
    }
    if (q < 0.0f || q > 1.0f) {
      throw new IllegalArgumentException("q out of range: " + q);
    }
    setParameter(Q, String.valueOf(q));
  }

  /**
   * The display name and URI, without the parameters.
   */
  public String getValue() {
    checkParse();
    // Angle brackets are always written, even for an address that was parsed from an addr-spec.
    if (wildcard) return "*";
    StringBuilder sb = new StringBuilder();
    if (displayName != null) {
      sb.append(quoteDisplayName(displayName)).append(' ');
    }
    return sb.append('<').append(uri).append('>').toString();
  }

  /**
   * Replaces the display name and URI; the parameters stay.
   */
  public void setValue(String value) {
    checkParse();
    try {
      // Parsing into a temporary object leaves this one unchanged when the value is invalid.
      AddressImpl other = new AddressImpl(value, true);
      resetCache();
      this.displayName = other.displayName;
      this.uri = other.uri;
      this.wildcard = other.wildcard;
    } catch (ServletParseException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Escapes quotes and backslashes, the reverse of the unescaping in parse.
   */
  private static String quoteDisplayName(String name) {
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == '"' || c == '\\') sb.append('\\');
      sb.append(c);
    }
    return sb.append('"').toString();
  }

  protected String toString(boolean force) {
    if (!parsed) {
      try {
        parse();
      } catch (ServletParseException e) {
        // Text that does not parse is returned exactly as given.
        return wholeFieldValue;
      }
    }
    // Without force, text that was already stored is returned as it is; otherwise it is rebuilt
    // from the fields and stored.
    if (force || wholeFieldValue == null) {
      StringBuilder sb = new StringBuilder(getValue());
      if (params != null) {
        sb.append(params.toQuotedString());
      }
      wholeFieldValue = sb.toString();
    }
    return wholeFieldValue;
  }

  /**
   * Always built afresh: the URI is a live object that may have changed since the last call.
   */
  public String toString() {
    return toString(true);
  }

  public Object clone() {
    checkParse();
    // wholeFieldValue is not copied, so the clone renders from its own fields.
    AddressImpl clone = new AddressImpl();
    clone.displayName = displayName;
    clone.wildcard = wildcard;
    clone.uri = uri == null ? null : uri.clone();
    clone.params = params == null ? null : (ParamHolder) params.clone();
    return clone;
  }

  /**
   * Equal when the URIs are equal and the header parameters are the same (names and values
   * without case); the display name does not count.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Address)) return false;
    Address other = (Address) o;
    // A wildcard equals only another wildcard.
    if (isWildcard() || other.isWildcard()) return isWildcard() == other.isWildcard();
    if (uri == null ? other.getURI() != null : !uri.equals(other.getURI())) return false;
    return paramMap(this).equals(paramMap(other));
  }

  private static Map<String, String> paramMap(Address a) {
    Map<String, String> map = new HashMap<String, String>();
    for (Iterator<String> it = a.getParameterNames(); it.hasNext();) {
      String name = it.next();
      String value = a.getParameter(name);
      // Names and values are lower-cased; a null value stays null.
      map.put(name.toLowerCase(), value == null ? null : value.toLowerCase());
    }
    return map;
  }

  public int hashCode() {
    checkParse();
    // Only the URI is used, and equal addresses share it.
    return uri == null ? 0 : uri.hashCode();
  }
}
