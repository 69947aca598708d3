/*
 * Holds a SIP message's headers, body, attributes and transport addresses, shared by request and
 * response subclasses that supply the start line and the message kind. Headers live in one
 * insertion-ordered map keyed by lower-case full name: every setter and adder normalises the name
 * through the compact-form table and turns text into a typed value object, so any spelling of a
 * name reaches the same entry. The address and parameterable getters replace stored text with
 * parsed objects in place, so edits on a returned object change the message. getBytes writes the
 * start line, the headers, a computed Content-Length and the body; writeExternal sends those bytes
 * and readExternal parses them back before restoring the transport fields.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.SipEngineException;
import com.bea.wcp.sip.engine.connector.transport.SipMessageParser;
import com.bea.wcp.sip.engine.server.header.HeaderCSeq;
import com.bea.wcp.sip.engine.server.header.HeaderField;
import com.bea.wcp.sip.engine.server.header.HeaderType;
import com.bea.wcp.sip.engine.server.header.HeaderTypeUtils;
import com.bea.wcp.sip.engine.server.header.HeaderValueList;
import com.bea.wcp.sip.engine.server.header.HeaderVia;
import com.bea.wcp.sip.engine.server.header.PreferredLanguage;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.util.IDUtils;
import com.bea.wcp.sip.util.latency.Latency;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.sip.Address;
import javax.servlet.sip.Parameterable;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SessionKeepAlive;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipSession;

/**
 * State shared by requests and responses: the headers (kept by lower-case full name, in arrival
 * order, each value held as the object of its header type: HeaderVia, HeaderCSeq, AddressImpl,
 * Integer or text), the body, the attributes and the addresses the message travelled between.
 * The message is written to bytes by {@link #getBytes()} and read back by SipMessageParser;
 * serialization goes through the same bytes.
 */
public abstract class SipServletMessageImpl implements SipServletMessage, Externalizable {

  private static final long serialVersionUID = 1L;

  /**
   * The protocol string getProtocol returns for every message.
   */
  public static final String SIP_VERSION = "SIP/2.0";
  /**
   * Compared against normalised names so that Content-Length is never stored: getHeader computes
   * it from the body, setHeader and addHeader ignore it, and getBytes writes it.
   */
  private static final String CONTENT_LENGTH = "content-length";
  private static final String CRLF = "\r\n";

  /** compact form (RFC 3261 7.3.3 and extensions) to full lower-case name */
  private static final Map<String, String> COMPACT_TO_LONG = new HashMap<String, String>();
  /** full lower-case name to compact form */
  private static final Map<String, String> LONG_TO_COMPACT = new HashMap<String, String>();
  static {
    // The array is flat, with a compact letter at each even index and its full name at the next
    // odd index; the loop below steps by two and fills both maps, so one added pair keeps both
    // directions consistent.
    String[] pairs = {"i", "call-id", "m", "contact", "e", "content-encoding", "l", "content-length",
        "c", "content-type", "f", "from", "s", "subject", "k", "supported", "t", "to", "v", "via",
        "o", "event", "u", "allow-events", "r", "refer-to", "b", "referred-by", "x", "session-expires",
        "a", "accept-contact", "j", "reject-contact", "d", "request-disposition", "y", "identity",
        "n", "identity-info"};
    for (int i = 0; i < pairs.length; i += 2) {
      COMPACT_TO_LONG.put(pairs[i], pairs[i + 1]);
      LONG_TO_COMPACT.put(pairs[i + 1], pairs[i]);
    }
  }

  /**
   * One header: the name to print and its values in order.
   */
  protected static final class Header implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The name as printed on the wire, fixed by printName when the entry is first created; later
     * spellings of the same header do not change it.
     */
    final String name;
    /**
     * Values in wire order, each a typed object from toValue or an address or parameterable parsed
     * in place; most headers hold one or two values.
     */
    final ArrayList<Object> values = new ArrayList<Object>(2);

