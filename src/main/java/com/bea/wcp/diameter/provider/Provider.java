package com.bea.wcp.diameter.provider;

import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Peer;
import com.bea.wcp.diameter.Session;
import com.bea.wcp.diameter.transport.Connection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;

/**
 * A diameter provider.
 */
public interface Provider {

  /**
   * Initialize the provider.
   * 
   * @param node diameter node
   */
  public void init(Node node);

  /**
   * Start the provider. Should establish listen port.
   */
  public void start() throws IOException;

  /**
   * Stop the provider. Should close the listen port.
   */
  public void stop() throws IOException;

  /**
   * Initialize a connection with a peer.
   * 
   * @param peer the peer
   * @return a connection to that peer
   */
  public Connection connect(Peer peer) throws IOException;

  /**
   * Get a new document builder.
   * 
   * @return document builder
   */
  public DocumentBuilder getDocumentBuilder();

  /**
   * Dispatch a message to the appropriate session
   */
  public void dispatch(Message msg);

  /**
   * Inspect a message.
   */
  public void inspectMessage(Message msg);

  /**
   * Get application classloader.
   * 
   * @return application classloader
   */
  public ClassLoader getAppClassLoader();

  /**
   * Add a session. The session id should be provided in the session.
   * 
   * @param session session
   */
  public void addSession(Session session);

  /**
   * Add a session.
   * 
   * @param session session
   * @param parent parent
   */
  public void addSession(Session session, Object parent);

  /*
   * Get the parent session id from the session id.
   */
  public String getParentId(String sessionId);

  /**
   * Remove a session.
   * 
   * @param session session
   */
  public void removeSession(Session session);

  /**
   * Create a session id.
   * 
   * @return session id
   */
  public String createSessionId();

  /**
   * Create a session id.
   * 
   * @param parent optional value appended to the session id
   * @return session id
   */
  public String createSessionId(String parent);

  /**
   * Execute a task asynchronously.
   * 
   * @param task task
   */
  public void execute(Runnable task);

  /**
   * If TLS is enabled
   * @return true if TLS is enabled
   */
  public boolean isTlsEnabled();
  
  /**
   * If SCTP is enabled
   * @return true if SCTP is enabled
   */
  public boolean isSctpEnabled();

  /**
   * Get all listen addresses.
   * 
   * @return listen addresses 
   */
  public Collection<InetAddress> getListenAddresses();

}
