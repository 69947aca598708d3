/*
 * Turns the bytes of one SIP message into a request or response object. parse skips leading CRLFs,
 * finds the empty line that ends the head, unfolds the head into logical lines, builds the message
 * from the start line, adds each header value through SipServletMessageImpl, and then copies the
 * body. Content-Length is taken out instead of being added as a header, and it fixes the body's
 * size. In strict mode checkMandatory then rejects a message that lacks the core headers. Format
 * faults raise SipEngineException, and a short body raises IOException.
 */
package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.engine.SipEngineException;
import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;
import com.bea.wcp.sip.engine.server.URIImpl;
import com.bea.wcp.sip.engine.server.header.HeaderVia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.sip.ServletParseException;

/**
 * Reads a SIP message (RFC 3261 7) from bytes: the start line, the headers (folded lines joined,
 * compact names expanded, comma-separated values of multi-valued headers split) and the body,
 * whose length Content-Length gives. Lines may end in CRLF or a bare LF. The message is written
 * back by {@link SipServletMessageImpl#getBytes()}.
 */
public final class SipMessageParser {

  /**
   * Only static methods, so there are no instances.
   */
  private SipMessageParser() {
  }

  /**
   * @throws SipEngineException when the text is no well-formed SIP message
   * @throws IOException when the body is shorter than its Content-Length
   */
  public static SipServletMessageImpl parse(byte[] bytes) throws IOException, SipEngineException {
    return parse(bytes, 0, bytes.length);
  }

  public static SipServletMessageImpl parse(byte[] bytes, int offset, int length)
      throws IOException, SipEngineException {
    // Bytes handed in this way count as wire bytes, so the mandatory headers are checked.
    return parse(bytes, offset, length, true);
  }

  /**
   * @param strict check the headers every message on the wire has (a message the container made
   *     and stored may not have them yet)
   */
  public static SipServletMessageImpl parse(byte[] bytes, int offset, int length, boolean strict)
      throws IOException, SipEngineException {
    int end = offset + length;
    int pos = offset;
    // CRLFs before the start line are keep-alives (RFC 3261 7.5)
    while (pos < end && (bytes[pos] == '\r' || bytes[pos] == '\n')) pos++;
    // If no empty line is found, the whole rest is head and the body is empty.
    int headEnd = end;
    int bodyStart = end;
    // An empty line is an LF, an optional CR, then another LF. For "...x\r\n\r\nbody", the LF at i
    // is followed by CR and LF, so headEnd is i and bodyStart is the byte after the second LF.
    for (int i = pos; i < end; i++) {
      if (bytes[i] == '\n') {
        int j = i + 1;
        if (j < end && bytes[j] == '\r') j++;
        if (j < end && bytes[j] == '\n') {
          headEnd = i;
          bodyStart = j + 1;
          break;
        }
        // An LF at the very end, or LF then CR at the end, ends the head with no body.
        if (j >= end) {
          headEnd = i;
          bodyStart = end;
          break;
        }
      }
    }
    String head = new String(bytes, pos, headEnd - pos, StandardCharsets.UTF_8);
    List<String> lines = unfold(head);
    if (lines.isEmpty()) {
      throw new SipEngineException("empty SIP message");
    }
    SipServletMessageImpl msg = startLine(lines.get(0));
    Integer contentLength = null;
    for (int i = 1; i < lines.size(); i++) {
      String line = lines.get(i);
      int colon = line.indexOf(':');
      // A colon at position 0 means an empty header name, which is rejected like a missing colon.
      if (colon <= 0) {
        throw new SipEngineException("malformed header line: " + line);
      }
      String name = line.substring(0, colon).trim();
      String value = line.substring(colon + 1).trim();
      String lower = SipServletMessageImpl.toLowerName(name);
      if ("content-length".equals(lower)) {
        try {
          // If Content-Length appears more than once, the last value wins.
          contentLength = Integer.valueOf(value);
        } catch (NumberFormatException e) {
          throw new SipEngineException("invalid Content-Length: " + value);
        }
        continue;
      }
      try {
        for (String v : SipServletMessageImpl.splitValues(lower, value)) {
          msg.addHeader(name, v);
        }
      } catch (IllegalArgumentException e) {
        throw new SipEngineException("invalid " + name + " header: " + e.getMessage());
      }
    }
    // For example, with 120 bytes after the head, Content-Length 100 gives a 100-byte body and the
    // rest is ignored, while 150 throws. With no Content-Length, all 120 bytes are the body.
    int available = end - bodyStart;
    int bodyLength = contentLength == null ? available : contentLength.intValue();
    if (bodyLength > available) {
      throw new IOException("body shorter than Content-Length " + bodyLength + ": " + available);
    }
    // A zero length sets no content at all.
    if (bodyLength > 0) {
      byte[] body = new byte[bodyLength];
      System.arraycopy(bytes, bodyStart, body, 0, bodyLength);
      msg.setRawContent(body);
    }
    if (strict) {
      checkMandatory(msg);
    }
    return msg;
  }

