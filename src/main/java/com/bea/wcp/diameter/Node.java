package com.bea.wcp.diameter;

import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.management.descriptor.beans.ConfigurationBean;
import com.bea.wcp.diameter.management.descriptor.beans.DiameterBean;
import com.bea.wcp.diameter.management.descriptor.beans.MessageDebugBean;
import com.bea.wcp.diameter.provider.NioProvider;
import com.bea.wcp.diameter.provider.Provider;
import com.bea.wcp.diameter.provider.WebLogicHelper;
import com.bea.wcp.diameter.transport.Connection;
import com.bea.wcp.diameter.util.Debug;
import com.bea.wcp.diameter.util.Version;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

/**
 * A Diameter node.
 * <p>
 * Call <code>start()</code> to create network listeners and peer connections,
 * and <code>stop()</code> to close them.
 */
public final class Node
{
    private ConfigurationBean config;

    public MessageDebugBean msgDebugBean;

    private final String host;
    private final String realm;
    private final InetSocketAddress socketAddress;
    private final Provider provider;
    private final AppManager appManager;
    private final PeerTable peerTable;
    private Capabilities capabilities;
    private final RouteTable routeTable;
    private final int stateId;
    private boolean  includeOriginStateId;
    private boolean running;
    private boolean msgDebug = "true".equals(System.getProperty("diameter.MessageDebug"))
            || "true".equals(System.getProperty("diameter.messagedebug"));
    private boolean msgDebugBeanLoggingEnabled;
    private boolean tls;
    private boolean sctp;
    private KeyStore keyStore;
    private KeyStore trustStore;
    private char[] keyStorePasswd;
    private String[] cipherSuites;

    /**
     * Static initializers run in textual order, so LOCAL_HOST must stay above LOCAL_HOST_NAME,
     * which dereferences it.
     */
    private static final InetAddress LOCAL_HOST =  getLocalHost();
    private static final String LOCAL_HOST_NAME = LOCAL_HOST.getCanonicalHostName();
    private static final Version DEFAULT_VERSION = new Version("WebLogic Diameter","3.0","BEA Systems");
    /**
     * Must stay below DEFAULT_VERSION, because loadVersion() can return that field and would get
     * null if it were not yet set.
     */
    private static final Version VERSION = loadVersion();

    /**
     * Load this node's version.
     * @return The version
     */
    private static Version loadVersion()
    {
        Version[] versions = Version.getVersions( Node.class.getClassLoader() );
        if(versions.length > 0)
        {
            for ( Version v : versions )
            {
                // The trailing space is part of the prefix, so a product named exactly "WebLogic
                // Diameter" does not match.
                if(v.getProduct().startsWith("WebLogic Diameter "))
                {
                    return v;
                }
            }
        }
        return DEFAULT_VERSION;

    }

    /**
     * None of the constructors set this, so getInstance() returns null until setInstance is
     * called.
     */
    private static Node theOne;

    /**
     * Set the singleton instance.
     * @param node
     */
    public static void setInstance(Node node)
    {
        theOne = node;
    }

    /**
     * Get the singleton instance.
     * @return The node
     */
    public static Node getInstance()
    {
        return theOne;
    }

