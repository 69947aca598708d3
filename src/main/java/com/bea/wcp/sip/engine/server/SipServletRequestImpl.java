package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.CanaryConstants;
import com.bea.wcp.sip.engine.SipEngineException;
import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.server.ar.ContainerProcessInternalRequest;
import com.bea.wcp.sip.engine.server.ar.WlssSipApplicationRouterInfo;
import com.bea.wcp.sip.engine.server.header.HeaderCSeq;
import com.bea.wcp.sip.engine.server.header.HeaderField;
import com.bea.wcp.sip.engine.server.header.HeaderUtils;
import com.bea.wcp.sip.engine.server.header.HeaderVia;
import com.bea.wcp.sip.engine.server.proxy.ProxyImpl;
import com.bea.wcp.sip.util.IDUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.sip.Address;
import javax.servlet.sip.AuthInfo;
import javax.servlet.sip.B2buaHelper;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.Proxy;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TooManyHopsException;
import javax.servlet.sip.URI;
import javax.servlet.sip.ar.SipApplicationRoutingDirective;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;

/**
 * A SIP request: method, Request-URI and the routing state the container keeps beside the
 * message (popped route, routing directive, region, subscriber, initial flag).
 * Sending belongs to the transaction layer.
 */
public class SipServletRequestImpl extends SipServletMessageImpl implements SipServletRequest {

  private static final long serialVersionUID = 1L;

  /** methods listed by addDefaultAllow */
  private static final String DEFAULT_ALLOW =
      "INVITE, ACK, BYE, CANCEL, OPTIONS, INFO, PRACK, UPDATE, SUBSCRIBE, NOTIFY, REFER, MESSAGE, PUBLISH, REGISTER";

  private String method;
  private URI requestURI;
  private Address poppedRoute;
  private boolean initial;
  private SipApplicationRoutingDirective routingDirective;
  private SipApplicationRoutingRegion region;
  private URI subscriberURI;
  private Serializable stateInfo;
  private String responseToTag;
  private SipServletResponseImpl finalResponse;
  private int retryCount;
  private transient JoinReplacesHeaderInfo joinReplacesHeaderInfo;
  /** kept by the transaction, which links itself again when read back */
  private transient Transaction transaction;
  /** what the application router returned for this initial request */
  private transient WlssSipApplicationRouterInfo routerInfo;
  /** the servlet found for this initial request through the application router */
  private transient CanaryServlet arFoundServlet;
  private transient Connection connection;
  /** the proxy of a received request, or of the branch this request is sent on */
  private transient Proxy proxy;
  /** for an ACK or a CANCEL: the INVITE it belongs to */
  private transient SipServletRequestImpl invite;
  private transient ForkingContextImpl forkingContext;

  public SipServletRequestImpl() {
  }

  public SipServletRequestImpl(String method, URI requestURI) {
    this.method = method;
    this.requestURI = requestURI;
  }

  /**
   * A request in the transaction of orig (ACK of a non-2xx final response, CANCEL): the
   * Request-URI, Call-ID, CSeq number, top Via and Route headers of orig (RFC 3261 9.1, 17.1.1.3),
   * with the given From and To and Max-Forwards 70.
   */
  public SipServletRequestImpl(SipServletRequestImpl orig, Address from, Address to, String method) {
    this.method = method;
    this.requestURI = orig.requestURI == null ? null : orig.requestURI.clone();
    Object via = orig.getHeaderValueLN("via");
    if (via != null) {
      addValue("Via", via instanceof HeaderVia ? ((HeaderVia) via).clone() : via.toString(), false);
    }
    setAddressHeader("From", (Address) from.clone());
    setAddressHeader("To", (Address) to.clone());
    setValue("Call-ID", orig.getCallId());
    setValue("CSeq", new HeaderCSeq(orig.getCSeqNumber(), method));
    setValue("Max-Forwards", "70");
    List<Object> routes = orig.values("route");
    if (routes != null) {
      for (Object r : routes) {
        addValue("Route", r instanceof AddressImpl ? ((AddressImpl) r).clone() : r.toString(), false);
      }
    }
    this.transport = orig.transport;
    this.remoteAddress = orig.remoteAddress;
    this.localAddress = orig.localAddress;
    this.session = orig.session;
    this.invite = orig;
  }

