package com.bea.wcp.diameter;

import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.management.descriptor.beans.PeerBean;
import com.bea.wcp.diameter.provider.WebLogicHelper;
import com.bea.wcp.diameter.transport.Connection;
import com.bea.wcp.diameter.util.Debug;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Represents a peer in the diameter network. The DiameterManager internally uses
 * peers to represent connections to other hosts with which the local
 * host has connected.
 * <p>
 * This class implements the following state machines as specified in RFC3588
 * <ul>
 * <li>Peer State Machine (connection state machine and watchdog state machine)
 * <li>Election state machine
 * </ul>
 */
public final class Peer
{
  /**
   * All state changes and both connection fields are meant to be handled while holding this peer's
   * monitor. setState calls notifyAll, which throws IllegalMonitorStateException if the caller
   * does not hold that monitor.
   */
  private final Node node;
  private final Watchdog watchdog;
  private final boolean watchdogEnabled;

  private PeerState state = PeerState.CLOSED;

  private final String host;
  private final InetSocketAddress socketAddress;
  private final String protocol;
  private String realm;
  private boolean stopped;

  private Connection initiatorConnection;
  private Connection responderConnection;

  private Capabilities capabilities;
  private CEA pendingCEA;

  private final HashMap<Integer, Transaction> transactions = new HashMap<Integer, Transaction>();

  /**
   * Default port to be used if the peer does not have an explicit port set.
   */
  public static final int DEFAULT_PORT = 3588;
  private static final int DPA_WAIT_INTERVAL = 500;

  /**
   * Constructs a peer from configuration bean.
   */
  public Peer(Node n, PeerBean bean)
  {
    node = n;
    watchdog = new Watchdog(this);
    host = bean.getHost();
    // A configured address takes precedence over the host name. The name is resolved here, so an
    // unresolvable peer is logged and rejected with IllegalArgumentException at construction time
    // rather than on first connect.
    socketAddress = new InetSocketAddress(bean.isAddressSet() ? bean.getAddress() : host, bean.getPort());
    if (socketAddress.isUnresolved())
    {
      String addr = socketAddress.getHostName();
      CoreLogger.logConfigUnknownPeerAddress(host, addr);
      throw new IllegalArgumentException(CoreLogger.logConfigUnknownPeerAddressLoggable(host, addr).getMessage());
    }
    watchdogEnabled = bean.getWatchdogEnabled();
    protocol = bean.getProtocol();

  }

  /**
   * Constructs a peer with connection parameters.
   *
   * @param n the node that created the peer
   * @param h host name of the peer
   * @param s address of the peer
   * @param p port of the peer
   */
  public Peer(Node n, String h, InetAddress s, int p)
  {
    this(n, h, s, p, "tcp");
  }

  /**
   * Constructs a peer with connection parameters.
   *
   * @param n the node that created the peer
   * @param h host name of the peer
   * @param s address of the peer
   * @param p port of the peer
   * @param proto the protocol to use for connections
   */
  public Peer(Node n, String h, InetAddress s, int p, String proto)
  {
    this(n, h, s, p, proto, true);
  }

  /**
   * Constructs a peer with connection parameters.
   *
   * @param n the node that created the peer
   * @param h host name of the peer
   * @param s address of the peer
   * @param p port of the peer
   * @param proto the protocol to use for connections
   * @param wdEnabled indicates if watchdog started automatically or not
   */
  public Peer(Node n, String h, InetAddress s, int p, String proto, boolean wdEnabled)
  {
    node = n;
    watchdog = new Watchdog(this);
    host = h;
    if (!"tcp".equals(proto) && !"sctp".equals(proto))
    {
      throw new IllegalArgumentException(proto);
    }
    protocol = proto;
    watchdogEnabled = wdEnabled;
    socketAddress = new InetSocketAddress(s, p);
  }

  /**
   * Dynamic peer created for an inbound connection. It has no socket address, so connect() throws
   * IllegalStateException, getPort() returns -1 and close() never schedules a reconnect.
   */
  public Peer(Node n, String h)
  {
    node = n;
    watchdog = new Watchdog(this);
    host = h;
    protocol = "tcp";
    watchdogEnabled = true;
    socketAddress = null;
  }

