package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.CanaryConstants;
import com.bea.wcp.sip.engine.server.header.HeaderCSeq;
import com.bea.wcp.sip.engine.server.header.HeaderVia;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.sip.Address;
import javax.servlet.sip.Proxy;
import javax.servlet.sip.ProxyBranch;
import javax.servlet.sip.Rel100Exception;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

/**
 * A SIP response. One made from a request carries the request's Via, From, To, Call-ID and CSeq
 * (RFC 3261 8.2.6.2), a To tag when the status is above 100 and the request had none, and for a
 * dialog-creating request answered with 101-299 its Record-Route (12.1.1).
 */
public class SipServletResponseImpl extends SipServletMessageImpl implements SipServletResponse {

  private static final long serialVersionUID = 1L;

  private static final Map<Integer, String> REASONS = new HashMap<Integer, String>();
  static {
    Object[] r = {100, "Trying", 180, "Ringing", 181, "Call Is Being Forwarded", 182, "Queued",
        183, "Session Progress", 199, "Early Dialog Terminated", 200, "OK", 202, "Accepted",
        204, "No Notification", 300, "Multiple Choices", 301, "Moved Permanently",
        302, "Moved Temporarily", 305, "Use Proxy", 380, "Alternative Service", 400, "Bad Request",
        401, "Unauthorized", 402, "Payment Required", 403, "Forbidden", 404, "Not Found",
        405, "Method Not Allowed", 406, "Not Acceptable", 407, "Proxy Authentication Required",
        408, "Request Timeout", 410, "Gone", 412, "Conditional Request Failed",
        413, "Request Entity Too Large", 414, "Request-URI Too Long", 415, "Unsupported Media Type",
        416, "Unsupported URI Scheme", 417, "Unknown Resource-Priority", 420, "Bad Extension",
        421, "Extension Required", 422, "Session Interval Too Small", 423, "Interval Too Brief",
        428, "Use Identity Header", 429, "Provide Referrer Identity", 430, "Flow Failed", 433, "Anonymity Disallowed",
        436, "Bad Identity-Info", 437, "Unsupported Certificate", 438, "Invalid Identity Header",
        439, "First Hop Lacks Outbound Support", 470, "Consent Needed",
        480, "Temporarily Unavailable", 481, "Call/Transaction Does Not Exist",
        482, "Loop Detected", 483, "Too Many Hops", 484, "Address Incomplete", 485, "Ambiguous",
        486, "Busy Here", 487, "Request Terminated", 488, "Not Acceptable Here", 489, "Bad Event",
        491, "Request Pending", 493, "Undecipherable", 494, "Security Agreement Required",
        500, "Server Internal Error", 501, "Not Implemented", 502, "Bad Gateway",
        503, "Service Unavailable", 504, "Server Time-out", 505, "Version Not Supported",
        513, "Message Too Large", 580, "Precondition Failure", 600, "Busy Everywhere",
        603, "Decline", 604, "Does Not Exist Anywhere", 606, "Not Acceptable"};
    for (int i = 0; i < r.length; i += 2) {
      REASONS.put((Integer) r[i], (String) r[i + 1]);
    }
  }

  private int status;
  private String reasonPhrase;
  private SipServletRequestImpl request;
  /** the proxy branch a response came on */
  private transient ProxyBranch proxyBranch;

  public SipServletResponseImpl() {
  }

  /**
   * A response read off the wire; the parser fills the headers.
   */
  public SipServletResponseImpl(int status, String reasonPhrase) {
    this.status = status;
    this.reasonPhrase = reasonPhrase;
  }

  public SipServletResponseImpl(SipServletRequestImpl req, int status) {
    this(req, status, null);
  }

  public SipServletResponseImpl(SipServletRequestImpl req, int status, String reasonPhrase) {
    this.request = req;
    this.status = status;
    this.reasonPhrase = reasonPhrase != null ? reasonPhrase : getDefaultReasonPhrase(status);
    List<Object> vias = req.values("via");
    if (vias != null) {
      for (Object via : vias) {
        addValue("Via", via instanceof HeaderVia ? ((HeaderVia) via).clone() : via.toString(), false);
      }
    }
    setAddressHeader("From", (Address) req.getFrom().clone());
    Address to = (Address) req.getTo().clone();
    if (status > 100 && to.getParameter("tag") == null) {
      to.setParameter("tag", req.getResponseToTag());
    }
    setAddressHeader("To", to);
    setValue("Call-ID", req.getCallId());
    HeaderCSeq cseq = req.getCSeq();
    setValue("CSeq", new HeaderCSeq(cseq.getNumber(), cseq.getMethod()));
    if (status == 100 && req.getHeader("Timestamp") != null) {
      setValue("Timestamp", req.getHeader("Timestamp"));
    }
    if (status > 100 && status < 300 && isDialogCreating(req.getMethod())) {
      List<Object> rr = req.values("record-route");
      if (rr != null) {
        for (Object r : rr) {
          addValue("Record-Route", r instanceof AddressImpl ? ((AddressImpl) r).clone() : r.toString(), false);
        }
      }
    }
    this.transport = req.transport;
    this.remoteAddress = req.remoteAddress;
    this.localAddress = req.localAddress;
    this.session = req.session;
    this.initialInformation = req.initialInformation;
  }