  /**
   * A request within the dialog of a session: the Request-URI is the session's remote target
   * (else the URI of To), with the session's route set. The caller sets Call-ID and CSeq. The ACK
   * of a 2xx (inv200 given) goes out on the connection of that INVITE's transaction.
   */
  public SipServletRequestImpl(SipSessionImpl session, String method, Address from, Address to,
      ClientTransaction inv200) {
    this.method = method;
    URI target = session.getRemoteTarget();
    this.requestURI = (target != null ? target : to.getURI()).clone();
    setAddressHeader("From", (Address) from.clone());
    setAddressHeader("To", (Address) to.clone());
    for (Address route : session.getRouteSet()) {
      addValue("Route", ((AddressImpl) route).clone(), false);
    }
    this.session = session;
    if (inv200 != null) {
      this.connection = inv200.getConnection();
    }
  }

  public boolean isRequest() {
    return true;
  }

  public String getMethod() {
    return method;
  }

  protected void writeStartLine(StringBuilder sb) {
    sb.append(method).append(' ').append(requestURI).append(' ').append(SIP_VERSION);
  }

  protected void copyFrom(SipServletMessageImpl other) {
    super.copyFrom(other);
    SipServletRequestImpl req = (SipServletRequestImpl) other;
    this.method = req.method;
    this.requestURI = req.requestURI;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeBoolean(initial);
    out.writeObject(poppedRoute == null ? null : poppedRoute.toString());
    out.writeObject(routingDirective);
    out.writeObject(region);
    out.writeObject(subscriberURI == null ? null : subscriberURI.toString());
    out.writeObject(stateInfo);
    out.writeObject(responseToTag);
    out.writeInt(retryCount);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    initial = in.readBoolean();
    String popped = (String) in.readObject();
    poppedRoute = popped == null ? null : new AddressImpl(popped);
    routingDirective = (SipApplicationRoutingDirective) in.readObject();
    region = (SipApplicationRoutingRegion) in.readObject();
    String subscriber = (String) in.readObject();
    try {
      subscriberURI = subscriber == null ? null : URIImpl.parse(subscriber);
    } catch (ServletParseException e) {
      throw new IOException(e.getMessage(), e);
    }
    stateInfo = (Serializable) in.readObject();
    responseToTag = (String) in.readObject();
    retryCount = in.readInt();
  }

  // ------------------------------------------------------------------ Request-URI and routes

  public URI getRequestURI() {
    return requestURI;
  }

  public void setRequestURI(URI uri) {
    if (uri == null) throw new NullPointerException("Request-URI");
    this.requestURI = uri;
  }

  /**
   * The Request-URI as a SIP URI, or null for other schemes.
   */
  public SipURI getTargetAddress() {
    return requestURI instanceof SipURI ? (SipURI) requestURI : null;
  }

  public void pushRoute(Address route) {
    addAddressHeader("Route", (Address) route.clone(), true);
  }

  public void pushRoute(SipURI uri) {
    addAddressHeader("Route", new AddressImpl(uri.clone()), true);
  }

  public void pushPath(Address path) {
    addAddressHeader("Path", (Address) path.clone(), true);
  }

  /**
   * Replaces the Route headers with (copies of) the values of a route set.
   */
  public void setRoute(HeaderField routeSet) {
    removeHeader("Route");
    for (Iterator<Object> it = routeSet.iterator(); it.hasNext();) {
      Object r = it.next();
      addValue("Route", r instanceof AddressImpl ? ((AddressImpl) r).clone() : r.toString(), false);
    }
  }

  /**
   * Replaces the Contact with the given address.
   */
  public void setContact(Address contact) {
    setAddressHeader("Contact", contact);
  }

  /**
   * The URI of the top Route when it is a SIP URI, else null.
   */
  public SipURI getTopRoute() {
    Address top = address0("route");
    return top != null && top.getURI() instanceof SipURI ? (SipURI) top.getURI() : null;
  }