  /**
   * Starts this peer to initiate a connection to the peer given in the construction parameters.
   */
  public synchronized void start()
  {
    if (isWatchdogEnabled())
      watchdog.start();

    // The watchdog starts even when already connected, but a connection is only initiated from
    // CLOSED. This makes repeated start() calls (for example from scheduled reconnects) harmless.
    if (state == PeerState.CLOSED)
    {
      sndConnReq();
    }
  }

  public synchronized void initWatchDog()
  {
    if (isWatchdogEnabled())
      watchdog.start();
  }

  private void sndConnReq()
  {
    // The state leaves CLOSED before the connect is handed to another thread. A second start()
    // arriving before connect() runs therefore does not open a second connection.
    setState(PeerState.WAIT_CONN_ACK);
    node.getProvider().execute(new Runnable()
    {
      public void run()
      {
        connect();
      }
    });
  }

  /**
   * Runs on a provider thread. Any connect failure leaves c null and becomes a Conn-Nack event. An
   * IOException raised by the state machine closes the peer, which may schedule a reconnect.
   */
  private synchronized void connect()
  {
    if (socketAddress == null)
      throw new IllegalStateException("Cannot reconnect to dynamic peer");

    Connection c = null;

    try
    {
      // connect and make sure we start reading from the connection before doing anything else
      c = node.connect(this);
      c.startReader();
    }
    catch (IOException e)
    {
      if (e instanceof ConnectException)
      {
        CoreLogger.logFailedToConnectNoTrace(host, e.getMessage());
      }
      else
      {
        CoreLogger.logFailedToConnect(host, e);
      }
    }
    try
    {
      if (c != null)
      {
        state.rcvConnAck(this, c);
      }
      else
      {
        state.rcvConnNack(this);
      }
    }
    catch (IOException e)
    {
      close();
      CoreLogger.logFailedToConnectNoTrace(host, e.getMessage());
    }
  }

  public synchronized void sndRequest(ByteBuffer reqBytes, Transaction txn)
    throws IOException
  {
    Connection c = getConnection();
    if (c == null)
      throw new IOException("Peer '" + host + "' unavailable");

    // The transaction is registered before sending so that a fast answer can still be matched. It
    // is removed again if the send fails, so cleanup() will not restart a request that never left.
    addTransaction(txn);
    if (node.isMsgDebugLogging())
    {
      WebLogicHelper.logDiameterMessage(CoreLogger.logSendingMsgLoggable(c.toString(),
                                                                         txn
                                                                           .getRequest()
                                                                           .toLoggableString()));
    }
    else if (node.isMsgDebug())
    {
      CoreLogger.logSendingMsg(c.toString(), txn.getRequest().toLoggableString());
    }
    try
    {
      c.send(reqBytes);
    }
    catch (IOException e)
    {
      removeTransaction(txn.getId());
      throw e;
    }
  }

  private void addTransaction(Transaction txn)
  {
    synchronized (transactions)
    {
      // Keyed by hop-by-hop id. A second transaction with the same id replaces the first.
      transactions.put(txn.getId(), txn);
    }
  }

  public Transaction removeTransaction(int hopByHopId)
  {
    synchronized (transactions)
    {
      return transactions.remove(hopByHopId);
    }
  }

  /**
   * Only the open and handshake states have a usable connection. The I_ states use the initiator
   * connection and the R_ states use the responder. Every other state yields null.
   */
  private Connection getConnection()
  {
    if (state == PeerState.I_OPEN || state == PeerState.I_HANDSHAKE)
    {
      return initiatorConnection;
    }
    else if (state == PeerState.R_OPEN || state == PeerState.R_HANDSHAKE)
    {
      return responderConnection;
    }
    else
    {
      return null;
    }
  }

  public void receive(Message msg)
    throws IOException
  {
    if (msg.isRequest())
    {
      receive((Request) msg);
    }
    else
    {
      receive((Answer) msg);
    }
  }

  private void receive(Request req)
    throws IOException
  {
    // Only CER and CEA are dispatched to the state machine under this peer's lock here. DPR and
    // DPA take the lock inside their own handlers, and DWR does not take it at all.
    switch (req.getCode())
    {
      case 257: // CER
        synchronized (this)
        {
          state.rcvCER(this, (CER) req);
        }
        break;
      case 280: // DWR
        processDWR(req);
        break;
      case 282: // DPR
        processDPR((DPR) req);
        break;
      default:
        process(req);
        break;
    }
  }

