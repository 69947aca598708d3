package com.bea.wcp.diameter;

import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.management.descriptor.beans.ConfigurationBean;
import com.bea.wcp.diameter.management.descriptor.beans.PeerBean;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class holds all peers known to the DiameterManager. Peers are
 * identified by their unique host names and are added statically in
 * the DiameterManager configuration or dynamically when accepting
 * connections from peers.  This class provides methods for the
 * management of the peers.
 */
public final class PeerTable
{
  private final Node node;
  private final HashMap<String, Peer> peers = new HashMap<String, Peer>();

  private Timer timer;

  private int peerRetryDelay = DEFAULT_PEER_RETRY_DELAY;
  private long requestTimeout = DEFAULT_REQUEST_TIMEOUT;
  private int maxAttempts = DEFAULT_MAXIMUM_ATTEMPTS;
  private int watchdogTimeout = DEFAULT_WATCHDOG_TIMEOUT;
  private boolean allowDynamicPeers;

  //Property to indicate wether or not to start watchdog for
  //dynamic peers. By default the watchdog is not started
  private static String WATCHDOG_FOR_DYNAMIC_PEERS_PROP_NAME = "diameter.watchdog.for.dynamic.peers";
  private static String WATCHDOG_FOR_DYNAMIC_PEERS_PROP_DEFAULT = Boolean.FALSE.toString();
  /**
   * Read once when the class loads. Only a value of "true", ignoring case, enables the watchdog
   * for dynamic peers; any other value, or an absent property, leaves it off.
   */
  private static boolean WATCHDOG_FOR_DYNAMIC_PEERS = new Boolean
    (System.getProperty(WATCHDOG_FOR_DYNAMIC_PEERS_PROP_NAME,
                        WATCHDOG_FOR_DYNAMIC_PEERS_PROP_DEFAULT)).booleanValue();

  /**
   * Default number of seconds to wait before attempting to reconnect
   * to a peer to which the DiameterManager was unable to connect.
   */
  public static final int DEFAULT_PEER_RETRY_DELAY = 30;

  /**
   * Default number of milliseconds to wait for an answer before resending MessageRequests.
   */
  public static final long DEFAULT_REQUEST_TIMEOUT = 30000;

  /**
   * Default number of times that a MessageRequest will be sent to each peer
   * until the DiameterManager returns an error.
   */
  public static final int DEFAULT_MAXIMUM_ATTEMPTS = 1;

  /**
   * Default number of seconds that the DiameterManager should wait between
   * sending Watchdog-Request to a peer for monitoring that peer's health.
   */
  public static final int DEFAULT_WATCHDOG_TIMEOUT = 30;

  /**
   * This is the frequency of the watchdog ticks in milliseconds.
   */
  public static final int WATCHDOG_TICK_RESOLUTION = 1000;

  PeerTable(Node h, ConfigurationBean config)
  {
    node = h;
    peerRetryDelay = config.getPeerRetryDelay();
    requestTimeout = config.getRequestTimeout();
    maxAttempts = config.getMaxRequestAttempts();
    watchdogTimeout = config.getWatchdogTimeout();
    allowDynamicPeers = config.getAllowDynamicPeers();

    if (config.isPeersSet())
    {
      for (PeerBean bean : config.getPeers())
      {
        // A host listed twice in the configuration silently replaces the earlier entry, unlike
        // addPeer(). A peer whose address cannot be resolved makes this constructor throw
        // IllegalArgumentException.
        peers.put(bean.getHost(), new Peer(h, bean));
      }
    }
  }

  /**
   * Leaves every setting at its default, and dynamic peers disabled.
   */
  PeerTable(Node h)
  {
    node = h;
  }

  public Peer getPeer(String host)
  {
    synchronized (peers)
    {
      Peer peer = peers.get(host);
      // Returns null for an unknown host when dynamic peers are disabled. Creation happens under
      // the map lock, so concurrent callers for the same host get the same Peer.
      if (peer == null && allowDynamicPeers)
      {
        peer = new Peer(node, host);
        peers.put(host, peer);
        if(WATCHDOG_FOR_DYNAMIC_PEERS)
        {
          peer.initWatchDog();
        }
      }
      return peer;
    }
  }

  /**
   * Adds a static peer definition for initiating a connection to the
   * specified Diameter peer. The peer is started right away if the
   * node is running.
   */
  public void addPeer(Peer p)
  {
    synchronized (peers)
    {
      // The duplicate check and insertion share one lock. The peer is started outside it so that
      // connect work does not hold the table.
      if (peers.containsKey(p.getHost()))
        throw new IllegalArgumentException("Duplicate peer definition");
      peers.put(p.getHost(), p);
    }
    if (node.isRunning())
    {
      p.start();
    }
  }

  /**
   * Adds a static peer definition for initiating a connection over TCP
   * to the specified Diameter peer.
   */
  public void addPeer(String host, InetAddress address, int port)
  {
    addPeer(new Peer(node, host, address, port));
  }

  /**
   * Returns a list of the host names of all peers in the table.
   *
   * @return the list of hosts
   */
  public List<String> listPeers()
  {
    synchronized (peers)
    {
      return new ArrayList<String>(peers.keySet());
    }
  }