    /**
     * Create a node given a configuration object and provider to use.
     * @param provider
     * @param config
     * @throws DiameterException
     * @see WebLogicHelper
     */
    public Node(Provider provider, ConfigurationBean config) throws DiameterException
    {
        this.provider = provider;

        this.config = config;

        this.host = config.isHostSet() ? config.getHost() : LOCAL_HOST_NAME;
        // Only derived when the configuration gives no realm. A host like an IP literal then fails
        // just below.
        this.realm = config.isRealmSet() ? config.getRealm() : getRealm(host);
        if ( this.realm == null )
        {
            throw new IllegalArgumentException("Cannot determine default realm");
        }

        int port = config.getPort();
        this.socketAddress = config.isAddressSet() ?
                new InetSocketAddress(config.getAddress(),port) :
                new InetSocketAddress(port);

        // An address string that cannot be resolved fails here, at construction, rather than when
        // listening starts.
        if ( this.socketAddress.isUnresolved() )
        {
            throw new IllegalArgumentException("Unknown host '" +
                    this.socketAddress.getHostName() + "'");
        }

        // Seconds since the epoch, taken once per construction, so each new node gets a new state
        // id. For example, 1,700,000,000,123 ms becomes 1,700,000,000, which fits in an int.
        this.stateId = (int)(System.currentTimeMillis()/1000);

        msgDebugBean = config.getMessageDebug();
        // A message-debug bean in the configuration overrides the system property read by the
        // field initializer. Without a bean, the configuration flag overrides it instead, so in
        // this constructor the property never wins.
        if (msgDebugBean != null) {
            msgDebug = msgDebugBean.isMessageDebugEnabled();
            if (msgDebug && msgDebugBean.isLoggingEnabled()) {
                try {
                    WebLogicHelper.createMessageLogger(msgDebugBean);
                }
                catch (IOException ioe) {
                    Debug.debug(
                            "Could not create the DiameterMessageLogger due to: "+ioe);
                    CoreLogger.logCannotOpenDiameterMessagesLogFile(
                            msgDebugBean.getLogFilename(), ioe);
                }
                // Set whenever the bean asks for logging, even if creating the logger failed
                // above. That failure is only logged.
                msgDebugBeanLoggingEnabled = true;
            }
        } else {
            msgDebug = config.getMessageDebugEnabled();
        }

        this.includeOriginStateId = config.getIncludeOriginStateId();

        // An explicit configuration setting wins. Otherwise the provider's own default is used.
        this.tls =  config.isTlsEnabledSet() ? config.getTlsEnabled() : provider.isTlsEnabled();
        this.sctp = config.isSctpEnabledSet() ? config.getSctpEnabled() : provider.isSctpEnabled();

        // Peer and route tables are built before provider.init(this), so the provider sees them
        // through this node. appManager is still null at that point.
        this.peerTable = new PeerTable(this,config);

        this.routeTable = new RouteTable(this,config);
        provider.init(this);

        this.appManager = new AppManager(this, config);

        Integer [] svIds=config.getSupportedVendorIds();
        // The ids go into a collection reached through a static call, so they are shared by every
        // node in this class loader. Stopping a node does not remove them.
        Attribute.getSupportedVendorIds().addAll(Arrays.asList(svIds));
    }

    /**
     * Create a named, fully specified, unsecured node.
     *
     * @param provider
     * @param host
     * @param realm
     * @param address
     * @param port
     */
    public Node(Provider provider, String host, String realm,
            InetAddress address, int port)
    {
        this(provider,host,realm,address,port,false);
    }

    /**
     * Create a named, fully specified, secured node.
     *
     * @param provider
     * @param host
     * @param realm
     * @param address
     * @param port
     * @param tls
     */
    public Node(Provider provider, String host, String realm,
            InetAddress address, int port, boolean tls)
    {
        this(provider, host, realm, address, port, tls, false);
    }

    /**
     * Create a named, fully specified, secured node.
     *
     * @param provider
     * @param host
     * @param realm
     * @param address
     * @param port
     * @param tls
     * @param sctp
     */
    public Node(Provider provider, String host, String realm,
                InetAddress address, int port, boolean tls, boolean sctp)
    {
        this.provider = provider;

        if ( host == null )
        {
            host = LOCAL_HOST.getCanonicalHostName();
        }
        this.host = host;

        if ( realm == null )
        {
            realm = getRealm(host);
            if ( realm == null )
            {
                throw new IllegalArgumentException("Cannot determine default realm");
            }
        }
        this.realm = realm;

        // A null address means the wildcard address on the given port.
        this.socketAddress = (address != null) ? new InetSocketAddress(address, port)
                                               : new InetSocketAddress(port);
        this.stateId = (int)(System.currentTimeMillis()/1000);
        this.peerTable = new PeerTable(this);
        this.routeTable = new RouteTable(this);
        
        this.appManager = new AppManager(this);
        // tls and sctp are assigned before provider.init(this) so the provider sees the requested
        // transports. config stays null, so getConfiguration() returns null for nodes built this
        // way.
        this.tls = tls;
        this.sctp = sctp;
        provider.init(this);
    }