  private void receive(Answer ans)
    throws IOException
  {
    switch (ans.getCode())
    {
      case 257: // CEA
        synchronized (this)
        {
          state.rcvCEA(this, (CEA) ans);
        }
        break;
      case 280: // DWA
        processDWA(ans);
        break;
      case 282: // DPA
        processDPA(ans);
        break;
      default:
        process(ans);
        break;
    }
  }

  public synchronized void disconnect(Connection c)
    throws IOException
  {
    if (isClosed())
      return;

    if (c == initiatorConnection)
    {
      // Host names that compare equal count as a win, the same rule elect() uses. In that case
      // elect() dropped the initiator connection itself, so its disconnect must not be reported as
      // a peer failure. A connection that matches neither field is ignored.
      if (isHigherThan(node.getHost(), host) && state == PeerState.WAIT_RETURNS)
      {
        Debug.debug("Not generating the I-Peer-Disc event as I won the election");
      }
      else
      {
        state.iPeerDisc(this);
      }
    }
    else if (c == responderConnection)
    {
      state.rPeerDisc(this);
    }
  }

  public synchronized void connCER(Request m)
    throws IOException
  {
    state.connCER(this, (CER) m);
  }

  /**
   * Disconnects from the peer. This can be used either to stop an active connection to
   * the peer or to prevent incoming connections from the peer.
   *
   * @throws java.io.IOException when an I/O error occurs when sending the disconnect request
   */
  public synchronized void stop()
    throws IOException
  {
    // Set before closing so that close() does not schedule a reconnect. When the peer is open,
    // only a DPR is sent here; the actual close happens when the DPA arrives in CLOSING, or when
    // PeerTable.stop() forces it.
    stopped = true;

    if (isOpen())
    {
      DPR req = new DPR(getNode(), DPR.CAUSE_REBOOTING);
      getConnection().send(req);
      setState(PeerState.CLOSING);
    }
    else
    {
      close();
    }

    if (isWatchdogEnabled())
      watchdog.stop();

  }

  /**
   * Returns true if stop() has been called for this peer, or the peer was stopped remotely.
   *
   * @return true if the peer has been stopped and will not reconnect to it
   */
  public synchronized boolean isStopped()
  {
    return stopped;
  }

  /**
   * wait() releases the monitor; setState's notifyAll wakes the loop to recheck. A timeout of zero
   * or less returns false without checking the state. An interrupt also returns false.
   */
  public synchronized boolean waitForOpen(long timeout)
  {
    long start = System.currentTimeMillis();
    long elapsed = 0;
    try
    {
      while (elapsed < timeout)
      {
        if (isOpen())
          return true;
        wait(timeout - elapsed);
        elapsed = System.currentTimeMillis() - start;
      }
      return false;
    }
    catch (InterruptedException e)
    {
      return false;
    }
  }

  public synchronized boolean waitForClosed(long timeout)
  {
    long start = System.currentTimeMillis();
    long elapsed = 0;
    try
    {
      while (elapsed < timeout)
      {
        if (isClosed())
          return true;
        wait(timeout - elapsed);
        elapsed = System.currentTimeMillis() - start;
      }
      return false;
    }
    catch (InterruptedException e)
    {
      return false;
    }
  }

  private void processDWR(Request req)
    throws IOException
  {
    // A DWR counts as ordinary traffic for the watchdog and is always answered with SUCCESS.
    kickWatchdog();
    req.createAnswer(ResultCode.SUCCESS).send();
  }

  private void kickWatchdog()
  {
    if (isWatchdogEnabled())
      watchdog.getState().rcvNonDWA(watchdog);
  }

  private boolean isWatchdogEnabled()
  {
    return watchdogEnabled;
  }

  private void processDWA(Answer ans)
  {
    if (isWatchdogEnabled())
      watchdog.getState().rcvDWA(watchdog, ans);
  }

