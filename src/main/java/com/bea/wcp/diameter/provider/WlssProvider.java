/*
 * Connects a Diameter node to the SIP application server. On start it binds the node to the TCP,
 * TLS and SCTP protocol handlers, and on stop it unbinds them. Outbound connections go through the
 * server's configured Diameter channel, and tasks run on a shared work manager. Session ids
 * created inside a call carry a callid segment. dispatch parses that segment, locks the call
 * state, and looks the session up in a per-call map stored as a call-state attribute, falling back
 * to the base provider when any step finds nothing. addSession and removeSession keep that map in
 * step under the current call state. The class also gathers listen addresses, including SCTP
 * multi-homed ones, applies dye injection, and publishes the node to servlet contexts.
 */
package com.bea.wcp.diameter.provider;

import com.bea.wcp.diameter.DiameterResource;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Peer;
import com.bea.wcp.diameter.Session;
import com.bea.wcp.diameter.diagnostics.instrumentation.DiagnosticHelper;
import com.bea.wcp.diameter.transport.Connection;
import com.bea.wcp.diameter.transport.MuxableSocketDiameter;
import com.bea.wcp.diameter.transport.ProtocolHandlerDiameter;
import com.bea.wcp.diameter.transport.ProtocolHandlerDiameterS;
import com.bea.wcp.diameter.transport.ProtocolHandlerDiameterSCTP;
import com.bea.wcp.diameter.transport.SCTPConnection;
import com.bea.wcp.diameter.transport.SCTPListenThreadManager;
import com.bea.wcp.sip.engine.SipServerExtension;
import com.bea.wcp.sip.engine.server.CallState;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.management.util.NetworkAccessPointMBeanUtil;
import com.bea.wcp.sip.util.DeploymentUtil;
import com.bea.wcp.sip.util.IDUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;

import weblogic.diagnostics.context.DiagnosticContext;
import weblogic.diagnostics.context.DiagnosticContextFactory;
import weblogic.diagnostics.context.InvalidDyeException;
import weblogic.diagnostics.instrumentation.DiagnosticMonitor;
import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.protocol.ServerChannel;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.server.channels.ServerChannelImpl;
import weblogic.utils.Debug;
import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

public class WlssProvider extends AbstractProvider implements SipServerExtension {
   /**
    * Incremented once for each message that enters dispatch, before any routing decision.
    */
   private final AtomicLong messagesReceived = new AtomicLong();
   /**
    * Set during field initialization, before the constructor body runs; execute schedules every
    * task on it.
    */
   private final WorkManager wm = getWorkManager();
   private final SCTPListenThreadManager sctpMgr;
   private final CallStateManager csm;
   /**
    * Makes start and stop idempotent; it is read and written only inside those synchronized
    * methods.
    */
   boolean running;

   private static final String CALLID = "callid";
   /**
    * Captures everything after ";callid=" up to the next semicolon or the end. For example,
    * "h;42;callid=abc;x" yields "abc".
    */
   private static final Pattern CALLID_PATTERN = Pattern.compile(";" + CALLID + "=([^;]*)");

   /**
    * Key of the call-state attribute holding a map from session id to Session for that call.
    */
   private static final String SESSION_MAP = "diameter.session.map";