    /**
     * Create a default (unnamed, unspecified, unsecured) node.
     * @param provider
     */
    public Node(Provider provider)
    {
        this(provider,null,null,null,3588);
        // Applied after the delegated constructor has already called provider.init(this).
        this.peerTable.setAllowDynamicPeers(true);
    }

    /**
     * Create a new node from a configuration file.
     * @param configFile The configuration file
     * @return The node
     * @throws IOException Configuration file invalid
     * @throws DiameterException Diameter configuration invalid
     */
    public static Node createNode(File configFile) throws IOException, DiameterException
    {
        DiameterBean diameter = WebLogicHelper.loadConfiguration(configFile);
        ConfigurationBean config =  WebLogicHelper.getConfiguration(diameter);
        if(config == null)
        {
            throw new IllegalArgumentException(
                    "Configuration file '" + configFile.getAbsolutePath() + "' contains no default configuration");
        }
        return new Node(new NioProvider(),config);
    }

    /**
     * Get the implied realm from a host name.
     * @param host
     * @return The realm, or <code>null</code> if none can be derived
     */
    private static String getRealm(final String host)
    {
        int i = host.indexOf('.');
        if (i != -1 && !Character.isDigit(host.charAt(0)))
        {
            return host.substring(i+1);
        }
        else
        {
            return null;
        }
    }



    /**
     * Lookup the local host address.
     */
    private static InetAddress getLocalHost()
    {
        try
        {
            return InetAddress.getLocalHost();
        }
        catch (UnknownHostException e)
        {
            try
            {
                byte[] addr = { 127,0,0,1 };
                return InetAddress.getByAddress(addr);
            }
            catch (UnknownHostException e2)
            {
                // getByAddress only fails on a wrong address length, and a 4-byte array is always
                // valid here.
                throw new AssertionError();
            }
        }
    }

    /**
     * Get the address this node listens on.
     * @return The address
     */
    public InetAddress getListenAddress()
    {
        InetAddress addr = socketAddress.getAddress();
        // When listening on the wildcard address, callers get the local host address instead of
        // 0.0.0.0.
        return addr.isAnyLocalAddress() ? LOCAL_HOST : addr;
    }



    /**
     * Start this node. This will create network listeners and client
     * connections.
     * @throws IOException Failed to start listeners
     */
    public synchronized void start() throws IOException
    {
        if(running)
            return;
        Debug.debug("Starting Diameter node for host '" + getHost() + "' "
            + "and realm '" + getRealm() + "' (listen address = "+socketAddress+").");
        // Capabilities are rebuilt on every start, so getCapabilities() returns null before the
        // first start.
        this.capabilities = new Capabilities(this);
        try
        {
            provider.start();
            peerTable.start();
        }
        catch (IOException e)
        {
            CoreLogger.logNodeStartFailed(getHost(),e);
            throw e;
        }
        CoreLogger.logNodeStarted(getHost());
        // Only set after both provider and peer table have started. A failure leaves running
        // false, so start() can be called again.
        running = true;
    }

    /**
     * Close this node. This will close network resources, forcibly
     * terminating the service.
     * @throws IOException
     */
    public synchronized void stop() throws IOException
    {
        if(!running)
            return;
        Debug.debug("Stopping Diameter node for host '" + getHost() + "' "
            + "and realm '" + getRealm() + '"');
        try
        {
            provider.stop();
        }
        catch (IOException e)
        {
            CoreLogger.logNodeStopFailed(getHost(),e);
            // On failure the peer table is not stopped and running stays true, so stop() can be
            // called again.
            throw e;
        }
        peerTable.stop();
        CoreLogger.logNodeStopped(getHost());
        Transaction.cancelTimerThread();
        this.running = false;

    }

    /**
     * Test whether this node is running.
     * <p>
     * A node is started by a call to <code>start()</code> and stopped by a call to
     * <code>stop()</code>.
     *
     * @return true if this node is running
     * @see #start
     * @see #stop
     */
    public synchronized boolean isRunning()
    {
        return running;
    }


    /**
     * Get the identifying FQDN of this node.
     * @return The host name
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Get the home Realm of this node.
     * @return The realm name.
     */
    public String getRealm()
    {
        return realm;
    }


    /**
     * Get the version of this node.
     * @return The version
     */
    public Version getVersion()
    {
        return VERSION;
    }

