package com.bea.wcp.diameter.provider;

import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Session;
import com.bea.wcp.diameter.util.Debug;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Abstract base provider.
 */
public abstract class AbstractProvider implements Provider {

  // Provider state
  private Node node;
  private final ConcurrentMap<String,Session> sessions = new ConcurrentHashMap<String,Session>();
  private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

  // Session ID factors
  private static final long START_TIME = (System.currentTimeMillis() / 1000L) & 0xffffffffL;
  /**
   * Static, so ids are unique across every provider loaded by this class loader. START_TIME and
   * the counter are both masked to unsigned 32-bit values.
   */
  private static final AtomicInteger idCounter = new AtomicInteger();
  /**
   * After 2^31 ids the int goes negative; the mask maps -1 to 4294967295, so the suffix stays
   * within 0..4294967295 and repeats only after 2^32 ids.
   */
  private static long nextId() { return idCounter.getAndIncrement() & 0xffffffffL; }

  /**
   * Initialize the provider.
   * 
   * @param node diameter node
   */
  public void init(Node node) {
    // init may run only once; a second call throws and keeps the first node.
    if (this.node != null) {
      throw new IllegalStateException("Provider already initialized");
    }
    this.node = node;
  }

  /*
   * Start method.
   */
  public abstract void start() throws IOException;

  /*
   * Get document builder.
   */
  public DocumentBuilder getDocumentBuilder() {
    try {
      // A new builder on each call, so callers never share one.
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw (IllegalStateException) new IllegalStateException("Invalid parser configuration").
        initCause(e);
    }
  }

  /*
   * Inspect message.
   */
  public void inspectMessage(Message msg) {
    // no default action
  }

  /*
   * Dispatch a message to the appropriate session
   */
  public void dispatch(Message msg) {
    Node node = getNode();
    String id = msg.getEffectiveSessionId();
    if (id != null) {
      Session session = getSession(id);
      if (session != null) {
        // Locking the session keeps the terminated check and the delivery together against other
        // code that locks the same session.
        synchronized(session) {
          if (!session.isTerminated()) {
            node.deliverToSession(msg, session);
          }
        }
        // Returns even for a terminated session, so its messages never reach the application.
        return;
      }
    }
    node.deliverToApplication(msg);
  }

  /*
   * Create a new session id. 
   */
  public String createSessionId() {
    return createSessionId(null);
  }

  /*
   * Create a new session id. 
   */
  public String createSessionId(String optional) {
    // Needs init first. Layout is host;start;counter[;optional], e.g. "node1;1200000000;7" or
    // "node1;1200000000;8;x".
    StringBuffer sb = new StringBuffer(node.getHost());
    sb.append(';').append(START_TIME).append(';').append(nextId());
    if (optional != null) {
      sb.append(';').append(optional);
    }
    return sb.toString();
  }

  /*
   * Get the parent session id from the session id.
   */
  public String getParentId(String sessionId) {
    return null;
  }

  /**
   * Get a session by ID.
   * 
   * @param id session ID (must be non-null)
   * @return session, or null if not found
   */
  public Session getSession(String id) {
    return sessions.get(id);
  }

  /*
   * Add the session. The parent is ignored; the session id should be set in the session.
   */
  public void addSession(Session session, Object parent) {
    addSession(session);
  }

  /*
   * Add the session. The session id should be set in the session.
   */
  public void addSession(Session session) {
    String id = session.getId();
    if (Debug.isDebug()) {
      Debug.debug("Adding session: id = " + id);
    }
    // A duplicate id throws and leaves the registered session in place. A null id makes the map
    // throw.
    Session previousSession = sessions.putIfAbsent(id, session);
    if (previousSession != null) {
      throw new IllegalStateException("Session for id '" + id + "' already registered");
    }
  }

  /*
   * Remove a session.
   */
  public void removeSession(Session session) {
    if (Debug.isDebug()) {
      Debug.debug("Removing session: id = " + session.getId());
    }
    // Removes by id, so whatever session holds this id is dropped, even a different instance.
    sessions.remove(session.getId());
  }

  /**
   * Get node.
   * 
   * @return node.
   */
  public Node getNode() {
    return node;
  }

}