  private static List<String> unfold(String head) {
    List<String> lines = new ArrayList<String>();
    // Blank lines are dropped. A line starting with a space or tab is joined to the previous one
    // with a single space; if it is the first line, it stands alone.
    for (String raw : head.split("\r?\n")) {
      if (raw.length() == 0) continue;
      if ((raw.charAt(0) == ' ' || raw.charAt(0) == '\t') && !lines.isEmpty()) {
        int last = lines.size() - 1;
        lines.set(last, lines.get(last) + " " + raw.trim());
      } else {
        lines.add(raw);
      }
    }
    return lines;
  }

  private static SipServletMessageImpl startLine(String line) throws SipEngineException {
    // The line is split into at most three parts so a reason phrase keeps its spaces: "SIP/2.0 180
    // Ringing Now" gives "SIP/2.0", "180" and "Ringing Now".
    String[] parts = line.trim().split(" +", 3);
    if (parts.length < 2) {
      throw new SipEngineException("malformed start line: " + line);
    }
    // The message is a response when the first token starts with "SIP/" in any case.
    if (parts[0].regionMatches(true, 0, "SIP/", 0, 4)) {
      checkVersion(parts[0], line);
      int status;
      try {
        status = Integer.parseInt(parts[1]);
      } catch (NumberFormatException e) {
        throw new SipEngineException("malformed status code: " + line);
      }
      if (status < 100 || status > 699) {
        throw new SipEngineException("status code out of range: " + line);
      }
      // A missing reason phrase becomes the empty string.
      return new SipServletResponseImpl(status, parts.length > 2 ? parts[2] : "");
    }
    // A request needs exactly a method, a Request-URI and a version.
    if (parts.length != 3) {
      throw new SipEngineException("malformed request line: " + line);
    }
    checkVersion(parts[2], line);
    try {
      return new SipServletRequestImpl(parts[0], URIImpl.parse(parts[1]));
    } catch (ServletParseException e) {
      throw new SipEngineException("malformed Request-URI: " + line);
    }
  }

  private static void checkVersion(String version, String line) throws SipEngineException {
    if (!SipServletMessageImpl.SIP_VERSION.equalsIgnoreCase(version)) {
      throw new SipEngineException("unsupported SIP version: " + line);
    }
  }

  /**
   * RFC 3261 8.1.1: To, From, CSeq, Call-ID and Via; From, To and the Vias must parse, and a
   * request's CSeq method must be its own.
   */
  private static void checkMandatory(SipServletMessageImpl msg) throws SipEngineException {
    for (String name : new String[] {"To", "From", "CSeq", "Call-ID", "Via"}) {
      if (msg.getHeader(name) == null) {
        throw new SipEngineException("missing " + name + " header");
      }
    }
    try {
      // The parsed values are discarded; only a parse failure matters here.
      msg.getAddressHeader("From");
      msg.getAddressHeader("To");
    } catch (ServletParseException e) {
      throw new SipEngineException("invalid From or To: " + e.getMessage());
    }
    try {
      for (ListIterator<String> it = msg.getHeaders("Via"); it.hasNext();) {
        new HeaderVia(it.next(), true).validateVia(msg.isRequest());
      }
    } catch (ServletParseException e) {
      throw new SipEngineException("invalid Via: " + e.getMessage());
    }
    // The cast holds because isRequest was checked first.
    if (msg.isRequest() && !msg.getMethod().equals(((SipServletRequestImpl) msg).getCSeq().getMethod())) {
      throw new SipEngineException("CSeq method differs from the request method");
    }
  }
}