  public void start()
  {
    if (allowDynamicPeers)
      CoreLogger.logAllowDynamicPeers();

    // The timer must exist before peers start, because reconnects and watchdog ticks are scheduled
    // on it. Both schedulers do nothing while the timer is null, either before start() or after
    // stop().
    timer = new Timer();
    for (Peer p : peerList())
    {
      p.start();
    }
  }

  private int getWatchdogTickResolution()
  {
    return WATCHDOG_TICK_RESOLUTION;
  }

  private List<Peer> peerList()
  {
    synchronized (peers)
    {
      return new ArrayList<Peer>(peers.values());
    }
  }

  public synchronized void scheduleReconnect(final Peer peer)
  {
    if (timer == null)
      return;
    CoreLogger.logScheduleReconnect(peer.getHost(), peerRetryDelay);
    final TimerTask task = new TimerTask()
      {
        public void run()
        {
          peer.start();
        }
      };
    // The delay is in seconds. The default of 30 gives 30000 ms. The task calls start(), which
    // only reconnects a peer that is still CLOSED.
    timer.schedule(task, (peerRetryDelay * 1000));
  }

  public synchronized TimerTask scheduleWatchdogTick(final Peer peer)
  {
    if (timer == null)
      return null;
    final TimerTask task = new TimerTask()
      {
        public void run()
        {
          peer.watchdogTick();
        }
      };
    // The first tick fires after 1000 ms and then repeats every 1000 ms. The returned task lets
    // the caller cancel it; null means the table is not running.
    timer.schedule(task, getWatchdogTickResolution(), getWatchdogTickResolution());
    return task;
  }

  private synchronized void cancelTimer()
  {
    if (timer != null)
    {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Sets the time in seconds that a DiameterManager should wait after
   * the establishment of a transport layer connection without
   * successfully performing a Capability Exchange or after a
   * successful Capability Exchange and subsequent termination of the
   * transport connection. It SHOULD also be used if the initial
   * transport connection fails.
   *
   * @param seconds the seconds to delay
   */
  public void setPeerRetryDelay(int seconds)
  {
    // No range check is applied to this value.
    peerRetryDelay = seconds;
  }

  /**
   * Return the peer retry delay for the Node.
   * @return peer retry delay for the Node.
   */
  public int getPeerRetryDelay()
  {
    return peerRetryDelay;
  }

  /**
   * Sets the number of milliseconds a DiameterManager should wait for an
   * answer to a message after sending a message request.
   *
   * @param msec amount of time to wait in milliseconds
   */
  public void setRequestTimeout(long msec)
  {
    requestTimeout = msec;
  }

  /**
   * Return the timeout value for the Node.
   * @return timeout value.
   */
  public long getRequestTimeout()
  {
    return requestTimeout;
  }

  /**
   * Sets the maximum number of times that a message request should be
   * sent to each peer if there is a timeout in the request.
   *
   * @param maximum the maximum number of attempts per peer
   */
  public void setMaxRequestAttempts(int maximum)
  {
    maxAttempts = maximum;
  }

  /**
   * Return the maximum number of attempts per peer for the Node.
   * @return maximum number for the Node.
   */
  public int getMaxRequestAttempts()
  {
    return maxAttempts;
  }

  /**
   * Sets the time in seconds between sending Watchdog-Request (DWR).
   * Shall be greater or equal to 6 seconds.
   *
   * @param seconds the number of seconds between watchdog request
   */
  public void setWatchdogTimeout(int seconds)
  {
    // Only this setter enforces the 6-second minimum. Values loaded from the configuration are not
    // checked.
    if (seconds < 6)
    {
      throw new IllegalArgumentException("Tw must be greater or equal than 6 seconds");
    }
    watchdogTimeout = seconds;
  }

  /**
   * Return the watchdog timeout for the Node.
   * @return timeout value.
   */
  public int getWatchdogTimeout()
  {
    return watchdogTimeout;
  }

  /**
   * Disconnects from all peers and prevents future connection attempts.
   */
  public void stop()
  {
    // The timer is cancelled first so that peers closed during shutdown cannot schedule
    // reconnects.
    cancelTimer();

    // send DPR to all peers
    for (Peer p : peerList())
    {
      try
      {
        p.stop();
      }
      catch (IOException e)
      {
        CoreLogger.logUnableToStopPeer(p.getHost(), e);
      }
    }

    // Each peer gets up to 5000 ms to finish its DPR/DPA exchange before it is closed forcibly.
    // The waits run one after another, so shutdown can take up to 5 seconds per open peer.
    for (Peer p : peerList())
    {
      if (!p.waitForClosed(5000))
        p.close();
    }
  }

  /**
   * Set if peers are allowed to connect without providing explicit peer info. If true
   * and a peer's host is not found, a dynamic peer object will be added to the peer
   * table so that it can connect.
   */
  public void setAllowDynamicPeers(boolean status)
  {
    allowDynamicPeers = status;
  }

  /**
   * Return if we allow dynamic peers.
   * @return True if we allow dynamic peers.
   */
  public boolean isAllowDynamicPeers()
  {
    return allowDynamicPeers;
  }
}
