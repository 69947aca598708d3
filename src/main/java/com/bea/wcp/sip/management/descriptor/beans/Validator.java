package com.bea.wcp.sip.management.descriptor.beans;

/**
 * Checks of configured values that the bean setters call.
 */
public final class Validator {
  private Validator() {
  }

  /**
   * A Server header value must be a server-val list of RFC 3261: products (token or
   * token/token) and comments in parentheses, separated by white space. Null is accepted.
   */
  public static void validateServerHeader(String value) {
    if (value == null) return;
    int i = 0;
    int n = value.length();
    boolean any = false;
    while (i < n) {
      char c = value.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '(') {
        int depth = 0;
        for (; i < n; i++) {
          char d = value.charAt(i);
          if (d == '\\') i++;
          else if (d == '(') depth++;
          else if (d == ')' && --depth == 0) break;
        }
        if (i >= n) throw new IllegalArgumentException("Unclosed comment in Server header value \"" + value + "\"");
        i++;
        any = true;
      } else {
        int start = i;
        while (i < n && isTokenChar(value.charAt(i))) i++;
        if (i < n && value.charAt(i) == '/' && i > start) {
          int v = ++i;
          while (i < n && isTokenChar(value.charAt(i))) i++;
          if (i == v) throw new IllegalArgumentException("Missing product version in Server header value \"" + value + "\"");
        }
        if (i == start || (i < n && !Character.isWhitespace(value.charAt(i)) && value.charAt(i) != '(')) {
          throw new IllegalArgumentException("Invalid character in Server header value \"" + value + "\"");
        }
        any = true;
      }
    }
    if (!any) throw new IllegalArgumentException("Empty Server header value");
  }

  private static boolean isTokenChar(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-.!%*_+`'~".indexOf(c) >= 0;
  }
}