  /**
   * Whether the URI addresses this server (one of its listen or public addresses).
   */
  public boolean isLocalRequest(SipURI uri) {
    SipService service = SipService.getService();
    return uri != null && service != null && service.getSipServer().getLocalTransport().isLocalServer(uri);
  }

  /**
   * Whether the top Route is a route of this server that carries the application router's
   * information (the route an application chain sends a request back to this server by).
   */
  public boolean containInternalRoute() {
    SipURI top = getTopRoute();
    return top != null && top.getParameter("appName") != null && isLocalRequest(top);
  }

  public WlssSipApplicationRouterInfo getSipApplicationRouterInfo() {
    return routerInfo;
  }

  public void setSipApplicationRouterInfo(WlssSipApplicationRouterInfo routerInfo) {
    this.routerInfo = routerInfo;
  }

  public CanaryServlet getARFoundServlet() {
    return arFoundServlet;
  }

  public void setARFoundServlet(CanaryServlet servlet) {
    this.arFoundServlet = servlet;
  }

  /**
   * Removes the top Route and returns its URI when it is a SIP URI.
   */
  public SipURI popTopRoute() {
    SipURI top = getTopRoute();
    List<Object> routes = values("route");
    if (routes != null && !routes.isEmpty()) {
      routes.remove(0);
    }
    return top;
  }

  private Address address0(String lowerName) {
    List<Object> v = values(lowerName);
    if (v == null || v.isEmpty()) return null;
    Object o = v.get(0);
    if (!(o instanceof AddressImpl)) {
      o = new AddressImpl(o.toString());
      v.set(0, o);
    }
    return (Address) o;
  }

  /** Nothing reads whether the top route was popped (no loop check looks at it). */
  public void setTopRoutePopped(boolean popped) {
  }

  public Address getPoppedRoute() {
    return poppedRoute;
  }

  public void setPoppedRoute(Address route) {
    this.poppedRoute = route;
    initialInformation.preSetPoppedRoute(route);
  }

  public Address getInitialPoppedRoute() {
    return initialInformation.getInitialPoppedRoute(poppedRoute);
  }

  /**
   * The app-session parameter (sipappsessionid) of the popped route, else of the Request-URI.
   */
  public String getAppSessionParam() {
    String param = null;
    if (poppedRoute != null && poppedRoute.getURI() != null) {
      param = poppedRoute.getURI().getParameter(CanaryConstants.PNAME_APPSESSION);
    }
    if (param == null && requestURI != null) {
      param = requestURI.getParameter(CanaryConstants.PNAME_APPSESSION);
    }
    return param;
  }

  // ------------------------------------------------------------------ application routing

  public boolean isInitial() {
    return initial;
  }

  public void setInitial(boolean initial) {
    this.initial = initial;
  }

  /**
   * The directive set so far, or null.
   */
  public SipApplicationRoutingDirective getRoutingDirective() {
    return routingDirective;
  }

  public void setRoutingDirective(SipApplicationRoutingDirective directive, SipServletRequest origRequest) {
    if (directive != SipApplicationRoutingDirective.NEW && origRequest == null) {
      throw new IllegalStateException("CONTINUE and REVERSE need the original request");
    }
    this.routingDirective = directive;
    if (directive != SipApplicationRoutingDirective.NEW) {
      // the router goes on from the original request's state, in its region
      stateInfo = ((SipServletRequestImpl) origRequest).stateInfo;
      region = origRequest.getRegion();
    }
  }

  public void setRoutingDirectiveAsNew() {
    this.routingDirective = SipApplicationRoutingDirective.NEW;
  }

  public SipApplicationRoutingRegion getRegion() {
    return region;
  }

  public void setRegion(SipApplicationRoutingRegion region) {
    this.region = region;
  }

  public URI getSubscriberURI() {
    return subscriberURI;
  }

  public void setSubscriberURI(URI uri) {
    this.subscriberURI = uri;
  }

  public Serializable getStateInfo() {
    return stateInfo;
  }

  public void setStateInfo(Serializable stateInfo) {
    this.stateInfo = stateInfo;
  }