   /**
    * Kernel identity used to read the running server's configuration MBean and its network access
    * points.
    */
   private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject)AccessController.doPrivileged( PrivilegedActions.getKernelIdentityAction());
   public static final String WORK_MANAGER = "diameter.transport.Default";
   private static final int FAIR_SHARE = 50;
   private static final int MIN_THREADS = 10;
   private static final int MAX_THREADS = -1;
   /**
    * Static, so one call to enableDyeInjection affects every provider instance; it stays null
    * until then.
    */
   private static DiagnosticMonitor dyeInjectionMonitor = null;

   private static WorkManager getWorkManager() {
      WorkManagerFactory factory = WorkManagerFactory.getInstance();
      // Looks up the work manager by the WORK_MANAGER name, passing the three tuning constants.
      WorkManager ret = factory.findOrCreate( WORK_MANAGER, FAIR_SHARE, MIN_THREADS, MAX_THREADS);
      return ret;
   }


   /**
    * A null server leaves csm null, which makes dispatch skip per-call routing entirely. The debug
    * flag is copied once from the wlss.Diameter category here. sctpMgr is built last and receives
    * this provider.
    */
   public WlssProvider(CanaryServer server) {
      this.csm = ((server != null) ? server.getCallStateManager() : null);
      com.bea.wcp.diameter.util.Debug.setDebug(Debug.getCategory("wlss.Diameter").isEnabled());
      intializeSecurityLibrary();
      sctpMgr = new SCTPListenThreadManager(this);
   }

   public CallStateManager getCallStateManager() {
      return csm;
   }

   /**
    * The base provider stores the node first, then the same node becomes the process-wide Node
    * instance.
    */
   public void init(Node node) {
      super.init(node);

      Node.setInstance( node);
   }

   private void intializeSecurityLibrary() {
      IDUtils.createToken();
   }

   /**
    * running is set only after the SCTP listeners start. If sctpMgr.start throws, running stays
    * false and a later start redoes the handler binding.
    */
   public synchronized void start() throws IOException {
      if (running) return;
      ProtocolHandlerDiameter phd = (ProtocolHandlerDiameter)ProtocolHandlerDiameter.getProtocolHandler();
      phd.setNode( getNode());

      phd = (ProtocolHandlerDiameter)ProtocolHandlerDiameterS.getProtocolHandler();
      phd.setNode( getNode());

      phd = (ProtocolHandlerDiameter)ProtocolHandlerDiameterSCTP.getProtocolHandler();
      phd.setNode( getNode());

      startSctpListenThreads();
      running = true;
   }

   private void startSctpListenThreads() throws IOException {
      // Listen threads start only when the Diameter SCTP channel is enabled in the deployment.
      if (!isSctpEnabled()) return;

      sctpMgr.start();

   }

   /**
    * Clears the node from all three handlers so they stop referring to it; sctpMgr.stop is called
    * even when SCTP was never enabled.
    */
   public synchronized void stop() {
      if (!running) return;

      ProtocolHandlerDiameter phd = (ProtocolHandlerDiameter)ProtocolHandlerDiameter.getProtocolHandler();
      phd.setNode(null);

      phd = (ProtocolHandlerDiameter)ProtocolHandlerDiameterS.getProtocolHandler();
      phd.setNode(null);

      phd = (ProtocolHandlerDiameter)ProtocolHandlerDiameterSCTP.getProtocolHandler();
      phd.setNode(null);

      stopSctpListenThreads();
      running = false;
     }


   private void stopSctpListenThreads() {
      sctpMgr.stop();
   }
   public Connection connect(Peer peer) throws IOException {
      // The channel is the first Diameter-type access point, chosen without regard to the peer's
      // protocol.
      ServerChannelImpl serverChannel = (ServerChannelImpl)getServerChannel( peer);
      // With no Diameter access point configured on the server, connecting fails here.
      if (serverChannel == null) throw new IOException( "No Diameter Channel Configured!");
      NetworkAccessPointMBean nap = serverChannel.getConfig();
      assert nap != null;
      NetworkAccessPointMBeanUtil napU = new NetworkAccessPointMBeanUtil( nap);
      // The protocol match ignores case; any value other than tcp or sctp ends in an
      // IllegalArgumentException carrying that value.
      if (peer.getProtocol().equalsIgnoreCase( "tcp")) {
         int connectTimeout = napU.getTcpConnectTimeoutMillis();
         String[] protocols = napU.getEnabledProtocolVersions();
         // The TCP connection uses the channel's connect timeout and its enabled protocol
         // versions.
         return MuxableSocketDiameter.createConnection
            ( getNode(), peer, serverChannel, connectTimeout, protocols).getConnection();
      } else if (peer.getProtocol().equalsIgnoreCase( "sctp")) {
         napU.getSctpConnectTimeoutMillis();
         return SCTPConnection.createConnection( serverChannel, peer, sctpMgr, 0);
      }
      throw new IllegalArgumentException( peer.getProtocol());
   }

   /**
    * Returns the first access point whose protocol is diameter, diameters or diameter-sctp, in the
    * server's listed order, or null if there is none.
    */
   private ServerChannel getServerChannel(Peer peer) {
      ServerMBean server = ManagementService.getRuntimeAccess(KERNEL_ID).getServer();
      NetworkAccessPointMBean nap[] = server.getNetworkAccessPoints();
      for (NetworkAccessPointMBean endpt : nap) {
         String p = endpt.getProtocol();
         if ("diameter".equalsIgnoreCase( p) ||
             "diameters".equalsIgnoreCase(p) ||
             "diameter-sctp".equalsIgnoreCase(p)) {
            ServerChannel sc = ServerConfig.getServerChannel( endpt);
            return sc;

         }
      }
      return null;
   }

   /**
    * Each message is counted in the local counter and in the runtime statistics before routing.
    */
   public void dispatch(Message msg) {
      if (com.bea.wcp.diameter.util.Debug.isDebug()) com.bea.wcp.diameter.util.Debug.debug("Dispatching message: " + msg);

      messagesReceived.incrementAndGet();
      DiameterResource.getDiameterRuntime().diameterMessageReceived();


     // Fast return path when no call state manager is available
     if (csm == null) {
        super.dispatch( msg);
        return;
     }

     // Messages without a session id are delivered directly to the application.
     String sessionId = msg.getEffectiveSessionId();
     if (sessionId == null) {
        getNode().deliverToApplication( msg);
        return;
     }

     // A session id with no callid segment cannot be tied to a call, so the base provider handles
     // it.
     String callId = parseCallId(sessionId);
     if (callId == null) {
        super.dispatch( msg);
        return;
     }


     if (com.bea.wcp.diameter.util.Debug.isDebug()) com.bea.wcp.diameter.util.Debug.debug("Locking call state : " +  callId);

     // enter locks the call's state. leave runs in finally, so the lock is released even if lookup
     // or delivery throws.
     CallStateManager.LockResult lr = csm.enter( callId);
     try {
        CallState cs = lr.cs;
        // This is a read-only lookup, so dispatch never creates a session map on a call state.
        Session session = getSession( cs, sessionId);
        if (com.bea.wcp.diameter.util.Debug.isDebug()) com.bea.wcp.diameter.util.Debug.debug("getSession = " + session);

        // A session not found under this call falls back to the base provider's dispatch.
        if (session == null) {
          super.dispatch( msg);
        } else {
          getNode().deliverToSession( msg, session);
        }
     } finally {
        lr.leave();
     }
   }

   /**
    * Inside a call with id "abc", the base provider receives "callid=abc"; with no current call
    * state it receives null.
    */
   public String createSessionId() {
      String sid = null;

      CallState cs = CallStateManager.getCurrentCallState();
      String scs = (cs != null) ? (CALLID + "=" + cs.getCallId()) : null;
      sid = super.createSessionId( scs);
      return sid;
   }

   private Session getSession(CallState cs, String id) {
      HashMap<String, Session> map = getSessionMap( cs, false);
      return (map != null) ? map.get(id) : null;
   }

   public void addSession(Session session) {
      // The created counter is bumped before either branch, including when a duplicate id later
      // throws.
      DiameterResource.getDiameterRuntime().diameterSessionCreated();
      String id = session.getId();
      CallState cs = CallStateManager.getCurrentCallState();
      // With no current call state, the session is kept by the base provider rather than in a
      // per-call map.
      if (cs == null) {
         super.addSession( session);
         return;
      }

      // The session id must embed the current call's id; otherwise dispatch could not find this
      // session under that call's lock.
      assert cs.getCallId().equals( parseCallId(id));

      // The map is created on first use, so a call state gets the attribute only once it holds a
      // session.
      HashMap<String, Session> map = getSessionMap( cs, true);
      if (map.containsKey( id))
         throw new IllegalStateException( "Persistent session for id '" + id + "' already exists");

      if (com.bea.wcp.diameter.util.Debug.isDebug()) com.bea.wcp.diameter.util.Debug.debug("Adding persistent session: id = " + id);

      map.put( id, session);
   }

   public void removeSession(Session session) {
      // The destroyed counter is bumped even when the id turns out not to be registered.
      DiameterResource.getDiameterRuntime().diameterSessionDestroyed();
      String id = session.getId();
      CallState cs = CallStateManager.getCurrentCallState();
      if (cs == null) {
         super.removeSession( session);
         return;
      }
      assert cs.getCallId().equals( parseCallId(id));
      HashMap<String, Session> map = getSessionMap( cs, false);
      // An unknown id, or a call with no map, is only logged and otherwise ignored.
      if (map == null || !map.containsKey(id)) {
          if (com.bea.wcp.diameter.util.Debug.isDebug()) com.bea.wcp.diameter.util.Debug.debug("Cannot remove persistent session: id = " + id);
          return;
      }
      map.remove(id);
      // The attribute is dropped once the last session is removed, so a call state never holds an
      // empty map.
      if (map.isEmpty()) cs.removeAttribute( SESSION_MAP);

      if (com.bea.wcp.diameter.util.Debug.isDebug()) com.bea.wcp.diameter.util.Debug.debug("Removed persistent session: id = " + id);
   }

    @SuppressWarnings("unchecked")
    private HashMap<String, Session> getSessionMap(CallState cs, boolean create) {

        HashMap<String, Session> map = (HashMap<String, Session>)cs.getAttribute( SESSION_MAP);
        if (map == null) {
            if (create) {
                map = new HashMap<String, Session>();
                cs.setAttribute( SESSION_MAP, map);
            } else {
                return null;
            }
        }
        return map;
    }


    public void execute(Runnable run) {
      // Tasks are handed to the shared Diameter transport work manager.
      wm.schedule( run);
   }


   public ClassLoader getAppClassLoader() {
      // Returns the calling thread's context class loader.
      return Thread.currentThread().getContextClassLoader();
   }

   public boolean isTlsEnabled() {
      return DeploymentUtil.isDiameterSChannelEnabled();
   }

   public boolean isSctpEnabled() {
      return DeploymentUtil.isDiameterSctpChannelEnabled();
   }

   /**
    * The node's own listen address is always included. Resolution failures are rethrown unchecked.
    * The set removes duplicates across access points and interfaces.
    */
   public Collection<InetAddress> getListenAddresses() {
      Set<InetAddress> addrs = new HashSet<InetAddress>();

      try {
      addrs.add( resolve(getNode().getListenAddress()));
      } catch (UnknownHostException e) {
         throw new RuntimeException(e);
      }
      if (isSctpEnabled()) {
         // Add the multi-homed IP addresses to the node's address set.
         ServerMBean server = ManagementService.getRuntimeAccess(KERNEL_ID).getServer();
         NetworkAccessPointMBean nap[] = server.getNetworkAccessPoints();
         for (NetworkAccessPointMBean ap : nap) {
            // Only diameter-sctp access points add multi-homed addresses.
            if (ap.getProtocol().equalsIgnoreCase("diameter-sctp")) {
               String addr = ap.getListenAddress();
               try {
                  InetAddress inetAddr = InetAddress.getByName(addr);
                  // Loopback addresses are skipped; a wildcard address expands to every
                  // non-loopback interface address.
                  if (inetAddr.isLoopbackAddress()) continue;
                  if (inetAddr.isAnyLocalAddress()) {
                     addrs.addAll(getAllIfcAddresses());
                     continue;
                  }
                  addrs.add(resolve(inetAddr));
                  continue;
               } catch (UnknownHostException e) {
                  throw new RuntimeException(e);
               } catch (SocketException e) {
                  throw new RuntimeException(e);
               }
            }
         }
      }
      return addrs;
   }

   private Set<InetAddress> getAllIfcAddresses()
      throws SocketException, UnknownHostException {
      Set<InetAddress> ret = new HashSet<InetAddress>();
      for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
         NetworkInterface ni = nis.nextElement();
         for (Enumeration<InetAddress> addrs = ni.getInetAddresses(); addrs.hasMoreElements();) {
            InetAddress addr = addrs.nextElement();
            // Loopback addresses are skipped on each interface.
            if (addr.isLoopbackAddress()) continue;
            ret.add(resolve(addr));
         }
      }
      if (com.bea.wcp.diameter.util.Debug.isDebug()) com.bea.wcp.diameter.util.Debug.debug("Fetched all interface addresses :" + ret);
      return ret;
   }


   private static InetAddress resolve(InetAddress addr) throws UnknownHostException {
      // Builds the address from its raw bytes alone, so the stored address carries no host name.
      return InetAddress.getByAddress(addr.getAddress());
   }


   private static String parseCallId(String sessionId) {
      Matcher matcher = CALLID_PATTERN.matcher(sessionId);
      // Only the first callid segment counts; a session id without one yields null.
      if (!matcher.find()) {
          return null;
      }
      String ret =  matcher.group(1);
      return ret;
   }


   public static void enableDyeInjection(DiagnosticMonitor diagnosticMonitor) throws Exception {
       dyeInjectionMonitor = diagnosticMonitor;
       // Records the monitor for inspectMessage and passes it to
       // DiagnosticHelper.captureProperties.
       DiagnosticHelper.captureProperties(diagnosticMonitor);
   }

   /**
    * Applies diameter dye injection to the message when dye injection is enabled.
    */
   public void inspectMessage(Message message) {
       if(DiagnosticHelper.isDyeInjectionEnabled(dyeInjectionMonitor)){
           // The flag is cleared before inspection, so a dye set for an earlier message on this
           // context does not carry over.
           resetDiameterFlagsOnDiagnosticContext();
           inspectDiameterMessageForDyeInjection(message);
       }
   }

   public static void resetDiameterFlagsOnDiagnosticContext() {
       // Clear the diameter dye flag on the current diagnostic context.
       DiagnosticContext dc = DiagnosticContextFactory.getDiagnosticContext();
       if(dc != null){
           try {
               // An InvalidDyeException is swallowed, leaving the context unchanged.
               dc.setDye((byte) 39, false);
           } catch(InvalidDyeException e){
               // ignored
           }
       }
   }

   public static void inspectDiameterMessageForDyeInjection(Message diameterMessage) {
       // Check for diameter dye.
       try {    
           // Any Throwable from dyeing is swallowed, so dye handling never interrupts message
           // processing.
           DiagnosticHelper.dyeDiameterMessage(diameterMessage);
       } catch(Throwable t){
           // ignored
       }
   }

   public String getName() {
      return "com.bea.wcp.diameter.Node";
   }

   public void contextInitialized(ServletContextEvent sce) {
      if (com.bea.wcp.diameter.util.Debug.isDebug()) com.bea.wcp.diameter.util.Debug.debug("contextInitialized: ctx = " + sce.getServletContext());
      // Stores the node under Node's class name so code in this servlet context can look it up;
      // contextDestroyed removes the same key.
      sce.getServletContext().setAttribute(Node.class.getName(), getNode());
   }

   public void contextDestroyed(ServletContextEvent sce) {
      if (com.bea.wcp.diameter.util.Debug.isDebug()) com.bea.wcp.diameter.util.Debug.debug("contextDestroyed: ctx = " + sce.getServletContext());
      sce.getServletContext().removeAttribute(Node.class.getName());
   }
}