  private static boolean isDialogCreating(String method) {
    return "INVITE".equals(method) || "SUBSCRIBE".equals(method) || "REFER".equals(method)
        || "NOTIFY".equals(method);
  }

  /**
   * The RFC 3261 reason phrase of a status code; "Unknown" for codes it does not name.
   */
  public static String getDefaultReasonPhrase(int status) {
    String reason = REASONS.get(status);
    return reason == null ? "Unknown" : reason;
  }

  public boolean isRequest() {
    return false;
  }

  /**
   * The method of the request this response answers (CSeq).
   */
  public String getMethod() {
    HeaderCSeq cseq = getCSeq();
    return cseq == null ? null : cseq.getMethod();
  }

  protected void writeStartLine(StringBuilder sb) {
    sb.append(SIP_VERSION).append(' ').append(status).append(' ').append(reasonPhrase == null ? "" : reasonPhrase);
  }

  protected void copyFrom(SipServletMessageImpl other) {
    super.copyFrom(other);
    SipServletResponseImpl res = (SipServletResponseImpl) other;
    this.status = res.status;
    this.reasonPhrase = res.reasonPhrase;
  }

  // ------------------------------------------------------------------ status

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    setStatus(status, null);
  }

  public void setStatus(int status, String reasonPhrase) {
    checkCommitted();
    if (status < 100 || status > 699) {
      throw new IllegalArgumentException("status code out of range: " + status);
    }
    this.status = status;
    this.reasonPhrase = reasonPhrase != null ? reasonPhrase : getDefaultReasonPhrase(status);
  }

  public String getReasonPhrase() {
    return reasonPhrase;
  }

  public SipServletRequest getRequest() {
    return request;
  }

  public void setRequest(SipServletRequestImpl request) {
    this.request = request;
  }

  public boolean isSuccessResponse() {
    return status >= 200 && status < 300;
  }

  // ------------------------------------------------------------------ product members

  /**
   * No response here is forged: the 408s and 481s a client transaction makes and a proxy
   * branch's own 503/408 go to their user without passing the INVITE client transaction's ACK.
   */
  public boolean isForgedResponse() {
    return false;
  }

  /**
   * No response is a virtual branch's: a proxying application that answers the request itself
   * makes its transaction the UA core's (send).
   */
  public boolean isVirtualBranchResponse() {
    return false;
  }

  /**
   * The RSeq number (RFC 3262), or -1.
   */
  public long getRSeq() {
    String rseq = getHeader("RSeq");
    if (rseq == null) return -1;
    try {
      return Long.parseLong(rseq.trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * The app-session parameter (sipappsessionid) of the top Via, which this server's own request
   * carried out.
   */
  public String getAppSessionParam() {
    Object via = getHeaderValueLN("via");
    return via instanceof HeaderVia ? ((HeaderVia) via).getParameter(CanaryConstants.PNAME_APPSESSION) : null;
  }

  public boolean containsRequire100rel() {
    ListIterator<String> it = getHeaders("Require");
    while (it.hasNext()) {
      if ("100rel".equalsIgnoreCase(it.next().trim())) return true;
    }
    return false;
  }

  /**
   * A reliable provisional response: 101-199 with Require: 100rel.
   */
  public boolean isRel100() {
    return status > 100 && status < 200 && containsRequire100rel();
  }

  /**
   * "rseq cseq method": the RAck value of the PRACK that acknowledges this response.
   */
  public String getPrackKey() {
    HeaderCSeq cseq = getCSeq();
    return getRSeq() + " " + (cseq == null ? "" : cseq.getNumber() + " " + cseq.getMethod());
  }

  /**
   * True when the body is an SDP offer or answer.
   */
  public boolean hasSdp() {
    String type = getContentType();
    return getContentLength() > 0 && type != null
        && type.split(";")[0].trim().equalsIgnoreCase("application/sdp");
  }

  // ------------------------------------------------------------------ SipServletResponse

  /**
   * The ACK of a 2xx to an INVITE (RFC 3261 13.2.2.4): Request-URI from the Contact, route set
   * from the Record-Route in reverse, the CSeq number of the INVITE and a new branch.
   */
  public SipServletRequest createAck() {
    return createAck(getFrom(), getTo());
  }

  /**
   * The ACK of a 2xx to an INVITE with the given From and To, as a proxy that ends the dialog
   * sends it for the party that did not.
   */
  public SipServletRequest createAck(Address from, Address to) {
    if (request == null || !"INVITE".equals(getMethod()) || !isSuccessResponse()) {
      throw new IllegalStateException("ACK only for a 2xx response to an INVITE");
    }
    SipServletRequestImpl ack = new SipServletRequestImpl(request, from, to, "ACK");
    try {
      Address contact = getAddressHeader("Contact");
      if (contact != null) {
        ack.setRequestURI(contact.getURI().clone());
      }
      ack.removeHeader("Route");
      List<Address> routes = new ArrayList<Address>();
      for (ListIterator<Address> it = getAddressHeaders("Record-Route"); it.hasNext();) {
        routes.add(it.next());
      }
      Collections.reverse(routes);
      for (Address r : routes) {
        ack.addAddressHeader("Route", (Address) r.clone(), false);
      }
    } catch (ServletParseException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    Object via = ack.getHeaderValueLN("via");
    if (via instanceof HeaderVia) {
      ((HeaderVia) via).setBranch(com.bea.wcp.sip.util.IDUtils.createDummyBranch());
    }
    return ack;
  }

  public SipServletRequest createPrack() throws Rel100Exception {
    if (status <= 100 || status >= 200) {
      throw new Rel100Exception(Rel100Exception.NOT_1XX);
    }
    if (!"INVITE".equals(getMethod())) {
      throw new Rel100Exception(Rel100Exception.NOT_INVITE);
    }
    if (!isRel100()) {
      throw new Rel100Exception(Rel100Exception.NOT_100rel);
    }
    throw new UnsupportedOperationException("PRACK takes its CSeq from the dialog's session");
  }

  /**
   * The transaction of the request this responds to.
   */
  public Transaction getTransaction() {
    return request == null ? null : request.getTransaction();
  }

  /**
   * Sends the response through the server transaction of its request.
   */
  public void send() throws IOException {
    if (isCommitted()) {
      throw new IllegalStateException("response already sent");
    }
    Transaction txn = getTransaction();
    if (!(txn instanceof ServerTransaction)) {
      throw new IllegalStateException("no server transaction to send " + summary());
    }
    if (getSessionImpl() != null) {
      getSessionImpl().sendResponseInUsages(this);
      if (txn.getTransactionUser() == null) {
        // a servlet answering is the UA core: the session follows the dialog as it answers
        ((ServerTransaction) txn).setUser(UaCore.getInstance());
      }
    }
    if (!((ServerTransaction) txn).send(this)) {
      throw new IllegalStateException("transaction " + txn.getKey() + " cannot send " + summary());
    }
  }

  public void sendReliably() throws Rel100Exception {
    throw new UnsupportedOperationException("responses are sent by the transaction layer");
  }

  public Iterator<String> getChallengeRealms() {
    List<String> realms = new ArrayList<String>();
    for (String name : new String[] {"WWW-Authenticate", "Proxy-Authenticate"}) {
      for (ListIterator<String> it = getHeaders(name); it.hasNext();) {
        String h = it.next();
        int i = h.toLowerCase(Locale.ENGLISH).indexOf("realm=");
        if (i >= 0) {
          String rest = h.substring(i + 6).trim();
          if (rest.startsWith("\"")) {
            int end = rest.indexOf('"', 1);
            realms.add(end < 0 ? rest.substring(1) : rest.substring(1, end));
          } else {
            int end = rest.indexOf(',');
            realms.add((end < 0 ? rest : rest.substring(0, end)).trim());
          }
        }
      }
    }
    return realms.iterator();
  }

  /**
   * Whether the response belongs to an application written to SIP Servlet 1.0 (JSR 116), as
   * its application's context tells.
   */
  public boolean isJsr116Application() {
    SipSessionImpl s = getSessionImpl();
    Object sas = s == null ? null : s.getApplicationSession();
    CanaryContext context = sas instanceof SipApplicationSessionImpl ? ((SipApplicationSessionImpl) sas).getContext() : null;
    return context != null && context.isJsr116Application();
  }

  /** The proxy of the branch this response came on, or null. */
  public Proxy getProxy() {
    return proxyBranch == null ? null : proxyBranch.getProxy();
  }

  public ProxyBranch getProxyBranch() {
    return proxyBranch;
  }

  public void setProxyBranch(ProxyBranch proxyBranch) {
    this.proxyBranch = proxyBranch;
  }

  public boolean isBranchResponse() {
    return false;
  }

  /** SIP bodies are set with setContent. */
  public ServletOutputStream getOutputStream() throws IOException {
    return null;
  }

  public PrintWriter getWriter() throws IOException {
    return null;
  }

  // ------------------------------------------------------------------ ServletResponse

  public void setCharacterEncoding(String enc) {
    try {
      super.setCharacterEncoding(enc);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public void setContentLengthLong(long length) {
    setContentLength((int) length);
  }

  public void setBufferSize(int size) {
  }

  public int getBufferSize() {
    return 0;
  }

  public void flushBuffer() throws IOException {
  }

  public void resetBuffer() {
  }

  public void reset() {
    checkCommitted();
    content = null;
  }

  public void setLocale(Locale locale) {
    setContentLanguage(locale);
  }

  public Locale getLocale() {
    Locale l = getContentLanguage();
    return l == null ? Locale.getDefault() : l;
  }
}