  private synchronized void processDPR(DPR req)
    throws IOException
  {
    CoreLogger.logReceivedDisconnectRequest(host, req.getCauseText());

    kickWatchdog();

    req.createAnswer(ResultCode.SUCCESS).send();

    // If remote peer is rebooting, reconnect again
    if (req.causeAvp.getInt() == DPR.CAUSE_REBOOTING)
    {
      stopped = false;
    }
    else
    {
      stopped = true;
    }

    // Wait for a while to allow DPA to be sent prior to closing the socket
    try
    {
      // This sleep holds the peer lock for 500 ms, blocking other synchronized calls on this peer
      // until close() runs. An interrupt shortens the wait but the peer is still closed.
      Thread.sleep(DPA_WAIT_INTERVAL);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    close();
  }

  private synchronized void processDPA(Answer ans)
  {
    kickWatchdog();
    // A DPA closes the peer only after this side sent its own DPR from stop(). In any other state
    // it merely counts as traffic.
    if (state == PeerState.CLOSING)
    {
      close();
    }
  }

  /**
   * Relayed messages are dropped unless the peer is open. Unlike process(), they do not count as
   * watchdog traffic.
   */
  public void forward(Message msg)
  {
    if (!isOpen())
      return;

    if (msg.isAnswer() && !findRequest((Answer) msg))
      return;

    node.dispatchRelay(msg);
  }

  private void process(Message msg)
    throws IOException
  {
    if (!isOpen())
      return;

    kickWatchdog();
    if (msg.isAnswer() && !findRequest((Answer) msg))
      return;

    node.dispatch(msg);
  }

  private boolean findRequest(Answer ans)
  {
    int id = ans.getHopByHopId();
    // Removing the transaction means a duplicate answer with the same hop-by-hop id is logged and
    // dropped. For example, id 31 is logged as 0x1f.
    Transaction txn = removeTransaction(id);
    if (txn == null)
    {
      CoreLogger.logTransactionNotFound(host, "0x" + Integer.toHexString(id));
      return false;
    }

    ans.setRequest(txn.getRequest());
    return true;
  }

  public synchronized boolean isOpen()
  {
    return state == PeerState.R_OPEN || state == PeerState.I_OPEN;
  }

  public synchronized boolean isClosed()
  {
    return state == PeerState.CLOSED;
  }

  public void iAccept(Connection c)
  {
    initiatorConnection = c;
  }

  public void rAccept(Connection c)
  {
    responderConnection = c;
  }

  /**
   * Records the peer's capabilities and realm and prepares the CEA, but does not send it; sndCEA()
   * sends it later, for example after an election. Returns false when no common application or
   * security exists.
   */
  public boolean processCER(CER cer)
  {
    capabilities = cer.caps;
    realm = cer.getOriginRealm();
    ResultCode result = checkCapabilities(capabilities);
    pendingCEA = new CEA(cer, result);
    return result.isSuccess();
  }

  private ResultCode checkCapabilities(Capabilities caps)
  {
    // Applications are checked before security, so a peer failing both is reported as
    // NO_COMMON_APPLICATION.
    if (!caps.hasCommonApplication(node.getCapabilities()))
    {
      CoreLogger.logNoCommonApplications(host);
      return ResultCode.NO_COMMON_APPLICATION;
    }
    if (!caps.hasCommonSecurity(node.getCapabilities()))
    {
      CoreLogger.logNoCommonSecurity(host);
      return ResultCode.NO_COMMON_SECURITY;
    }
    return ResultCode.SUCCESS;
  }

  /**
   * Sends the CEA prepared by processCER.
   */
  public void sndCEA()
    throws IOException
  {
    assert (pendingCEA != null);

    pendingCEA.send();
    // Cleared so the prepared CEA is sent at most once.
    pendingCEA = null;
  }

  /**
   * Records the capabilities of the given CER and answers it directly.
   *
   * @param cer the received CER
   */
  public void sndCEA(CER cer)
    throws IOException
  {
    capabilities = cer.caps;
    realm = cer.getOriginRealm();
    new CEA(cer, checkCapabilities(capabilities)).send();
  }

  public synchronized void iDisc()
  {
    if (initiatorConnection != null)
    {
      initiatorConnection.close();
      initiatorConnection = null;
    }
  }

  public synchronized void rDisc()
  {
    if (responderConnection != null)
    {
      responderConnection.close();
      responderConnection = null;
    }
  }

  public void processCEA(CEA cea)
  {
    capabilities = cea.caps;
  }

  /**
   * Election compares the local host name with the peer's. Only the winner acts: it drops the
   * initiator connection, answers the pending CER on the responder connection, and enters
   * R_HANDSHAKE with TLS or R_OPEN without it. The loser stays in WAIT_RETURNS.
   */
  public void elect()
    throws IOException
  {
    setState(PeerState.WAIT_RETURNS);
    if (isHigherThan(node.getHost(), host))
    {
      Debug.debug("I won the election");
      if (isLoopback())
        initiatorConnection = null;
      else
        iDisc();

      sndCEA();
      if (node.isTlsEnabled())
      {
        setState(PeerState.R_HANDSHAKE);
        sndHandshake();
      }
      else
      {
        setState(PeerState.R_OPEN);
        startWatchdog();
      }
    }
  }

  void sndHandshake()
  {
    Connection connection = getConnection();
    connection.handshake();
  }

  private boolean isLoopback()
  {
    return node.getHost().equals(host);
  }

  private boolean isHigherThan(String s1, String s2)
  {
    // Case-sensitive lexicographic order, so equal strings win. For example, "hostB" against
    // "hostA" wins and "hostA" against "hostB" loses.
    return s1.compareTo(s2) >= 0;
  }

  public void sndCER()
    throws IOException
  {
    CER cer = new CER(node);
    initiatorConnection.send(cer);
  }

  /**
   * Order matters. Connections are closed first, then pending transactions are handed off for
   * restart, and only then does the state become CLOSED and wake waiters. A reconnect is scheduled
   * last, unless the peer was stopped or is dynamic.
   */
  public synchronized void close()
  {
    iDisc();
    rDisc();
    cleanup();
    setState(PeerState.CLOSED);
    stopWatchdog();

    if (shouldReconnect())
    {
      node.getPeerTable().scheduleReconnect(this);
    }
  }

  synchronized void startWatchdog()
  {
    if (isWatchdogEnabled())
      watchdog.connUp();
  }

  synchronized void stopWatchdog()
  {
    if (isWatchdogEnabled())
      watchdog.connDown();
  }

  private boolean shouldReconnect()
  {
    return !stopped && socketAddress != null;
  }

  private void cleanup()
  {
    capabilities = null;
    pendingCEA = null;
    HashMap<Integer, Transaction> txns;
    synchronized (transactions)
    {
      // The map is copied and cleared under its lock, and the restarts run later on the node's
      // executor. This keeps Transaction.restart() from running while this peer's monitor or the
      // map lock is held by the closing thread.
      txns = (HashMap<Integer, Transaction>) transactions.clone();
      transactions.clear();
    }
    restartTransactions(txns);
  }

  private void restartTransactions(final HashMap<Integer, Transaction> txns)
  {
    node.execute(new Runnable()
    {
      public void run()
      {
        for (Transaction txn : txns.values())
          txn.restart();
      }
    });
  }

  public void setState(PeerState newState)
  {
    if (state != newState)
    {
      // Leaving CLOSED clears the stopped flag, so a peer restarted after stop() is eligible for
      // reconnect again.
      if (isClosed())
        stopped = false; // Reset stopped state when leaving the closed state

      CoreLogger.logPeerStateChanged(host, state.toString(), newState.toString());
      state = newState;
      notifyAll();
    }
  }

  public PeerState getState()
  {
    return state;
  }

  public InetSocketAddress getSocketAddress()
  {
    return socketAddress;
  }

  public String getHost()
  {
    return host;
  }

  public String getRealm()
  {
    return realm;
  }

  public int getPort()
  {
    return socketAddress != null ? socketAddress.getPort() : -1;
  }

  public Node getNode()
  {
    return node;
  }

  public String toString()
  {
    return host;
  }

  public synchronized void watchdogTick()
  {
    if (isWatchdogEnabled())
      watchdog.tick();
  }

  public void sndDWR()
    throws IOException
  {
    DWR dwr = new DWR(node);
    Connection c = getConnection();
    // Checked only when assertions are enabled. Otherwise a peer with no open connection fails
    // here with a NullPointerException.
    assert c != null;
    c.send(dwr);
  }

  public String getProtocol()
  {
    return protocol;
  }

  //
  // Peer message implementation.
  //

  /**
   * This class represents a request from the peer for performing a node-level operation.
   * Handles processing of a CER from the other peer during handshake and give an
   * answer as configured.
   */
  public static class CER
    extends Request
  {
    Capabilities caps;

    /**
     * Constructs a CER from an incoming binary message.
     *
     * @param bb the binary data of the request
     * @param c the connection from which we received the request
     */
    public CER(ByteBuffer bb, Connection c)
    {
      super(bb, c);
    }

    /**
     * Constructs a new outbound CER for the specified node.
     *
     * @param h the node
     */
    public CER(Node h)
    {
      super(h, Command.CER, 0, null);

      h.getCapabilities().addAvps(getAvpList());
    }

    public void validate()
      throws MessageException
    {
      super.validate();

      // Capabilities are parsed only after the base validation, so caps stays null for an outbound
      // CER or an unvalidated one.
      caps = new Capabilities(this);
    }

    /**
     * Creates the answer to the request.
     *
     * @param rc the result code to use in the answer message
     * @return the answer
     */
    public Answer createAnswer(ResultCode rc)
    {
      return new CEA(this, rc);
    }
  }

  /**
   * This class represents a CEA from the peer for performing a node-level operation.
   */
  public static class CEA
    extends Answer
  {
    Capabilities caps;

    /**
     * Constructs a CEA from an incoming binary message.
     *
     * @param bb the binary data of the request
     * @param c the connection from which we received the request
     */
    public CEA(ByteBuffer bb, Connection c)
    {
      super(bb, c);
    }

    /**
     * Constructs a new outbound CEA from the specified CER.
     *
     * @param cer the CER
     * @param rc the result code to use in the answer
     */
    public CEA(CER cer, ResultCode rc)
    {
      super(cer, rc);

      Connection c = cer.getConnection();
      // The answer advertises the capabilities of the node owning the connection that carried the
      // CER.
      c.getNode().getCapabilities().addAvps(getAvpList());
    }

    public void validate()
      throws MessageException
    {
      super.validate();

      caps = new Capabilities(this);
    }
  }

  static class DPR
    extends Request
  {
    Avp causeAvp;

    static final int CAUSE_REBOOTING = 0;
    static final int CAUSE_BUSY = 1;
    static final int CAUSE_DO_NOT_WANT_TO_TALK_TO_YOU = 2;

    public DPR(ByteBuffer bb, Connection c)
    {
      super(bb, c);
    }

    public DPR(Node h, int cause)
    {
      super(h, Command.DPR, 0, null);

      causeAvp = new Avp(Attribute.DISCONNECT_CAUSE, Integer.valueOf(cause));
      addAvp(causeAvp);
    }

    public void validate()
      throws MessageException
    {
      super.validate();

      if (causeAvp == null)
        throw AvpException.missingAvp(Attribute.DISCONNECT_CAUSE);
    }

    public void validateAvp(Avp avp)
      throws AvpException
    {
      super.validateAvp(avp);
      if (avp.getAttribute() == Attribute.DISCONNECT_CAUSE)
      {
        // Disconnect-Cause must appear exactly once. A repeat is rejected here, and absence is
        // rejected in validate().
        if (causeAvp != null)
          throw AvpException.avpOccursTooManyTimes(avp);
        causeAvp = avp;
      }
    }

    String getCauseText()
    {
      switch (causeAvp.getInt())
      {
        case CAUSE_REBOOTING:
          return "Peer is rebooting";
        case CAUSE_BUSY:
          return "Peer is too busy";
        case CAUSE_DO_NOT_WANT_TO_TALK_TO_YOU:
          return "Peer does not want to talk";
        default:
          // Cause values outside the three known constants are reported with their numeric value.
          return "Unknown (code = " + causeAvp.getInt() + ")";
      }
    }


    boolean isDisconnectCauseRebooting()
    {
      return causeAvp.getInt() == CAUSE_REBOOTING;
    }

    boolean isDisconnectCauseBusy()
    {
      return causeAvp.getInt() == CAUSE_BUSY;
    }

    boolean isDisconnectCauseDoNotWantToTalkToYou()
    {
      return causeAvp.getInt() == CAUSE_DO_NOT_WANT_TO_TALK_TO_YOU;
    }
  }

  static class DWR
    extends Request
  {
    public DWR(Node h)
    {
      super(h, Command.DWR, 0, null);
    }
  }
}
