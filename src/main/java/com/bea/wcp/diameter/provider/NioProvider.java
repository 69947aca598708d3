/*
 * Provides a nio-based diameter transport. start opens a TCP or SCTP server channel, binds it to
 * the node's socket address and starts a listener thread. For each accepted peer, that thread
 * starts a reader on a plain or TLS connection. init must run before start, because it copies the
 * TLS and SCTP flags from the node and sets the node that start reads. The running flag, guarded
 * by this object's monitor, links the listener thread and stop: stop closes the channel, the
 * listener leaves its accept loop and clears the flag, and stop waits for that. connect creates
 * outgoing peer connections with the same TLS choice.
 */
package com.bea.wcp.diameter.provider;

import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Peer;
import com.bea.wcp.diameter.transport.ChannelAdapter;
import com.bea.wcp.diameter.transport.Connection;
import com.bea.wcp.diameter.transport.NioConnection;
import com.bea.wcp.diameter.transport.NioTlsConnection;
import com.bea.wcp.diameter.transport.SCTPServerAdapterImpl;
import com.bea.wcp.diameter.transport.ServerChannelAdapter;
import com.bea.wcp.diameter.transport.TCPServerAdapterImpl;
import com.bea.wcp.diameter.util.Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Collection;

/**
 *
 * A diameter provider implementation based on nio.
 */
public class NioProvider extends AbstractProvider {

  // Instance variables
  private ServerChannelAdapter ssc;
  /**
   * Copied from the node in init. The listener uses it to pick the connection type for accepted
   * peers.
   */
  private boolean tlsEnabled;
  /**
   * Chooses SCTP over TCP in openServerChannel. It is copied in init, so init must precede start.
   */
  private boolean sctpEnabled;
  /**
   * Written only through setRunning under this object's lock. stop waits on that same lock for it
   * to become false.
   */
  private boolean running;
  private ClassLoader appClassloader;
    

/*
 * Whether accepted peer connections are put into TCP KeepAlive mode.
 * Controlled by a system property, off by default.
 */
      private static String TCP_KEEPALIVE_FOR_CLIENT_PEERS_PROP_NAME = 
                                    "diameter.tcp.keepalive.for.client.peers";
      private static String TCP_KEEPALIVE_FOR_CLIENT_PEERS_PROP_DEFAULT = 
                                                       Boolean.FALSE.toString();
      /**
       * Parsed once at class load with Boolean(String) semantics: only a case-insensitive "true"
       * enables keepalive, and any other value or an absent property leaves it false.
       */
      private static boolean TCP_KEEPALIVE_FOR_CLIENT_PEERS = 
                             (new Boolean(System.getProperty(
                                    TCP_KEEPALIVE_FOR_CLIENT_PEERS_PROP_NAME, 
                                    TCP_KEEPALIVE_FOR_CLIENT_PEERS_PROP_DEFAULT
                                    ))
                             ).booleanValue(); 


  /**
   * Create a provider using the system classloader.
   */
  public NioProvider() {}

  /**
   * Create a provider with an application classloader.
   * 
   * @param cl application classloader
   */
  public NioProvider(ClassLoader cl) {
    // If this is null, getAppClassLoader falls back to the system classloader.
    this.appClassloader = cl;
  }

  /*
   * Initialize this provider
   */
  public void init(Node node) {
    // The host is set before the formatter is installed, so console lines printed by
    // NioConsoleFormatter show this node's name instead of "unknown".
    Debug.setHost(node.getHost());
    WebLogicHelper.fixConsoleFormatter();
    tlsEnabled = node.isTlsEnabled();
    sctpEnabled = node.isSctpEnabled();
    // super.init throws IllegalStateException on a second call, but by then the Debug host, the
    // console formatter and both flags have already been replaced.
    super.init(node);
    Debug.debug("NioProvider initialized");
  }

  public synchronized void start() throws IOException {
    Node node = getNode();
    // Stored in the field before bind so that the listener thread and stop both work on this
    // channel.
    this.ssc = openServerChannel();
    try {
      ssc.bind(node.getSocketAddress());
    } catch (IOException e) {
      // On a bind failure the channel is closed and running stays false, so no listener starts and
      // a later stop returns at once.
      ssc.close();
      throw e;
    }
    Debug.debug("Node listen address: " + node.getSocketAddress());
    // Set before the thread starts, so a stop call that comes right away finds running true and
    // waits for the thread.
    setRunning(true);
    new ListenerThread().start();
  }

  private class ListenerThread extends Thread {
    /**
     * Captured when the thread object is built inside start, after init has set the node.
     */
    Node node = getNode();

    public void run() {
      try {
        for (;;) {
          // Blocks until a peer connects. Each accepted channel gets its own connection and reader
          // thread, and the loop goes straight back to accepting.
          ChannelAdapter sc = ssc.accept();
          if (TCP_KEEPALIVE_FOR_CLIENT_PEERS) {
            sc.setKeepAlive(true);
          }
          Debug.debug("Accepted connection: " + sc.getRemoteAddress());
          // Uses the flag cached in init, whereas connect asks the node on every call.
          if (NioProvider.this.isTlsEnabled()) {
            new NioTlsConnection(node, sc).startReader();
          } else {
            new NioConnection(node, sc).startReader();
          }
        }
      } catch (ClosedChannelException e) {
        // normal termination
      } catch (IOException e) {
        Debug.debug("I/O error in connection listen thread", e);
      }
      // Reached after either caught exception. Clearing the flag notifies and wakes a thread
      // blocked in stop.
      setRunning(false);
    }
  }

  private ServerChannelAdapter openServerChannel() throws IOException {
    if (!sctpEnabled) {
      return new TCPServerAdapterImpl();
    } else {
      return new SCTPServerAdapterImpl();
    }
  }


  private synchronized void setRunning(boolean r) {
    this.running = r;
    notifyAll();
  }

  /**
   * Close the listen channel and wait up to 5 seconds for the listener thread to finish.
   * 
   * @throws IOException in case of i/o error or if the listener does not stop
   */
  public synchronized void stop() throws IOException {
    if (!running) {
      return;
    }
    ssc.close();
    try {
      // Returns when setRunning calls notifyAll or after 5000 ms. The monitor is released while
      // waiting, which lets the listener thread enter setRunning.
      wait(5000L);
    } catch (InterruptedException e) {
      throw (IOException) new IOException("Unable to stop provider").initCause(e);
    }
    // Still true here means the wait ended without the listener clearing the flag.
    if (running) {
      throw new IOException("Could not stop listener thread after 5 seconds");
    }
  }

  public Connection connect(Peer peer) throws IOException {
    if (getNode().isTlsEnabled()) {
      return new NioTlsConnection(peer);
    } else {
      return new NioConnection(peer);
    }
  }

  public void execute(Runnable task) {
    // Each task runs on a newly created thread, with no pooling.
    new Thread(task).start();
  }

  /*
   * Get application classloader
   */
  public ClassLoader getAppClassLoader() {
    if (appClassloader != null) {
      return appClassloader;
    } else {
      return ClassLoader.getSystemClassLoader();
    }
  }

  public boolean isTlsEnabled() {
    return tlsEnabled;
  }

  public boolean isSctpEnabled() {
    return sctpEnabled;
  }

  /**
   * Always a one-element list holding the node's single listen address.
   */
  public Collection<InetAddress> getListenAddresses() {
    Collection<InetAddress> addrs = new ArrayList<InetAddress>();
    addrs.add(getNode().getListenAddress());
    return addrs;
  }

}