    Header(String name) {
      this.name = name;
    }
  }

  /**
   * Insertion order is the order getBytes writes and getHeaderNames lists. Keys are lower-case
   * full names, so "f" and "From" share one entry. An entry whose values list is empty is skipped
   * in output and in the name list.
   */
  protected LinkedHashMap<String, Header> headers = new LinkedHashMap<String, Header>();
  /**
   * Body bytes, null when there is no body; getContentLength then reads 0.
   */
  protected byte[] content;
  /**
   * Used only when the Content-Type carries no charset parameter.
   */
  protected String characterEncoding;
  /**
   * This message's form preference; getBytes weighs it against the server's use-header-form
   * setting.
   */
  protected HeaderForm headerForm = HeaderForm.DEFAULT;
  /**
   * Once true, checkCommitted makes setContent and setContentLength throw.
   */
  protected boolean committed;
  /**
   * An incoming message never gets a Server header added by getBytes.
   */
  protected boolean incoming;
  protected String transport;
  protected InetSocketAddress remoteAddress;
  protected InetSocketAddress localAddress;
  protected SipSession session;
  /**
   * Starts non-null, so the address getters delegate to it without a null check; readExternal
   * replaces it.
   */
  protected InitialInformation initialInformation = new InitialInformation();
  protected InitialLocalInterfaceInfo initLocalInterface;
  /**
   * The three transient fields are not written by writeExternal: a deserialised message has no
   * attributes, and its latency and keep-alive preference are rebuilt on first use.
   */
  private transient Map<String, Object> attributes;
  private transient Latency latency;
  private transient SessionKeepAlivePreferenceImpl keepAlivePreference;

  // ------------------------------------------------------------------ names and values

  /**
   * The lower-case full name of a header name, compact forms expanded.
   */
  public static String toLowerName(String name) {
    // Trimming and the ENGLISH locale make " Call-ID " and the compact "i" both become "call-id",
    // whatever the default locale is.
    String lower = name.trim().toLowerCase(Locale.ENGLISH);
    String full = COMPACT_TO_LONG.get(lower);
    return full == null ? lower : full;
  }

  /**
   * Known header types print their type's print name; an unknown name keeps the caller's spelling
   * unless that spelling was a compact letter, in which case the full name is title-cased.
   */
  private static String printName(String lowerName, String given) {
    HeaderType type = HeaderType.getHeaderTypeLN(lowerName);
    if (type != null) {
      return HeaderTypeUtils.getHeaderPrintName(lowerName);
    }
    if (!COMPACT_TO_LONG.containsKey(given.trim().toLowerCase(Locale.ENGLISH))) {
      return given.trim();
    }
    // a compact name of a header the types do not know: "s" prints "Subject"
    StringBuilder sb = new StringBuilder(lowerName);
    // Upper-cases the first character and each one after a hyphen, so "allow-events" becomes
    // "Allow-Events".
    for (int i = 0; i < sb.length(); i++) {
      if (i == 0 || sb.charAt(i - 1) == '-') sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
    }
    return sb.toString();
  }

  /**
   * Text to the value object kept for the header: HeaderVia for Via, HeaderCSeq for CSeq, a lazily
   * parsed AddressImpl for address headers, Integer for integer headers (text that is no number
   * stays text), the text itself otherwise.
   */
  protected static Object toValue(String lowerName, String text) {
    // Trimmed so that stored values print without extra spaces in "Name: value".
    text = text.trim();
    // Via and CSeq are checked before the type lookup, so they always become their structured
    // objects.
    if ("via".equals(lowerName)) {
      return new HeaderVia(text);
    }
    if ("cseq".equals(lowerName)) {
      return parseCSeq(text);
    }
    HeaderType type = HeaderType.getHeaderTypeLN(lowerName);
    if (type != null) {
      if (type.isValueAddress()) {
        return new AddressImpl(text);
      }
      if (type.getValueType() == 2) {
        // Text that does not parse as a number is kept as text, so a malformed value still goes
        // back out unchanged.
        try {
          return Integer.valueOf(text);
        } catch (NumberFormatException e) {
          return text;
        }
      }
    }
    return text;
  }

  private static HeaderCSeq parseCSeq(String text) {
    // Splits on runs of whitespace: "314 INVITE" gives number 314 and method INVITE, while "314"
    // or "314 INVITE x" throw; the number must fit a long.
    String[] parts = text.trim().split("\\s+");
    if (parts.length != 2) {
      throw new IllegalArgumentException("invalid CSeq: " + text);
    }
    try {
      return new HeaderCSeq(Long.parseLong(parts[0]), parts[1]);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("invalid CSeq: " + text);
    }
  }

  /**
   * Splits a header line's value into its values: only headers that the header type lets have
   * several values are split (at commas outside quotes and angle brackets).
   */
  public static List<String> splitValues(String lowerName, String value) {
    HeaderType type = HeaderType.getHeaderTypeLN(lowerName);
    // Unknown, unique or skip-tokenize headers stay whole, so a comma inside such a value does not
    // make two values.
    if (type == null || type.isUnique() || type.isSkipTokenize()) {
      return Collections.singletonList(value.trim());
    }
    com.bea.wcp.sip.engine.server.header.HeaderValueTokenizer tok = type.isValueAddress()
        ? new com.bea.wcp.sip.engine.server.header.NameAddrValueTokenizer(type, value)
        : new com.bea.wcp.sip.engine.server.header.HeaderValueTokenizer(type, value);
    List<String> values = new ArrayList<String>(tok.countTokens());
    while (tok.hasMoreTokens()) {
      String t = tok.nextToken().trim();
      // Tokens left empty by ",," or a trailing comma are dropped.
      if (t.length() > 0) values.add(t);
    }
    return values;
  }

  /**
   * Returns the live list, which callers change in place; null means the header was never added,
   * while an empty list means it was emptied.
   */
  protected List<Object> values(String lowerName) {
    Header h = headers.get(lowerName);
    return h == null ? null : h.values;
  }

  /**
   * Creates the entry on first write, fixing its print name from the spelling used then.
   */
  private Header headerForUpdate(String name) {
    String lower = toLowerName(name);
    Header h = headers.get(lower);
    if (h == null) {
      h = new Header(printName(lower, name));
      headers.put(lower, h);
    }
    return h;
  }

  /**
   * Adds a value object (parsed from text when a String is given) at the end or at the top.
   */
  protected void addValue(String name, Object value, boolean first) {
    String lower = toLowerName(name);
    // Text goes through toValue, so callers may pass either text or value objects; objects are
    // stored as given.
    if (value instanceof String) value = toValue(lower, (String) value);
    Header h = headerForUpdate(name);
    if (first) {
      // With first set, the value goes on top of the existing ones instead of at the end.
      h.values.add(0, value);
    } else {
      h.values.add(value);
    }
  }

  /**
   * Replaces all values of the header with one value object.
   */
  protected void setValue(String name, Object value) {
    String lower = toLowerName(name);
    if (value instanceof String) value = toValue(lower, (String) value);
    Header h = headerForUpdate(name);
    // Clearing rather than removing keeps the map entry and its place, so a replaced header stays
    // where it was in the output order.
    h.values.clear();
    h.values.add(value);
  }

  /**
   * Makes a lazily parsed AddressImpl parse now, so invalid address text fails with
   * IllegalArgumentException when the header is set or added rather than when it is later read.
   */
  private static Object checkAddress(Object value) {
    if (value instanceof AddressImpl) {
      ((AddressImpl) value).getURI(); // parses, or IllegalArgumentException
    }
    return value;
  }

  // ------------------------------------------------------------------ product members

  public abstract boolean isRequest();

  /**
   * These checks compare the subclass's getMethod exactly, case included.
   */
  public boolean isInvite() { return "INVITE".equals(getMethod()); }
  public boolean isAck() { return "ACK".equals(getMethod()); }
  public boolean isBye() { return "BYE".equals(getMethod()); }
  public boolean isCancel() { return "CANCEL".equals(getMethod()); }
  public boolean isRegister() { return "REGISTER".equals(getMethod()); }
  public boolean isNotify() { return "NOTIFY".equals(getMethod()); }
  public boolean isRefer() { return "REFER".equals(getMethod()); }
  public boolean isSubscribe() { return "SUBSCRIBE".equals(getMethod()); }
  public boolean isUpdate() { return "UPDATE".equals(getMethod()); }
  public boolean isPrack() { return "PRACK".equals(getMethod()); }
  public boolean isInfo() { return "INFO".equals(getMethod()); }

  public String getHeader(HeaderType type) {
    return getHeader(type.getLowerName());
  }

  public void setHeader(HeaderType type, String value) {
    setHeader(type.getLowerName(), value);
  }

  public void addHeader(HeaderType type, String value) {
    addHeader(type.getLowerName(), value);
  }

  /**
   * Removes the header and returns its first value as text, or null when it was absent.
   */
  public Object removeHeader(HeaderType type) {
    Header h = headers.remove(type.getLowerName());
    // Only the first value's text is returned; any further values are dropped with the entry.
    return h == null || h.values.isEmpty() ? null : h.values.get(0).toString();
  }

  /**
   * Replaces the header with one value object of its type (Integer, HeaderCSeq, text...).
   */
  public void setHeaderField(HeaderType type, Object value) {
    setValue(type.getLowerName(), value);
  }

  /**
   * The first value object of the header by lower-case name, or null.
   */
  public Object getHeaderValueLN(String lowerName) {
    List<Object> v = values(lowerName);
    // Unlike getHeader(String), this has no Content-Length case: it reads only stored values.
    return v == null || v.isEmpty() ? null : v.get(0);
  }

  /**
   * A snapshot of the header's values by lower-case name, or null when absent.
   */
  public HeaderField getHeaderFieldLN(String lowerName) {
    List<Object> v = values(lowerName);
    if (v == null || v.isEmpty()) return null;
    // The field is a separate list that holds the same value objects as the message.
    HeaderField field = new HeaderField(lowerName);
    for (Object o : v) {
      field.addValue(o);
    }
    return field;
  }

  public void addAddressHeader(HeaderType type, Address address, boolean first) {
    addAddressHeader(type.getLowerName(), address, first);
  }

  public HeaderCSeq getCSeq() {
    Object v = getHeaderValueLN("cseq");
    // A CSeq stored as some other object reads as null here and -1 in getCSeqNumber.
    return v instanceof HeaderCSeq ? (HeaderCSeq) v : null;
  }

  /**
   * The CSeq number, or -1 without CSeq.
   */
  public long getCSeqNumber() {
    HeaderCSeq cseq = getCSeq();
    return cseq == null ? -1 : cseq.getNumber();
  }

  /**
   * The Call-ID with any derived prefix taken off: the call id the call state is kept under.
   */
  public String getEffectiveCallId() {
    String callId = getCallId();
    return callId == null ? null : IDUtils.getPrimaryCallId(callId);
  }

  /**
   * Dialog id "call-id|from-tag|to-tag" (a missing tag reads "&lt;blank&gt;"), the form
   * JoinReplacesHeaderInfo builds; with primary the call id is the effective one.
   */
  public String getDialogId(boolean primary) {
    // For Call-ID "abc", From tag "1" and no To tag, the result is "abc|1|<blank>".
    String fromTag = getFrom() == null ? null : getFrom().getParameter("tag");
    String toTag = getTo() == null ? null : getTo().getParameter("tag");
    return (primary ? getEffectiveCallId() : getCallId())
        + "|" + (fromTag == null ? "<blank>" : fromTag)
        + "|" + (toTag == null ? "<blank>" : toTag);
  }

  /**
   * True when the To header carries a tag.
   */
  public boolean isInDialog() {
    Address to = getTo();
    // A request made by SipFactoryImpl.createRequest has its To tag removed, so it reads as not in
    // a dialog.
    return to != null && to.getParameter("tag") != null;
  }

  public boolean isIncoming() {
    return incoming;
  }

  public void setIsIncoming(boolean incoming) {
    this.incoming = incoming;
  }

  /** Nothing reads whether a message was a retransmission. */
  public void setRetransmitted(boolean retransmitted) {
  }

  public void setCommitted(boolean committed) {
    this.committed = committed;
  }

  /**
   * The session-timer preference of this message (RFC 4028), made on first use.
   */
  public SessionKeepAlive.Preference getSessionKeepAlivePreference() {
    // Made once and cached on this message.
    if (keepAlivePreference == null) {
      keepAlivePreference = new SessionKeepAlivePreferenceImpl(this);
    }
    return keepAlivePreference;
  }

  /**
   * The processing times of this message (kept when latency logging is on).
   */
  public Latency getLatency() {
    if (latency == null) {
      // Built from summary at first use, so it records the start line, Call-ID and CSeq as they
      // were at that moment.
      latency = new Latency(summary());
    }
    return latency;
  }

  public InitialInformation getInitialInformation() {
    return initialInformation;
  }

  public InitialLocalInterfaceInfo getInitLocalInterface() {
    return initLocalInterface;
  }

  public void setInitLocalInterface(InitialLocalInterfaceInfo info) {
    this.initLocalInterface = info;
  }

  public InetSocketAddress getLocalAddress() {
    return localAddress;
  }

  public void setLocalAddress(InetSocketAddress localAddress) {
    this.localAddress = localAddress;
  }

  public void setRemoteAddress(InetSocketAddress remoteAddress) {
    this.remoteAddress = remoteAddress;
  }

  /**
   * The address the message came from (or goes to).
   */
  public InetAddress getRemote() {
    // Null until setRemoteAddress has been called with an address.
    return remoteAddress == null ? null : remoteAddress.getAddress();
  }

  public void setTransport(String transport) {
    this.transport = transport;
  }

  /**
   * The container's session of this message, or null.
   */
  public SipSessionImpl getSessionImpl() {
    // The session field is typed as SipSession; only the container's own implementation is
    // returned, anything else reads as null.
    return session instanceof SipSessionImpl ? (SipSessionImpl) session : null;
  }

  public void setSipSession(SipSessionImpl session) {
    this.session = session;
  }

  protected abstract void writeStartLine(StringBuilder sb);

  /**
   * The message in wire form, Content-Length set from the body.
   */
  public byte[] getBytes() {
    // The text part is built as a string and encoded as UTF-8; the body is appended as raw bytes,
    // so a binary body is never re-encoded.
    StringBuilder sb = new StringBuilder(256);
    writeStartLine(sb);
    sb.append(CRLF);
    // the server's use-header-form: compact or long where the message chose no form, "force" over
    // its choice; its server-header: a Server header on the requests, responses or all it sends
    SipServerBean bean = ServerConfig.getSipServerBean();
    String form = bean == null ? "long" : bean.getUseHeaderForm();
    // A setting starting with "force" overrides the message: a forced value ending in "compact"
    // gives compact, any other forced value gives long. Otherwise a COMPACT message is compact,
    // and a DEFAULT message is compact only when the setting is exactly "compact". Since && binds
    // tighter than ||, the DEFAULT test pairs with the setting test.
    boolean compact = form.startsWith("force") ? form.endsWith("compact")
        : headerForm == HeaderForm.COMPACT || headerForm == HeaderForm.DEFAULT && form.equals("compact");
    // "none" turns the Server header off: with no server bean, for incoming messages, and when the
    // message already has its own Server header. This also means getServerHeaderValue is only read
    // when the bean exists.
    String server = bean == null || incoming || headers.containsKey("server") ? "none" : bean.getServerHeader();
    if (server.equals("all") || server.equals(isRequest() ? "request" : "response")) {
      // The added Server header comes right after the start line, before the stored headers.
      sb.append("Server: ").append(bean.getServerHeaderValue()).append(CRLF);
    }
    for (Map.Entry<String, Header> e : headers.entrySet()) {
      Header h = e.getValue();
      // An emptied entry produces no line at all.
      if (h.values.isEmpty()) continue;
      String name = h.name;
      // Only names that have a compact form are shortened; the others keep their print name.
      if (compact && LONG_TO_COMPACT.containsKey(e.getKey())) {
        name = LONG_TO_COMPACT.get(e.getKey());
      }
      // Joinable headers write all values on one line, as "Allow: INVITE, ACK"; any other header
      // repeats its name on a line per value.
      if (joinable(e.getKey())) {
        sb.append(name).append(": ");
        for (int i = 0; i < h.values.size(); i++) {
          if (i > 0) sb.append(", ");
          sb.append(h.values.get(i));
        }
        sb.append(CRLF);
      } else {
        for (Object v : h.values) {
          sb.append(name).append(": ").append(v).append(CRLF);
        }
      }
    }
    // Content-Length always comes from the body here and never from the stored headers, so it
    // cannot disagree with the bytes that follow.
    int length = content == null ? 0 : content.length;
    // "l" is the compact name of Content-Length; the second CRLF is the blank line that ends the
    // headers.
    sb.append(compact ? "l" : "Content-Length").append(": ").append(length).append(CRLF).append(CRLF);
    byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
    // Without a body the header bytes are the whole message.
    if (length == 0) return head;
    byte[] all = new byte[head.length + length];
    System.arraycopy(head, 0, all, 0, head.length);
    System.arraycopy(content, 0, all, head.length, length);
    return all;
  }

  /** values of headers the parser splits may be written on one line */
  private static boolean joinable(String lowerName) {
    HeaderType type = HeaderType.getHeaderTypeLN(lowerName);
    // The same test splitValues uses, so values joined on one line here are split back into
    // separate values when parsed.
    return type != null && !type.isUnique() && !type.isSkipTokenize();
  }

  /**
   * Start line, Call-ID and CSeq.
   */
  public String summary() {
    StringBuilder sb = new StringBuilder();
    writeStartLine(sb);
    // A message without CSeq prints "null" for it.
    sb.append(", Call-ID: ").append(getCallId()).append(", CSeq: ").append(getCSeq());
    return sb.toString();
  }

  /**
   * The whole message as text.
   */
  public String trace() {
    // The bytes are decoded as UTF-8, so a binary body shows as replacement characters rather than
    // its bytes.
    return new String(getBytes(), StandardCharsets.UTF_8);
  }

  public String toString() {
    return trace();
  }

  /**
   * Copies the state parsed into another message of the same kind (readExternal).
   */
  protected void copyFrom(SipServletMessageImpl other) {
    // Takes over the parsed message's header map and body arrays instead of copying them; the
    // parsed message is not kept.
    this.headers = other.headers;
    this.content = other.content;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // The wire bytes go first with a length prefix, then the transport fields; readExternal must
    // read them back in exactly this order.
    byte[] bytes = getBytes();
    out.writeInt(bytes.length);
    out.write(bytes);
    out.writeObject(transport);
    out.writeObject(remoteAddress);
    out.writeObject(localAddress);
    out.writeBoolean(incoming);
    out.writeBoolean(committed);
    out.writeObject(initialInformation);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The length prefix sizes the buffer, and readFully blocks until every byte has arrived.
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    try {
      // Parser failures become IOException, the exception deserialisation declares.
      copyFrom(SipMessageParser.parse(bytes, 0, bytes.length, false));
    } catch (SipEngineException e) {
      throw new IOException(e.getMessage(), e);
    }
    transport = (String) in.readObject();
    remoteAddress = (InetSocketAddress) in.readObject();
    localAddress = (InetSocketAddress) in.readObject();
    incoming = in.readBoolean();
    committed = in.readBoolean();
    // Only these fields travel besides the bytes; the other fields keep their initial values after
    // readExternal.
    initialInformation = (InitialInformation) in.readObject();
  }

  protected void checkCommitted() {
    // Committed messages refuse body changes with IllegalStateException.
    if (committed) {
      throw new IllegalStateException("message is committed");
    }
  }

  // ------------------------------------------------------------------ SipServletMessage: headers

  public String getHeader(String name) {
    String lower = toLowerName(name);
    // Content-Length is never stored, so it is answered from the body length.
    if (CONTENT_LENGTH.equals(lower)) {
      return String.valueOf(getContentLength());
    }
    Object v = getHeaderValueLN(lower);
    // Only the first value's text is returned for a header with several values.
    return v == null ? null : v.toString();
  }

  public ListIterator<String> getHeaders(String name) {
    String lower = toLowerName(name);
    List<Object> v = values(lower);
    if (v == null) {
      // An absent header gives an empty iterator, never null.
      return Collections.<String>emptyList().listIterator();
    }
    // HeaderValueList works over the live values list together with the header's value type.
    return new HeaderValueList(v, valueType(lower)).listIterator();
  }

  private static int valueType(String lowerName) {
    HeaderType type = HeaderType.getHeaderTypeLN(lowerName);
    return type == null ? 32768 : type.getValueType();
  }

  public Iterator<String> getHeaderNames() {
    List<String> names = new ArrayList<String>(headers.size() + 1);
    for (Header h : headers.values()) {
      // Emptied headers are hidden; names come in their print form and insertion order.
      if (!h.values.isEmpty()) names.add(h.name);
    }
    return names.iterator();
  }

  public void setHeader(String name, String value) {
    // Null values are rejected up front; removeHeader is the way to drop a header.
    if (value == null) throw new NullPointerException("header value");
    String lower = toLowerName(name);
    if (CONTENT_LENGTH.equals(lower)) {
      // Content-Length is ignored without error, since getBytes writes it from the body.
      return; // written from the body
    }
    // checkAddress parses address values here, so an unparsable From or To fails at this call.
    setValue(name, checkAddress(toValue(lower, value)));
  }

  public void addHeader(String name, String value) {
    if (value == null) throw new NullPointerException("header value");
    String lower = toLowerName(name);
    if (CONTENT_LENGTH.equals(lower)) {
      return;
    }
    addValue(name, checkAddress(toValue(lower, value)), false);
  }

  public void removeHeader(String name) {
    // Removes every value of the header; an absent name changes nothing.
    headers.remove(toLowerName(name));
  }

  public HeaderForm getHeaderForm() {
    return headerForm;
  }

  public void setHeaderForm(HeaderForm form) {
    this.headerForm = form;
  }

  // ------------------------------------------------------------------ address headers

  /**
   * The stored value as an AddressImpl; a text value is parsed and replaced in place so that
   * changes to the returned address reach the message.
   */
  private AddressImpl addressAt(List<Object> v, int i) throws ServletParseException {
    // A text value is parsed strictly and then replaces the text at the same index.
    Object o = v.get(i);
    if (o instanceof AddressImpl) {
      // A lazily parsed address is forced to parse so that its IllegalArgumentException becomes
      // the checked ServletParseException callers expect.
      try {
        ((AddressImpl) o).getURI();
      } catch (IllegalArgumentException e) {
        throw new ServletParseException(e.getMessage());
      }
      return (AddressImpl) o;
    }
    AddressImpl a = new AddressImpl(o.toString(), true);
    v.set(i, a);
    return a;
  }

  public ListIterator<String> getHeaders(HeaderType type) {
    return getHeaders(type.getLowerName());
  }

  public Address getAddressHeader(HeaderType type) throws ServletParseException {
    return getAddressHeader(type.getLowerName());
  }

  public Address getAddressHeader(String name) throws ServletParseException {
    List<Object> v = values(toLowerName(name));
    // Only the first value is parsed and converted; the others stay as stored.
    return v == null || v.isEmpty() ? null : addressAt(v, 0);
  }

  public ListIterator<Address> getAddressHeaders(String name) throws ServletParseException {
    List<Object> v = values(toLowerName(name));
    if (v == null) {
      return Collections.<Address>emptyList().listIterator();
    }
    for (int i = 0; i < v.size(); i++) {
      // Every value is converted first so that the list holds only addresses before the cast; the
      // first unparsable value throws, leaving the values before it already converted.
      addressAt(v, i);
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    List<Address> list = (List) v;
    return list.listIterator();
  }

  private static AddressImpl toAddressImpl(Address address) {
    if (address instanceof AddressImpl) {
      return (AddressImpl) address;
    }
    try {
      // Other Address implementations are copied by reparsing their text, so later changes to the
      // caller's object do not reach the message.
      return new AddressImpl(address.toString(), true);
    } catch (ServletParseException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public void setAddressHeader(String name, Address address) {
    // An AddressImpl given here is stored as the same object, so later edits to it show in the
    // message.
    setValue(name, toAddressImpl(address));
  }

  public void addAddressHeader(String name, Address address, boolean first) {
    addValue(name, toAddressImpl(address), first);
  }

  public Address getFrom() {
    return address("from");
  }

  public Address getTo() {
    return address("to");
  }

  /**
   * Parse failures of From and To become unchecked, since getFrom and getTo declare no checked
   * exception.
   */
  private Address address(String lowerName) {
    List<Object> v = values(lowerName);
    if (v == null || v.isEmpty()) return null;
    try {
      return addressAt(v, 0);
    } catch (ServletParseException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  // ------------------------------------------------------------------ parameterable headers

  private ParameterableImpl parameterableAt(List<Object> v, int i) throws ServletParseException {
    Object o = v.get(i);
    if (o instanceof ParameterableImpl) {
      return (ParameterableImpl) o;
    }
    // Only text values are replaced by the parsed object; for any other stored object the
    // ParameterableImpl is a copy made from its text.
    ParameterableImpl p = new ParameterableImpl(o.toString(), true);
    if (o instanceof String) {
      v.set(i, p); // live from now on
    }
    return p;
  }

  public Parameterable getParameterableHeader(String name) throws ServletParseException {
    List<Object> v = values(toLowerName(name));
    return v == null || v.isEmpty() ? null : parameterableAt(v, 0);
  }

  public ListIterator<? extends Parameterable> getParameterableHeaders(String name)
      throws ServletParseException {
    List<Object> v = values(toLowerName(name));
    // A new list, so unlike getAddressHeaders, changing it through the iterator does not change
    // the message.
    List<Parameterable> list = new ArrayList<Parameterable>();
    if (v != null) {
      for (int i = 0; i < v.size(); i++) {
        list.add(parameterableAt(v, i));
      }
    }
    return list.listIterator();
  }

  private static Object toParameterableValue(String lowerName, Parameterable p) {
    if (p instanceof ParameterableImpl) {
      return p;
    }
    // Other implementations are stored as the value object made from their text.
    return toValue(lowerName, p.toString());
  }

  public void setParameterableHeader(String name, Parameterable p) {
    setValue(name, toParameterableValue(toLowerName(name), p));
  }

  public void addParameterableHeader(String name, Parameterable p, boolean first) {
    addValue(name, toParameterableValue(toLowerName(name), p), first);
  }

  // ------------------------------------------------------------------ call identity

  public String getCallId() {
    Object v = getHeaderValueLN("call-id");
    return v == null ? null : v.toString();
  }

  public String getProtocol() {
    return SIP_VERSION;
  }

  public int getExpires() {
    // A value that is not a number reads as -1, the same as an absent header.
    Object v = getHeaderValueLN("expires");
    if (v == null) return -1;
    try {
      return Integer.parseInt(v.toString().trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public void setExpires(int seconds) {
    // A negative value removes the header, while 0 is kept and written as "Expires: 0".
    if (seconds < 0) {
      removeHeader("Expires");
    } else {
      setValue("Expires", toValue("expires", String.valueOf(seconds)));
    }
  }

  // ------------------------------------------------------------------ languages

  public void addAcceptLanguage(Locale locale) {
    // toLanguageTag gives the hyphen form, so English in the United States is written "en-US".
    addHeader("Accept-Language", locale.toLanguageTag());
  }

  public void setAcceptLanguage(Locale locale) {
    setHeader("Accept-Language", locale.toLanguageTag());
  }

  public Locale getAcceptLanguage() {
    Iterator<Locale> it = getAcceptLanguages();
    return it.hasNext() ? it.next() : null;
  }

  /**
   * The Accept-Language locales, highest q first.
   */
  public Iterator<Locale> getAcceptLanguages() {
    List<PreferredLanguage> prefs = new ArrayList<PreferredLanguage>();
    List<Object> v = values("accept-language");
    if (v != null) {
      for (Object o : v) {
        // One stored value may hold several comma-separated items; splitValues splits them by the
        // header's type.
        for (String item : splitValues("accept-language", o.toString())) {
          // The item "fr;q=0.5" gives tag "fr" with q 0.5; an item without q gets 1.0, and an
          // unparsable q is taken as 0.
          String[] parts = item.split(";");
          double q = 1.0;
          for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.startsWith("q=")) {
              try {
                q = Double.parseDouble(p.substring(2));
              } catch (NumberFormatException e) {
                q = 0;
              }
            }
          }
          prefs.add(new PreferredLanguage(Locale.forLanguageTag(parts[0].trim()), q));
        }
      }
    }
    // stable sort keeps the given order among equal q values
    Collections.sort(prefs);
    List<Locale> locales = new ArrayList<Locale>(prefs.size());
    for (PreferredLanguage p : prefs) {
      locales.add(p.getLocale());
    }
    return locales.iterator();
  }

  public Locale getContentLanguage() {
    String v = getHeader("Content-Language");
    // Only the first Content-Language value is read, trimmed and turned into a Locale.
    return v == null ? null : Locale.forLanguageTag(v.trim());
  }

  public void setContentLanguage(Locale locale) {
    // Null removes the header instead of writing an empty value.
    if (locale == null) {
      removeHeader("Content-Language");
    } else {
      setHeader("Content-Language", locale.toLanguageTag());
    }
  }

  // ------------------------------------------------------------------ content

  public String getContentType() {
    return getHeader("Content-Type");
  }

  public void setContentType(String type) {
    if (type == null) {
      removeHeader("Content-Type");
    } else {
      setHeader("Content-Type", type);
    }
  }

  public int getContentLength() {
    // A count of bytes, not characters: a UTF-8 body "é" has length 2.
    return content == null ? 0 : content.length;
  }

  /**
   * Content-Length is always written from the body set by setContent, so the given length is not
   * kept.
   */
  public void setContentLength(int length) {
    // The length given is discarded, but a committed message still throws.
    checkCommitted();
  }

  public String getCharacterEncoding() {
    String type = getContentType();
    if (type != null) {
      // For "text/plain; charset=\"ISO-8859-1\"" the result is ISO-8859-1; a charset in the type
      // wins over one set by setCharacterEncoding.
      for (String p : type.split(";")) {
        p = p.trim();
        if (p.regionMatches(true, 0, "charset=", 0, 8)) {
          String cs = p.substring(8).trim();
          // Quotes are removed by dropping the first and last characters of the value.
          return cs.startsWith("\"") ? cs.substring(1, cs.length() - 1) : cs;
        }
      }
    }
    return characterEncoding;
  }

  public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
    // Null is allowed and clears the encoding; an unsupported name throws before anything changes.
    if (enc != null && !Charset.isSupported(enc)) {
      throw new UnsupportedEncodingException(enc);
    }
    this.characterEncoding = enc;
  }

  private Charset charset() {
    String enc = getCharacterEncoding();
    try {
      // Unknown or illegal names fall back to UTF-8 rather than throwing; RuntimeException covers
      // both illegal-name and unsupported-charset errors.
      return enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc);
    } catch (RuntimeException e) {
      return StandardCharsets.UTF_8;
    }
  }

  private static boolean isText(String type) {
    if (type == null) return false;
    // Only the media type before the first ";" is compared, lower-cased, so "Application/SDP; x=1"
    // counts as text.
    String t = type.split(";")[0].trim().toLowerCase(Locale.ENGLISH);
    return t.startsWith("text/") || t.equals("application/sdp") || t.endsWith("+xml")
        || t.equals("application/xml") || t.endsWith("json");
  }

  /**
   * Text for text types (text/*, SDP, XML, JSON), the bytes otherwise; null without body.
   */
  public Object getContent() throws IOException, UnsupportedEncodingException {
    if (content == null) return null;
    if (isText(getContentType())) {
      // Text types are decoded with charset(); for other types a copy of the bytes is returned, so
      // the caller cannot alter the body.
      return new String(content, charset());
    }
    return content.clone();
  }

  public byte[] getRawContent() throws IOException {
    return content == null ? null : content.clone();
  }

  /**
   * Sets the body from a String (encoded by the charset of the type, else the character encoding,
   * else UTF-8) or a byte[], and the Content-Type.
   */
  public void setContent(Object body, String type) throws UnsupportedEncodingException {
    checkCommitted();
    // The type is set before the body is encoded, so a charset in the new type applies to a String
    // body.
    if (type != null) setContentType(type);
    if (body == null) {
      content = null;
    } else if (body instanceof byte[]) {
      // The caller's array is copied; later changes to it do not reach the message.
      content = ((byte[]) body).clone();
    } else if (body instanceof String) {
      String enc = getCharacterEncoding();
      // Checked here because charset() would otherwise fall back to UTF-8 without telling the
      // caller.
      if (enc != null && !Charset.isSupported(enc)) {
        throw new UnsupportedEncodingException(enc);
      }
      content = ((String) body).getBytes(charset());
    } else {
      throw new IllegalArgumentException("content must be a String or a byte[]: " + body.getClass());
    }
  }

  /**
   * The body as it came off the wire (parser).
   */
  public void setRawContent(byte[] bytes) {
    // The parser's bytes are kept without copying; an empty body becomes null, so getContent
    // returns null for it.
    this.content = bytes == null || bytes.length == 0 ? null : bytes;
  }

  // ------------------------------------------------------------------ attributes

  public Object getAttribute(String name) {
    // Null names are rejected, the same as in setAttribute.
    if (name == null) throw new NullPointerException("attribute name");
    return attributes == null ? null : attributes.get(name);
  }

  public Enumeration<String> getAttributeNames() {
    if (attributes == null) {
      return Collections.emptyEnumeration();
    }
    // Enumerates a copy of the names, so removing attributes while enumerating does not disturb
    // it.
    return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
  }

  public void setAttribute(String name, Object value) {
    if (name == null || value == null) throw new NullPointerException("attribute name or value");
    // The map is made on the first set and stays null for messages that never get attributes.
    if (attributes == null) attributes = new HashMap<String, Object>();
    attributes.put(name, value);
  }

  public void removeAttribute(String name) {
    // Does nothing when no attribute was ever set.
    if (attributes != null) attributes.remove(name);
  }

  // ------------------------------------------------------------------ sessions

  public SipSession getSession() {
    return session;
  }

  public SipSession getSession(boolean create) {
    // The create flag has no effect: the result is whatever setSipSession last gave, possibly
    // null.
    return session;
  }

  public SipApplicationSession getApplicationSession() {
    // Reached through the session, so a message without a session has no application session.
    return session == null ? null : session.getApplicationSession();
  }

  public SipApplicationSession getApplicationSession(boolean create) {
    return getApplicationSession();
  }

  // ------------------------------------------------------------------ addresses and transport

  public String getTransport() {
    return transport;
  }

  public boolean isSecure() {
    // TLS and WSS count as secure, case ignored; every other transport or none does not.
    return "TLS".equalsIgnoreCase(transport) || "WSS".equalsIgnoreCase(transport);
  }

  public String getRemoteAddr() {
    // getHostAddress gives the numeric address text without a name lookup.
    return remoteAddress == null ? null : remoteAddress.getAddress().getHostAddress();
  }

  public int getRemotePort() {
    // -1 when no remote address is set.
    return remoteAddress == null ? -1 : remoteAddress.getPort();
  }

  public String getLocalAddr() {
    return initialInformation.getLocalAddr(localAddress);
  }

  public int getLocalPort() {
    return initialInformation.getLocalPort(localAddress);
  }

  public String getInitialRemoteAddr() {
    return initialInformation.getInitialRemoteAddr(getRemoteAddr());
  }

  public int getInitialRemotePort() {
    return initialInformation.getInitialRemotePort(getRemotePort());
  }

  public String getInitialTransport() {
    return initialInformation.getInitialTransport(getTransport());
  }

  public boolean isCommitted() {
    return committed;
  }

  // ------------------------------------------------------------------ security: not known here

  public String getRemoteUser() {
    // No authentication state is kept on the message, so these three always report no user and no
    // role.
    return null;
  }

  public java.security.Principal getUserPrincipal() {
    return null;
  }

  public boolean isUserInRole(String role) {
    return false;
  }

  /**
   * Bytes of the body for a reader or stream.
   */
  protected byte[] contentBytes() {
    // Gives an empty array rather than null when there is no body; it returns the internal array
    // itself, not a copy, so callers must not change it.
    return content == null ? new byte[0] : content;
  }
}