    /**
     * Get the configuration of this node.
     * @return The configuration
     */
    public ConfigurationBean getConfiguration()
    {
        return config;
    }

    /**
     * Get the state id of this node.
     * @return The state id
     */
    public int getStateId()
    {
        return stateId;
    }

    /**
     * Get the capabilities of this node.
     * @return The local capabilities
     */
    public Capabilities getCapabilities()
    {
        return capabilities;
    }

    /**
     * Get the local address this node listens on.
     * @return The socket address
     */
    public SocketAddress getSocketAddress()
    {
        return this.socketAddress;
    }


    /**
     * Get the provider of this node.
     * @return The provider
     */
    public Provider getProvider()
    {
        return provider;
    }

    /**
     * Get the peer table of this node.
     * @return The peer table
     */
    public PeerTable getPeerTable()
    {
        return peerTable;
    }

    /**
     * Get this node's application registry.
     *
     * @return the application registry
     */
    public AppManager getAppManager()
    {
        return appManager;
    }

    /**
     * Get this node's realm routing table.
     * @return The route table
     */
    public RouteTable getRouteTable()
    {
        return routeTable;
    }



    /**
     * Look up a peer by its host id.
     * @param hostId
     * @return The peer
     */
    public Peer getPeer(String hostId)
    {
        return peerTable.getPeer(hostId);
    }

    /**
     * Get a list of peer hostIds.
     * @return the list of peers
     */
    public List<String> listPeers()
    {
        return peerTable.listPeers();
    }

    /**
     * Get the keyStore associated with this node.
     * @return The keystore
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Get the trustStore associated with this node.
     * @return The trustStore
     */
    public KeyStore getTrustStore() {
        return trustStore;
    }

    /**
     * Get the keyStore password of this node.
     * @return The keyStore password
     */
    public char[] getKeyStorePasswd() {
        return keyStorePasswd;    
    }
    