  // ------------------------------------------------------------------ product members

  /**
   * The key of the server transaction this request belongs to (RFC 3261 17.2.3): top Via branch
   * and sent-by, and the method, ACK and CANCEL counted as INVITE so that they find the INVITE.
   * Without an RFC 3261 branch: Call-ID, From tag, CSeq number and method.
   */
  public String getTransactionKey() {
    String m = isAck() || isCancel() ? "INVITE" : method;
    Object v = getHeaderValueLN("via");
    if (v instanceof HeaderVia) {
      HeaderVia via = (HeaderVia) v;
      String branch = via.getBranch();
      if (branch != null && branch.startsWith("z9hG4bK")) {
        return branch + "|" + via.getHost() + ":" + via.getPort() + "|" + m;
      }
    }
    String fromTag = getFrom() == null ? null : getFrom().getParameter("tag");
    return getCallId() + "|" + fromTag + "|" + getCSeqNumber() + "|" + m;
  }

  /**
   * For a PRACK: its RAck ("rseq cseq method"), the key of the reliable response it acknowledges.
   */
  public String getPrackKey() {
    String rack = getHeader("RAck");
    return rack == null ? null : rack.trim().replaceAll("\\s+", " ");
  }

  /**
   * The Join or Replaces header, or null when there is none or it is malformed.
   */
  public JoinReplacesHeaderInfo getJoinReplacesHeaderInfo() {
    if (joinReplacesHeaderInfo == null) {
      String join = getHeader("Join");
      String replaces = join == null ? getHeader("Replaces") : null;
      try {
        if (join != null) {
          joinReplacesHeaderInfo = new JoinReplacesHeaderInfo(join.trim(), true);
        } else if (replaces != null) {
          joinReplacesHeaderInfo = new JoinReplacesHeaderInfo(replaces.trim(), false);
        }
      } catch (SipEngineException e) {
        return null;
      }
    }
    return joinReplacesHeaderInfo;
  }

  /**
   * Adds an Allow header with the methods the container handles, unless there is one.
   */
  public void addDefaultAllow() {
    if (values("allow") == null || values("allow").isEmpty()) {
      for (String m : splitValues("allow", DEFAULT_ALLOW)) {
        addValue("Allow", m, false);
      }
    }
  }

  /**
   * The final response this request got, once the transaction layer has set it.
   */
  public SipServletResponseImpl getFinalResponse() {
    return finalResponse;
  }

  public void setFinalResponse(SipServletResponseImpl response) {
    this.finalResponse = response;
  }

  public int getRetryCount() {
    return retryCount;
  }

  /** Nothing reads the response an ACK or PRACK acknowledges. */
  public void setAcknowledgedResponse(SipServletResponseImpl response) {
  }

  /**
   * The To tag of this request's responses: the request's own, else one made on first use.
   */
  String getResponseToTag() {
    String tag = getTo() == null ? null : getTo().getParameter("tag");
    if (tag != null) return tag;
    if (responseToTag == null) {
      responseToTag = IDUtils.createTag();
    }
    return responseToTag;
  }

  /**
   * The transaction of this request: the server transaction of a received one, the client
   * transaction of a sent one.
   */
  public Transaction getTransaction() {
    return transaction;
  }

  public void setTransaction(Transaction transaction) {
    this.transaction = transaction;
  }

