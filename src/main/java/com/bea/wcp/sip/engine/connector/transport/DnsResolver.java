package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.engine.server.SipURIImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipURI;

/**
 * ENUM look-ups (RFC 6116): a telephone number becomes its e164.arpa domain, whose NAPTR records
 * (RFC 3403) are kept by ENUM service and applied, in order, to the number to give SIP URIs.
 * The queries go through the JDK's JNDI DNS provider. The DNS server is the one the JNDI property
 * java.naming.provider.url names (e.g. -Djava.naming.provider.url=dns://127.0.0.1:53); without
 * it the provider asks the platform's resolvers.
 */
public class DnsResolver {

  private static final String DNS_CONTEXT_FACTORY = "com.sun.jndi.dns.DnsContextFactory";

  private static final String ENUM_DOMAIN = "e164.arpa";

  private static final String[] NAPTR = {"NAPTR"};

  /**
   * The digits of the number in reverse order, each a label, under e164.arpa: "+1-555-123-4567"
   * gives "7.6.5.4.3.2.1.5.5.5.1.e164.arpa". Visual separators and '+' are dropped.
   */
  public String getEnumFormat(String telno) {
    StringBuilder sb = new StringBuilder();
    for (int i = telno.length() - 1; i >= 0; i--) {
      char c = telno.charAt(i);
      if (c >= '0' && c <= '9') {
        sb.append(c).append('.');
      }
    }
    return sb.append(ENUM_DOMAIN).toString();
  }

  /**
   * The SIP URIs the terminal ("u") NAPTR records of the number's ENUM domain give for any of the
   * services ("E2U+sip", or the RFC 2916 form "sip+E2U"), best first: records of the lowest order
   * that has a match, by preference. Rewrites that are no sip:/sips: URI are left out. A domain
   * that does not exist gives an empty list.
   * @throws NamingException when the DNS query fails
   */
  public List<SipURI> resolveToSipURIs(String telno, String... enumServices) throws NamingException {
    // the application unique string is the E.164 number, '+' and digits only (RFC 6116 3.4)
    String aus = "+" + telno.replaceAll("[^0-9]", "");
    List<Naptr> records = new ArrayList<Naptr>();
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, DNS_CONTEXT_FACTORY);
    DirContext ctx = new InitialDirContext(env);
    try {
      // absolute name, so a domain in the provider URL is not appended
      Attribute attr = ctx.getAttributes(getEnumFormat(telno) + ".", NAPTR).get(NAPTR[0]);
      if (attr != null) {
        NamingEnumeration<?> values = attr.getAll();
        while (values.hasMore()) {
          Naptr r = Naptr.parse(String.valueOf(values.next()));
          if (r != null) {
            records.add(r);
          }
        }
      }
    } catch (NameNotFoundException e) {
      // no ENUM entry for this number
    } finally {
      ctx.close();
    }
    Collections.sort(records);

    List<SipURI> sips = new ArrayList<SipURI>();
    int matchedOrder = -1;
    for (Naptr r : records) {
      if (matchedOrder >= 0 && r.order != matchedOrder) {
        break;
      }
      if (!"u".equalsIgnoreCase(r.flags) || !r.offers(enumServices)) {
        continue;
      }
      String target = rewrite(r.regexp, aus);
      if (target == null || !target.regionMatches(true, 0, "sip", 0, 3)) {
        continue;
      }
      matchedOrder = r.order;
      try {
        sips.add(new SipURIImpl(target, true));
      } catch (ServletParseException e) {
        // not a SIP URI (e.g. "sipx:"); skipped like any other foreign rewrite
      }
    }
    return sips;
  }

  /**
   * Applies a NAPTR substitution expression "delim ere delim repl delim [i]" (RFC 3402 3.2) to
   * the string: the matched part is replaced, \1..\9 in repl standing for the groups.
   * @return null when the expression is malformed or does not match
   */
  static String rewrite(String regexp, String aus) {
    if (regexp.length() < 3) {
      return null;
    }
    char delim = regexp.charAt(0);
    int mid = nextDelim(regexp, delim, 1);
    int end = mid < 0 ? -1 : nextDelim(regexp, delim, mid + 1);
    if (end < 0) {
      return null;
    }
    String repl = regexp.substring(mid + 1, end);
    boolean ignoreCase = regexp.substring(end + 1).indexOf('i') >= 0;
    Matcher m;
    try {
      m = Pattern.compile(regexp.substring(1, mid), ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(aus);
    } catch (RuntimeException e) {
      return null;
    }
    if (!m.find()) {
      return null;
    }
    StringBuilder sb = new StringBuilder(aus.substring(0, m.start()));
    for (int i = 0; i < repl.length(); i++) {
      char c = repl.charAt(i);
      if (c == '\\' && i + 1 < repl.length()) {
        c = repl.charAt(++i);
        if (c >= '1' && c <= '9') {
          if (c - '0' > m.groupCount()) {
            return null;
          }
          String g = m.group(c - '0');
          sb.append(g == null ? "" : g);
          continue;
        }
      }
      sb.append(c);
    }
    return sb.append(aus.substring(m.end())).toString();
  }

  private static int nextDelim(String s, char delim, int from) {
    for (int i = from; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\') {
        i++;
      } else if (c == delim) {
        return i;
      }
    }
    return -1;
  }

  /**
   * One NAPTR record as the JNDI DNS provider writes it: "order preference flags services regexp
   * replacement", a field in double quotes (with \ escapes) when it is empty or holds a blank,
   * a quote or a backslash.
   */
  static final class Naptr implements Comparable<Naptr> {
    int order;
    int preference;
    String flags;
    String services;
    String regexp;

    static Naptr parse(String rdata) {
      List<String> f = new ArrayList<String>();
      StringBuilder sb = null;
      boolean quoted = false;
      for (int i = 0; i < rdata.length(); i++) {
        char c = rdata.charAt(i);
        if (sb == null) {
          if (c == ' ') {
            continue;
          }
          sb = new StringBuilder();
        }
        if (c == '"') {
          quoted = !quoted;
        } else if (c == '\\' && quoted && i + 1 < rdata.length()) {
          sb.append(rdata.charAt(++i));
        } else if (c == ' ' && !quoted) {
          f.add(sb.toString());
          sb = null;
        } else {
          sb.append(c);
        }
      }
      if (sb != null) {
        f.add(sb.toString());
      }
      if (f.size() < 5) {
        return null;
      }
      Naptr r = new Naptr();
      try {
        r.order = Integer.parseInt(f.get(0));
        r.preference = Integer.parseInt(f.get(1));
      } catch (NumberFormatException e) {
        return null;
      }
      r.flags = f.get(2);
      r.services = f.get(3);
      r.regexp = f.get(4);
      return r;
    }

    /**
     * Whether the services field names one of the services. "E2U+sip" also matches a field that
     * lists several ENUM services, such as "E2U+sip+voice:tel" (RFC 3761 2.4.2).
     */
    boolean offers(String... enumServices) {
      String[] have = services.split("\\+");
      for (String es : enumServices) {
        if (services.equalsIgnoreCase(es)) {
          return true;
        }
        String[] want = es.split("\\+");
        if (want.length == 2 && "E2U".equalsIgnoreCase(want[0]) && "E2U".equalsIgnoreCase(have[0])) {
          for (int i = 1; i < have.length; i++) {
            if (have[i].equalsIgnoreCase(want[1])) {
              return true;
            }
          }
        }
      }
      return false;
    }

    public int compareTo(Naptr o) {
      return order != o.order ? Integer.compare(order, o.order) : Integer.compare(preference, o.preference);
    }
  }
}