    /**
     * Set the keyStore of this node.
     * @param keyStore The keyStore
     */
    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;    
    }
    
    /**
     * Set the trustStore of this node.
     * @param trustStore The trustStore
     */
    public void setTrustStore(KeyStore trustStore) {
        this.trustStore = trustStore;    
    }
    
    /**
     * Set the keyStore password of this node.
     * @param password The keyStore password
     */
    public void setKeyStorePasswd(char[] password) {
        this.keyStorePasswd = password;    
    }
    
    /**
     * Set the SSL cipher suites of this node
     */
    public void setCipherSuites(String[] sslCipherSuites) {
        this.cipherSuites = sslCipherSuites;
    }
    
    /**
     * Get the SSL cipher suites of this node
     * @return The SSL cipher suites
     */
    public String[] getCipherSuites() {
        return this.cipherSuites;
    }
    
    /**
     * Check to see if TLS transport is enabled for this node.
     * @return true if TLS transport is enabled
     */
    public boolean isTlsEnabled()
    {
        return tls;
    }

    /**
     * Check to see if SCTP transport is enabled for this node.
     * @return true if SCTP transport is enabled
     */
    public boolean isSctpEnabled()
    {
        return sctp;
    }

    /**
     * Get the IncludeOriginStateId flag.
     * @return The flag
     */
    public boolean isIncludeOriginStateId()
    {
        return includeOriginStateId;
    }

    /**
     * Set the IncludeOriginStateId flag.
     * @param includeOriginStateId
     */
    public void setIncludeOriginStateId(boolean includeOriginStateId)
    {
        this.includeOriginStateId = includeOriginStateId;
    }

    /**
     * Get an application from the registry.
     * @param idNum The application id as an int
     * @return The application, or <code>null</code> if not found
     */
    public Application getApplication(int idNum)
    {
        return appManager.getApplication(idNum);
    }

    /**
     * Get an application from the registry.
     * @param id The application id
     * @return the application or <code>null</code> if not found
     */
    public Application getApplication(ApplicationId id)
    {
        return getApplication(id.getNum());
    }

    /**
     * Determine whether a Request is destined for this node.
     * @param req
     * @return true if the request is addressed to this node
     */
    public boolean isLocalRequest( Request req )
    {
        // If destination host is set...
        String host = req.getDestinationHost();
        if ( host != null )
        {
            // Destination-Host is compared case-sensitively, while Destination-Realm below is
            // compared ignoring case.
            return host.equals(getHost());
        }
        String realm = req.getDestinationRealm();
        if ( realm != null )
        {
            // If destination realm is not local...
            if ( !realm.equalsIgnoreCase(getRealm()) )
            {
                return false;
            }
            // If application id is not valid for this node...
            ApplicationId id = req.getApplicationId();
            assert id != null;
            // A request for the local realm is local only when its application is registered here.
            if ( getApplication(id) == null )
            {
                return false;
            }
            else
            {
                // If we support the application, we are the
                // destination (even if we don't support the
                // command).
                return true;
            }
        }
        else
        {
            // Otherwise, it's addressed to *this* node.
            return true;
        }
    }

    /**
     * Check to see whether an ANSWER should be delivered locally.
     * @param ans
     * @return true if the answer is for this node
     */
    public boolean isLocalAnswer( Answer ans )
    {
        Avp avp = ans.getLastProxyInfoHost();
        // True when the answer has no Proxy-Info host, or when the last one is a different host.
        return  avp == null || !avp.getValue().equals(getHost());
    }

    /**
     * Dispatch a message received over the network. If the message has a
     * session id, it is dispatched by the provider. Otherwise, the
     * message is delivered to this node's application registry.
     * @param msg
     * @throws java.io.IOException
     */
    public void dispatch(Message msg) throws IOException
    {
        // Answers taken by a waiting thread return before inspectMessage. They are counted later
        // in dispatchThreadAnswer.
        if(dispatchThread(msg) )
            return;
        provider.inspectMessage(msg); // Collect statistics
        String id = msg.getEffectiveSessionId(); 
        // Any message carrying an effective session id goes to the provider instead of the
        // application registry.
        if(id != null)
        {
            provider.dispatch(msg); // Special dispatch to session
        }
        else
        {
            deliverToApplication(msg);
        }
    }

    /**
     * Check to see whether this message was delivered to a waiting
     * thread. If it was, return true.
     * @param msg
     * @return true if delivered to a waiting thread
     */
    private boolean dispatchThread(Message msg)
    {
        if(!msg.isAnswer())
        {
            return false;
        }
        Answer ans = (Answer)msg;
        Request req = ans.getRequest();
        // Assumes every answer is linked to its request. A null request here would throw.
        if(!req.isThreadWaiting())
        {
            return false;
        }
        req.setAnswer((Answer)msg);
        return true;
    }

    /**
     * Dispatch an answer to a thread that sent a request and is waiting for
     * this answer.
     * 
     * @param req The request
     * @param ans The answer
     */
    public void dispatchThreadAnswer(Request req, Answer ans)
    {
        provider.inspectMessage(ans); // Collect statistics
        Session session = req.getSession();
        // A terminated or missing session falls back to application delivery.
        if(session != null && !session.isTerminated())
        {
            deliverToSession(ans,session);
        }
        else
        {
            deliverToApplication(ans);            
        }
    }


    /**
     * Dispatch a message to the relay agent.
     * Send an error response (if it is a REQUEST) if the relay agent is not installed.
     * @param msg The message
     */
    public void dispatchRelay(Message msg)
    {
        Application app = getApplication(ApplicationId.RELAY);
        if ( app == null )
        {
            // Cannot relay, so send a result
            CoreLogger.logRelayAppNotFound();
            // Done before error() so the session id is already set on the request when the error
            // answer is created from it.
            if(msg.isRequest() && msg.getSessionId() == null)
            {
                msg.extractAndSetSessionIdAvp();
            }
            error(msg,ResultCode.UNABLE_TO_DELIVER,"Relay application not found");
        }
        else
        {
            // Send message to relay agent.
            try
            {
                app.rcvMessage(msg);
            }
            catch ( Throwable e )
            {
                CoreLogger.logExceptionInAppRcvMessage(app.getClass().getName(),e);
                // Errors from the relay agent are answered like any application failure, at most
                // once per request.
                exception(msg,e);
            }
        }
    }


    /**
     * Deliver a message to the specified session. Answers exceptions with
     * an ERROR answer (if message is a REQUEST).
     * @param msg The message to deliver
     * @param session The session
     * @return true if successful
     */
    public boolean deliverToSession(Message msg, Session session)
    {
        if ( msg.isRequest() )
        {
            ((Request)msg).setSession(session);
        }
        try
        {
            session.rcvMessage(msg);
        }
        catch (MessageException e)
        {
            // MessageException is answered but not logged. Any other throwable is logged first.
            exception(msg,e);
            return false;
        }
        catch ( Throwable e )
        {
            CoreLogger.logExceptionInSessionRcvMessage(session.getClass().getName(),e);
            exception(msg,e);
            return false; 
        }
        // Only reached on successful delivery, so a failed answer never marks its request
        // answered.
        delivered(msg);
        return true;
    }

    /**
     * Deliver a message to the application indicated in the message header.
     *
     * @param msg
     */
    public void deliverToApplication(Message msg)
    {
        Application app = findApplication(msg);
        if ( app == null )
        {
            // findApplication has already logged and sent APPLICATION_UNSUPPORTED, if the message
            // was a request.
            return;
        }
        try
        {
            app.rcvMessage(msg);
        }
        catch ( Throwable e )
        {
            CoreLogger.logExceptionInAppRcvMessage(app.getClass().getName(),e);
            exception(msg,e);
            return;
        }
        delivered(msg);

    }


    private Application findApplication( Message msg )
    {
        Application app = getApplication(msg.getAppId());
        if ( app != null )
        {
            return app;
        }
        else
        {
            // The id is logged in hex, but the error text below gives it in decimal.
            CoreLogger.logUnknownApplicationId(host,"0x"+Integer.toHexString(msg.getAppId()));
            error( msg, ResultCode.APPLICATION_UNSUPPORTED,
                    "Application for id '" + msg.getAppId() + "' not found");
            return null;
        }
    }


    private void exception( Message msg, Throwable e )
    {
        if ( !(msg instanceof Request) )
        {
            // Don't try to send answers to answers.
            return;
        }
        Request req = (Request)msg;
        // isAnswered() keeps a second error from going out when a handler already replied or an
        // earlier error was sent.
        if ( req.isAnswered() )
        {
            // Don't send more than one error answer.
            return;
        }
        try
        {
            // Send failures are dropped, because the caller has already logged the original
            // problem.
            req.sendError(e);
        }
        catch (IOException ex)
        {
            // Swallow
        }
    }

    private void error( Message msg, ResultCode rc, String err )
    {
        if ( !(msg instanceof Request) )
        {
            // Don't try to send answers to answers.
            return;
        }
        Request req = (Request)msg;
        if ( req.isAnswered() )
        {
            // Don't send more than one error answer.
            return;
        }
        try
        {
            // IOException from sending is dropped. No retry is made.
            req.createAnswer(rc,err).send();
        }
        catch (IOException e)
        {
            // Swallow
        }
    }



    private void delivered( Message msg )
    {
        if ( msg.isAnswer() )
        {
            // Tell the request that it has been answered.
            Answer ans = (Answer)msg;
            // Marks the request answered only after the answer reached its session or application.
            ans.getRequest().setAnswer(ans);
        }
    }


    /**
     * Request a connection to a peer.
     * @param peer The peer to connect to
     * @return The Connection
     * @throws IOException Peer not resolvable, or some other network error
     */
    public Connection connect( Peer peer ) throws IOException
    {
        return provider.connect(peer);
    }

    /**
     * Check to see whether message tracing/debugging is enabled.
     * @return true if on
     */
    public boolean isMsgDebug()
    {
        // With a configuration, the flag is read live from it, and setMsgDebug has no effect. The
        // field only matters for nodes built without one.
        if(config != null)
        {
            return (config.getMessageDebug() != null && config.getMessageDebug().isMessageDebugEnabled())||
                    config.getMessageDebugEnabled();
        }
        else
        {
            return msgDebug;
        }
    }

    /**
     * Set the message tracing/debugging flag.
     * @param msgDebug
     */
    public void setMsgDebug(boolean msgDebug)
    {
        this.msgDebug = msgDebug;
    }

    /**
     * Check to see whether message logging is enabled
     * @return true if enabled.
     */
    public boolean isMsgDebugLogging()
    {
        return msgDebugBeanLoggingEnabled;
    }

    /**
     * Execute a task. The provider may do this on the current thread, or it
     * may do it on some other thread (e.g. a thread-pool).
     * @param task
     */
    public void execute(Runnable task)
    {
        provider.execute(task);
    }




    /**
     * The main entry-point creates a new Node from a configuration file.
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {
        boolean debug = false;
        boolean version = false;
        int argc = 0;
        // Options are read until the first argument not starting with "-". Everything after that
        // is positional.
        while(argc < args.length)
        {
            String arg = args[argc];
            if(!arg.startsWith("-"))
                break;
            ++argc;
            if(arg.equals("-d") || arg.equals("-debug"))
            {
                debug = true;
            }
            else if(arg.equals("-v") || arg.equals("-version"))
            {
                version = true;
            }
            else
            {
                // printUsage exits the JVM with status 1, so the return only matters if the exit
                // does not happen.
                printUsage();
                return;
            }
        }
        if(version)
        {
            System.out.println(VERSION.toString());
            // "-v" on its own prints the version and ends. With a file it prints the version, then
            // starts the node.
            if(argc == args.length)
                return;
        }
        // Exactly one configuration file must follow the options.
        if(args.length - argc != 1)
        {
            printUsage();
            return;
        }
        Node node = Node.createNode(new File(args[argc]));
        // The SSL material must be set before start(), since it is read from the console only
        // here.
        if(node.isTlsEnabled()) {
            try {
               readSslAttributes(node);
              } catch (Exception e) {
                 System.out.println("Failed to read SSL parameter");
                 e.printStackTrace();
                 // Exits with status 1 rather than starting a TLS node without key material.
                 System.exit(1);
            }
        }
        
        if(debug)
        {
            // Turned on after construction, so debug output during configuration loading is not
            // affected.
            Debug.setDebug(true);
        }
        node.start();
    }

    private static void printUsage()
    {
        System.out.println("Usage: java com.bea.wcp.diameter.Node [-v] [-d] <configFile>");
        System.exit(1);
    }
    
    /**
     * Read SSL attributes for a TLS transport.
     * 
     * @param node The node which handles transports
     * @throws GeneralSecurityException
     * @throws IOException
     */
    private static void readSslAttributes(Node node) throws GeneralSecurityException, IOException {
        char[] password = readPassword("Please enter the password:");
        node.setKeyStorePasswd(password);
        // The same console password opens both the keystore and the truststore.
        node.setKeyStore(getKeyStoreFromFile("Please specify keyStore file", password));
        node.setTrustStore(getKeyStoreFromFile("Please specify trustStore file", password));
    }  
    
    /**
     * Read a password from the console.
     * 
     * @param prompt The prompt message which is displayed to user
     * @return password The password which is read from console
     */
    private static char[] readPassword(String prompt) {
        Console c = System.console();
        // Fails when stdin/stdout are not attached to a terminal, for example when run in the
        // background.
        if (c == null) {
            throw new RuntimeException( "There is no system console available but one is needed to request " +
                                        "a password from the user.");
        } 
        return c.readPassword("%s", prompt);
    }
    
    /**
     * Read a KeyStore from file.
     * 
     * @param prompt The prompt to specify a file
     * @param passwd The password for keyStore
     * @return The KeyStore from file
     * @throws GeneralSecurityException
     * @throws IOException
     */
    private static KeyStore getKeyStoreFromFile( String prompt, char[] passwd ) throws GeneralSecurityException, IOException {
        // Only JKS-format stores are accepted. The stream is closed even if load() fails.
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(getKeyStoreFile(prompt))) {
            ks.load(in, passwd);
        }
        return ks;
    }
    
    /**
     * Read a path of a File from the Console.
     * 
     * @param prompt The prompt message which is displayed to user
     * @return The file path entered by the user
     */
    private static String getKeyStoreFile(String prompt) {
        Console c = System.console();
        if (c == null) {
            throw new RuntimeException( "There is no system console available but one is needed to request " +
                                        "a keystore file from the user.");
        }
        // readLine returns null at end of input, which FileInputStream then rejects.
        return c.readLine("%s", prompt);
    }
}