  /**
   * The connection a received request came on, or one chosen for sending.
   */
  public Connection getConnection() {
    return connection;
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  // ------------------------------------------------------------------ SipServletRequest

  public SipServletResponse createResponse(int status) {
    return createResponse(status, null);
  }

  public SipServletResponse createResponse(int status, String reason) {
    if (isAck()) {
      throw new IllegalStateException("no response to an ACK");
    }
    if (status < 100 || status > 699) {
      throw new IllegalArgumentException("status code out of range: " + status);
    }
    return new SipServletResponseImpl(this, status, reason);
  }

  /**
   * A response of the given session, which may be one derived from this request's session: it
   * takes the session's local tag as To tag.
   */
  public SipServletResponse createResponse(SipSessionImpl session, int status, String reason) {
    SipServletResponseImpl res = (SipServletResponseImpl) createResponse(status, reason);
    res.setSipSession(session);
    String tag = session == null ? null : session.getLocalTag();
    if (status > 100 && tag != null) {
      res.getTo().setParameter("tag", tag);
    }
    return res;
  }

  public SipServletRequest createCancel() {
    if (!isInvite()) {
      throw new IllegalStateException("only an INVITE can be cancelled");
    }
    return new SipServletRequestImpl(this, getFrom(), getTo(), "CANCEL");
  }

  public int getMaxForwards() {
    Object v = getHeaderValueLN("max-forwards");
    if (v == null) return -1;
    try {
      return Integer.parseInt(v.toString().trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public void setMaxForwards(int n) {
    if (n < 0 || n > 255) {
      throw new IllegalArgumentException("Max-Forwards out of range: " + n);
    }
    setValue("Max-Forwards", String.valueOf(n));
  }

  /**
   * Sends the request as a user agent: the UA core is the user of its client transaction.
   */
  public void send() throws IOException {
    send(UaCore.getInstance(), null);
  }

  /**
   * Sends the request: a CANCEL through the transaction of the INVITE it cancels, an ACK on
   * its own (RFC 3261 17.1.1.3: an ACK of a 2xx is no transaction's), any other in a client
   * transaction of its own (an INVITE one for an INVITE) whose user is ctu. A request without
   * a connection gets the one to its next hop, or to the flow's remote end.
   *
   * @param flow the flow to send on (RFC 5626), or null
   */
  public void send(ClientTransactionUser ctu, FlowBinder flow) throws IOException {
    if (isCommitted()) {
      throw new IllegalStateException("request already sent: " + summary());
    }
    if (isCancel()) {
      Transaction inv = invite == null ? null : invite.getTransaction();
      if (!(inv instanceof InviteClientTransaction)) {
        throw new IllegalStateException("no INVITE transaction to cancel for " + summary());
      }
      ((InviteClientTransaction) inv).sendCancel(this);
      setCommitted(true);
      return;
    }
    if (isInitial() && proxy == null) {
      // an application's own initial request: the router may give it to an application
      ContainerProcessInternalRequest.routeToApplication(this);
    }
    if (connection == null) {
      SipService service = SipService.getService();
      if (service == null) {
        throw new IOException("no SIP service to send " + summary());
      }
      service.getSipServer().getConnectorManager().getConnection(this, flow);
    }
    if (isAck()) {
      if (proxy != null) {
        // a proxied ACK of a 2xx goes on statelessly (RFC 3261 16.11): a Via of ours, its branch from the request
        HeaderVia via = new HeaderVia("SIP/2.0", getTransport(), getLocalAddress().getAddress().getHostAddress(),
            getLocalAddress().getPort());
        via.setBranch(HeaderUtils.calcBranch(this));
        addValue("Via", via, true);
      }
      connection.sendRequest(this);
      setCommitted(true);
      Transaction inv = invite == null ? null : invite.getTransaction();
      if (inv instanceof InviteClientTransaction && inv.isAccepted()) {
        // the INVITE transaction sends it again for each retransmitted 2xx
        ((InviteClientTransaction) inv).setSentAck(this, connection);
      }
      return;
    }
    SipSessionImpl s = getSessionImpl();
    if (s == null) {
      throw new IllegalStateException("no session to send " + summary());
    }
    s.sendRequestInUsages(this);
    if (isInitial() && isInvite() && s.isUAC()) {
      // the sessions of the dialogs its forks create share it (UaCore tells them its state changes)
      forkingContext = new ForkingContextImpl(s);
    }
    SipURI dest = getTopRoute() != null ? getTopRoute() : getTargetAddress();
    ClientTransaction txn = isInvite()
        ? new InviteClientTransaction(dest, null, s.getCallState(), this, ctu)
        : new ClientTransaction(dest, null, s.getCallState(), this, ctu);
    txn.startTransaction(flow);
  }

  public Proxy getProxy() throws TooManyHopsException {
    return getProxy(true);
  }

  /**
   * The proxy of this received request, made on first use (not once it has been answered,
   * nor with no hop left; an ACK of a 2xx has no transaction); a branch request gives its proxy.
   */
  public Proxy getProxy(boolean create) throws TooManyHopsException {
    if (proxy == null && create) {
      if (getMaxForwards() == 0) {
        throw new TooManyHopsException();
      }
      if (!isAck() && (!(transaction instanceof ServerTransaction) || !transaction.isOngoingTransaction())) {
        throw new IllegalStateException("not a received request waiting for its answer: " + summary());
      }
      proxy = new ProxyImpl(this);
    }
    return proxy;
  }

  public void setProxy(Proxy proxy) {
    this.proxy = proxy;
  }

  /**
   * The forking context of the session this initial request was sent in, whose sessions take
   * its transaction's state changes; null when it has none.
   */
  public ForkingContextImpl getForkingContext() {
    return forkingContext;
  }

  public B2buaHelper getB2buaHelper() {
    throw new UnsupportedOperationException("B2BUA mode is not handled by the message");
  }

  public void addAuthHeader(SipServletResponse challenge, AuthInfo authInfo) {
    throw new UnsupportedOperationException("authentication is not handled by the message");
  }

  public void addAuthHeader(SipServletResponse challenge, String username, String password) {
    throw new UnsupportedOperationException("authentication is not handled by the message");
  }

  public ServletInputStream getInputStream() throws IOException {
    final ByteArrayInputStream in = new ByteArrayInputStream(contentBytes());
    return new ServletInputStream() {
      public int read() {
        return in.read();
      }

      public boolean isFinished() {
        return in.available() == 0;
      }

      public boolean isReady() {
        return true;
      }

      public void setReadListener(ReadListener listener) {
        throw new IllegalStateException("no non-blocking read of a SIP body");
      }
    };
  }

  public BufferedReader getReader() throws IOException {
    String enc = getCharacterEncoding();
    Charset cs = enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc);
    return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(contentBytes()), cs));
  }

  // ------------------------------------------------------------------ ServletRequest

  public long getContentLengthLong() {
    return getContentLength();
  }

  /** SIP requests carry no servlet parameters. */
  public String getParameter(String name) {
    return null;
  }

  public Enumeration<String> getParameterNames() {
    return Collections.emptyEnumeration();
  }

  public String[] getParameterValues(String name) {
    return null;
  }

  public Map<String, String[]> getParameterMap() {
    return Collections.emptyMap();
  }

  public String getScheme() {
    return requestURI == null ? null : requestURI.getScheme();
  }

  public String getServerName() {
    return getLocalName();
  }

  public int getServerPort() {
    return getLocalPort();
  }

  public String getRemoteHost() {
    return getRemoteAddr();
  }

  public String getLocalName() {
    return localAddress == null ? null : localAddress.getHostString();
  }

  public Locale getLocale() {
    Locale l = getAcceptLanguage();
    return l == null ? Locale.getDefault() : l;
  }

  public Enumeration<Locale> getLocales() {
    Iterator<Locale> it = getAcceptLanguages();
    if (!it.hasNext()) {
      return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }
    java.util.List<Locale> list = new java.util.ArrayList<Locale>();
    while (it.hasNext()) list.add(it.next());
    return Collections.enumeration(list);
  }

  public RequestDispatcher getRequestDispatcher(String path) {
    return null;
  }

  public String getRealPath(String path) {
    return null;
  }

  public ServletContext getServletContext() {
    return null;
  }

  public AsyncContext startAsync() {
    throw new IllegalStateException("SIP requests are not asynchronous servlet requests");
  }

  public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
    throw new IllegalStateException("SIP requests are not asynchronous servlet requests");
  }

  public boolean isAsyncStarted() {
    return false;
  }

  public boolean isAsyncSupported() {
    return false;
  }

  public AsyncContext getAsyncContext() {
    throw new IllegalStateException("SIP requests are not asynchronous servlet requests");
  }

  public DispatcherType getDispatcherType() {
    return DispatcherType.REQUEST;
  }
}
