package com.bea.wcp.diameter.transport;

import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Peer;
import com.sun.nio.sctp.SctpChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

import weblogic.management.runtime.ServerChannelRuntimeMBean;
import weblogic.management.runtime.ServerConnectionRuntime;
import weblogic.management.runtime.SocketRuntime;
import weblogic.protocol.MessageReceiverStatistics;
import weblogic.protocol.MessageSenderStatistics;
import weblogic.protocol.ServerChannel;
import weblogic.server.channels.ServerChannelImpl;
import weblogic.server.channels.ServerConnectionRuntimeImpl;
import weblogic.server.channels.ServerThread;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;
import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

/**
 * SCTPConnection extends @NioConnection to run in a weblogic
 * environment managed by the WebLogic Server. All methods 
 * that override the base class are used to interact with
 * the WebLogic server.
 * Several key interfaces are implemented to provide the 
 * interaction with the base server functionality.
 */
public class SCTPConnection extends NioConnection
    implements MessageSenderStatistics, MessageReceiverStatistics, SocketRuntime {

	private final SCTPListenThreadManager sctpMgr;
    private final WorkManager wm;
	public static final String WORK_MANAGER = "diameter.transport.Default";
	
	private static final DebugCategory DEBUG = Debug.getCategory( "wlss.Transport" );

    private final ServerConnectionRuntime runtime;
    private final ServerChannel serverChannel;


    /*
     * Constructs an outgoing connection to a peer.
     * @throws IOException if the connection could not be established
     * called by client
     */
    protected SCTPConnection(ServerChannel serverChannel, int connectTimeoutMillis, Peer peer,
            SCTPListenThreadManager sctpMgr) throws IOException {
        super(peer, connectTimeoutMillis);
        this.sctpMgr = sctpMgr;
		wm = WorkManagerFactory.getInstance().find(WORK_MANAGER);
        this.runtime = new ServerConnectionRuntimeImpl(this, this, this);
        this.serverChannel = serverChannel;
        registerForRuntimeMonitoring(serverChannel, this.runtime);
        
    }
    /*
     * Constructs an incoming connection from a peer.
     * called by SCTPListenThreadManager
     */
    protected SCTPConnection(ServerChannel serverChannel, Node node, SCTPListenThreadManager sctpMgr,
    		SctpChannel channel) {
        super(node, new SCTPAdapterImpl(channel));
        this.sctpMgr = sctpMgr;
        this.wm = WorkManagerFactory.getInstance().find(WORK_MANAGER);

        this.runtime = new ServerConnectionRuntimeImpl(this, this, this);
        this.serverChannel = serverChannel;
        registerForRuntimeMonitoring(serverChannel, this.runtime);

    }

    
    /**
     * Creates the reader thread in the thread group of the listen thread manager
     */
    @Override
    protected Thread createReader() {

        ServerThread t = new ServerThread(sctpMgr.getThreadGroup(), this, getName());
        return t;
    }
    
    private String getName() {
        return this.toString();
    }
    /**
     * Dispatches a Diameter message to a runnable.
     * @param bb Message to dispatch
     */
    private void dispatch(final ByteBuffer bb) {
        
        Runnable r = new Runnable() {
            public void run() {
                SCTPConnection.super.receive(bb);
            }
        };
        
        wm.schedule(r);
    }
    
    /**
     * Hands the message to the work manager
     * @param bb Diameter message
     */
    @Override
    protected void receive(ByteBuffer bb) {
        dispatch(bb);
    }

    /**
     * Override parent designed to remove connection from
     * runtime stats.
     */
    @Override
    public synchronized void close() {

        if ( ! isClosed() ) {
            ServerChannelRuntimeMBean mbean = ((ServerChannelImpl)this.serverChannel).getRuntime();

            if ( mbean != null ) {
                mbean.removeServerConnectionRuntime(this);
            }

            super.close();
        }
    }
    
    /**
     * Create an outgoing connection and attach it to the given channel.
     *
     * @param serverChannel ServerChannel for the peer
     * @param peer Peer to create connection
     * @param sctpMgr SCTPListenThreadManager that handles connection
     * @param connectTimeoutMillis timeout in milliseconds to abort when attempting to establish the connection
     * @return new Connection
     * @throws IOException  if the connection could not be established
     */
    public static SCTPConnection createConnection(
		ServerChannel serverChannel,
		Peer peer, SCTPListenThreadManager sctpMgr,
		int connectTimeoutMillis)
		throws IOException {

		SCTPConnection connection = new SCTPConnection(serverChannel, connectTimeoutMillis, peer, sctpMgr);

		if ( DEBUG.isEnabled() ) {
		    com.bea.wcp.sip.util.Debug.say( "New outgoing connection :" + connection );
		}

		return connection;
	}

    /*
     * Register a connection with management
     */
    private static void registerForRuntimeMonitoring( ServerChannel channel,
												  ServerConnectionRuntime runtime ) {

        ServerChannelRuntimeMBean mbean = ((ServerChannelImpl)channel).getRuntime();

        if ( mbean != null ) {

		    if ( DEBUG.isEnabled() ) {
			    com.bea.wcp.sip.util.Debug.say( "Registering :[" + runtime + "] with :[" + mbean + "]" );
		    }

			mbean.addServerConnectionRuntime(runtime);
        }
    }
    
    public int getFileDescriptor() {
        return -1;
    }

	public String getLocalAddress()  {
	
		try {
			return getChannel().getLocalAddress();
		} catch (IOException e) {
			return null;
		}
	}
	
	public int getLocalPort()  {
		
		try {
			return getChannel().getLocalPort();
		} catch (IOException e) {
			return 0;
		}
	}
	public String getRemoteAddress()  {
		return getChannel().getInetAddress().getHostAddress();
	}
	public int getRemotePort()  {
		return getChannel().getPort();
	}

	
	
}
