/*
 * Parses tel: URLs into a global flag, the number without its '+' and an ordered map of ';'
 * parameters, and toString writes them back in that order. A global number allows only digits and
 * the visual separators - . ( ). A local one also allows * and # and the hex letters A to F.
 * validNumber enforces this for the parser and for both setPhoneNumber forms, which also add or
 * drop the phone-context parameter to match the kind of number set. Parameter names are matched
 * without regard to case through findKey, keeping the spelling first stored.
 */
package com.bea.wcp.sip.engine.server;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.TelURL;

/**
 * A tel: URL (RFC 3966): tel:+number;params for a global number, tel:number;phone-context=..
 * for a local one.
 */
public class TelURLImpl implements TelURL, Serializable {

  private static final long serialVersionUID = 1L;
  private static final String PHONE_CONTEXT = "phone-context";

  /**
   * True when the number was written with a leading '+', which is not kept in number.
   */
  private boolean global;
  private String number;
  private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

  public TelURLImpl(String url) throws ServletParseException {
    // A null URL is treated as empty text and so fails the scheme check with
    // ServletParseException.
    String s = url == null ? "" : url.trim();
    if (!s.regionMatches(true, 0, "tel:", 0, 4)) {
      throw new ServletParseException("not a tel URL: " + url);
    }
    // Everything after the first ';' is parameters: tel:+1-23;ext=4 gives a global number 1-23 and
    // ext=4, while a bare tel: leaves an empty number that validNumber rejects.
    String[] parts = s.substring(4).split(";");
    global = parts[0].startsWith("+");
    number = global ? parts[0].substring(1) : parts[0];
    if (!validNumber(number, global)) {
      throw new ServletParseException("invalid phone number in tel URL: " + url);
    }
    for (int i = 1; i < parts.length; i++) {
      if (parts[i].length() == 0) continue;
      int eq = parts[i].indexOf('=');
      params.put(eq < 0 ? parts[i] : parts[i].substring(0, eq), eq < 0 ? "" : parts[i].substring(eq + 1));
    }
  }

  private static boolean validNumber(String n, boolean global) {
    if (n.length() == 0) return false;
    for (int i = 0; i < n.length(); i++) {
      char c = n.charAt(i);
      boolean visual = c == '-' || c == '.' || c == '(' || c == ')';
      boolean ok = Character.isDigit(c) || visual
          || (!global && ("*#".indexOf(c) >= 0 || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')));
      if (!ok) return false;
    }
    return true;
  }

  public String getScheme() {
    return "tel";
  }

  public boolean isSipURI() {
    return false;
  }

  public String getPhoneNumber() {
    return number;
  }

  public boolean isGlobal() {
    return global;
  }

  /**
   * Sets a global number; the leading '+' is required.
   */
  public void setPhoneNumber(String number) {
    if (number == null || !number.startsWith("+") || !validNumber(number.substring(1), true)) {
      throw new IllegalArgumentException("not a global phone number: " + number);
    }
    this.global = true;
    this.number = number.substring(1);
    // A global number needs no context, so any phone-context parameter is dropped.
    params.remove(PHONE_CONTEXT);
  }

  /**
   * Sets a local number valid in the given context.
   */
  public void setPhoneNumber(String number, String phoneContext) {
    if (number == null || !validNumber(number, false) || phoneContext == null) {
      throw new IllegalArgumentException("not a local phone number: " + number);
    }
    this.global = false;
    this.number = number;
    params.put(PHONE_CONTEXT, phoneContext);
  }

  public String getPhoneContext() {
    return getParameter(PHONE_CONTEXT);
  }

  /**
   * Scans keys in insertion order and returns the first one equal ignoring case, or null.
   */
  private String findKey(String name) {
    for (String k : params.keySet()) {
      if (k.equalsIgnoreCase(name)) return k;
    }
    return null;
  }

  public String getParameter(String name) {
    String key = findKey(name);
    return key == null ? null : params.get(key);
  }

  public Iterator<String> getParameterNames() {
    return params.keySet().iterator();
  }

  public void setParameter(String name, String value) {
    String key = findKey(name);
    // A null value becomes empty, which toString writes as a bare name with no '='.
    params.put(key == null ? name : key, value == null ? "" : value);
  }

  public void removeParameter(String name) {
    String key = findKey(name);
    if (key != null) params.remove(key);
  }

  @SuppressWarnings("unchecked")
  public TelURL clone() {
    try {
      TelURLImpl clone = (TelURLImpl) super.clone();
      // super.clone shares the map, so it is cloned to keep parameter edits on the copy separate.
      clone.params = (LinkedHashMap<String, String>) params.clone();
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("tel:");
    if (global) sb.append('+');
    sb.append(number);
    for (Map.Entry<String, String> e : params.entrySet()) {
      sb.append(';').append(e.getKey());
      if (e.getValue().length() > 0) sb.append('=').append(e.getValue());
    }
    return sb.toString();
  }

  /**
   * Numbers compare without their visual separators; parameters compare without case.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TelURL)) return false;
    TelURL other = (TelURL) o;
    // Separators are stripped before comparing, so tel:+1-23 equals tel:+1(2)3, and hex letters in
    // local numbers compare without case.
    if (global != other.isGlobal() || !digits(number).equalsIgnoreCase(digits(other.getPhoneNumber()))) {
      return false;
    }
    int count = 0;
    // Parameter counts must match and each parameter must exist on the other side with a value
    // equal ignoring case, so tel:+123;a=1 differs from tel:+123.
    for (Iterator<String> it = other.getParameterNames(); it.hasNext(); it.next()) count++;
    if (count != params.size()) return false;
    for (String name : params.keySet()) {
      String theirs = other.getParameter(name);
      if (theirs == null || !theirs.equalsIgnoreCase(params.get(name))) return false;
    }
    return true;
  }

  public int hashCode() {
    // Hashes the same stripped, lower-cased digits that equals compares and ignores the
    // parameters.
    return digits(number).toLowerCase().hashCode();
  }

  private static String digits(String n) {
    // replaceAll takes a regular expression; the bracket class removes every '-', '.', '(' and
    // ')'.
    return n == null ? "" : n.replaceAll("[-.()]", "");
  }
}
