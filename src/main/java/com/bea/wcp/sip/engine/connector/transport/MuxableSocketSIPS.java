/*
 * Opens and wraps outbound SIP connections over TLS. createConnection binds a plain TCP socket to
 * the connector's host, connects it, layers an SSL socket over it, wraps both in this class, then
 * registers the JSSE filter and reads the peer certificate chain. Both sockets are kept: the SSL
 * one carries traffic, and the raw one supplies addresses for sent-message events when the SSL
 * socket is of the layered class named by the constant. The certificate chain is read eagerly at
 * connection setup, or lazily on first request for connections built through the single-socket
 * constructor.
 */
package com.bea.wcp.sip.engine.connector.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.AccessController;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import weblogic.kernel.Kernel;
import weblogic.kernel.KernelStatus;
import weblogic.protocol.ServerChannel;
import weblogic.security.SSL.SSLClientInfo;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.acl.internal.Security;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.security.utils.SSLContextManager;
import weblogic.server.channels.ServerChannelImpl;
import weblogic.socket.JSSESocket;
import weblogic.socket.utils.JSSEUtils;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;
import weblogic.utils.io.Chunk;

public class MuxableSocketSIPS extends MuxableSocketSIP {

	private final static DebugCategory	DEBUG				= Debug .getCategory("wlss.Transport");

	/**
	 * These are indices into the two-element array built by newSocket, and the array constructor
	 * reads the slots in the same order.
	 */
	private static final int			RAW_SOCKET	 		= 0;
	private static final int			SSL_SOCKET			= 1;
	private final static AuthenticatedSubject	kernelId			= (AuthenticatedSubject) AccessController
																			.doPrivileged(PrivilegedActions .getKernelIdentityAction());
	/**
	 * This stays null until certificates are fetched, while an empty array means the peer sent
	 * none. The null check in getClientCertificateChain depends on that difference.
	 */
	private X509Certificate[] clientCertificateChain;
	/**
	 * This is the plain TCP socket under the SSL socket. It stays null for the single-socket
	 * constructor, so getRawSocket falls back to getSocket.
	 */
	private Socket rawSocket							= null;
		
	private static final String CERTICOM_SOCKET_CLASSNANE = "javax.net.ssl.impl.SSLLayeredSocket";
	
	public MuxableSocketSIPS(Chunk head, Socket socket, ServerChannel networkChannel, Transport transport)
			throws IOException {
		super(head, socket, networkChannel, transport);
	}
	
	/**
	 * The SSL socket becomes the main socket handed to the superclass, and the raw socket is kept
	 * only here.
	 */
	public MuxableSocketSIPS(Chunk head,  Socket[] sockets, ServerChannel networkChannel, Transport transport)
		throws IOException {
				super(head, sockets[SSL_SOCKET], networkChannel, transport);
				rawSocket =  sockets[RAW_SOCKET];
	}

	public boolean isSecure() {
		return true;
	}

	/**
	 * The connection is built before any SSL filter work. If registering the filter or reading
	 * certificates throws, the connection is closed and the original exception is rethrown, so the
	 * caller never gets a half-set-up connection.
	 */
	public static MuxableSocketSIP createConnection(Transport transport, InetSocketAddress address) throws IOException {
		ServerChannel networkChannel = getNetworkChannel(transport);
		Socket[] socks = newSocket(networkChannel, transport, address.getAddress(), address.getPort());
		Chunk head = Chunk.getChunk();
		assert networkChannel != null;
		
		MuxableSocketSIPS connection = new MuxableSocketSIPS(head, socks, networkChannel, transport);
		try {
			registerSSLFilter(connection);
		} catch (IOException e) {
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.pd("Unexpected exception", e);
			}
			if (!connection.isClosed()) {
				connection.close();
			}
			throw e;
		}
		return connection;
	}

	private static void registerSSLFilter(MuxableSocketSIPS muxableSocket) throws IOException {
		SSLSocket sslSocket = (SSLSocket) muxableSocket.getSocket();
		JSSESocket jsseSock = JSSEUtils.getJSSESocket(sslSocket);
		assert jsseSock != null;
		// The filter is registered before activation so that the JSSE wrapper has a target for
		// incoming data once it starts.
		JSSEUtils.registerJSSEFilter(jsseSock, muxableSocket);
		JSSEUtils.activate(jsseSock, muxableSocket);
		if (DEBUG.isEnabled()) {
			Debug.say("Fetch certs from :" + sslSocket);
		}
		setClientCertificate(sslSocket, muxableSocket);
	}
	
	/**
	 * A peer that sends no certificates makes getPeerCertificates throw, and that case is handled
	 * like an empty chain. Each element is cast to X509Certificate, so a non-X.509 entry throws
	 * ClassCastException. Example: a peer chain of 2 gives a 2-element X509 array, and no chain
	 * gives a 0-length array.
	 */
	private static void setClientCertificate(SSLSocket sslSocket, MuxableSocketSIPS muxableSocket) {
		SSLSession sslSession = sslSocket.getSession();
		Certificate[] peerChain = null;
		try {
			peerChain = sslSession.getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			// Ignore this, client certificates are optional.
		}
		if (peerChain != null && peerChain.length > 0) {
			/** 
			 * Force cast elements of the Certificate[] to an X509Certificate[]
			 */
			X509Certificate[] peerChainX509 = new X509Certificate[peerChain.length];
			for (int i = 0; i < peerChain.length; i++) {
				peerChainX509[i] = (X509Certificate) peerChain[i];
			}
			muxableSocket.setClientCertificateChain(peerChainX509);
		}
		else {
			// Storing an empty array rather than null marks the chain as fetched, so the lazy path
			// in getClientCertificateChain does not run again.
			muxableSocket.setClientCertificateChain(new X509Certificate[0]);
		}
		if (DEBUG.isEnabled()) {
			if (peerChain != null) {
				Debug.say("Received : [" + peerChain.length + "] X509 certificates on connection [" + muxableSocket.toString() +"]");
				Debug.say("   Certs : [" + Arrays.asList(peerChain).toString() +"]");
			} else {
				Debug.say("Received no X509 certificates on connection [" + muxableSocket.toString() +"]");
			}
		}
	}	
	
	private void setClientCertificateChain(X509Certificate[] x509Chain) {
		this.clientCertificateChain = x509Chain;
	}

	/**
	 * The first null check skips the lock once a chain is stored, and the second check inside the
	 * lock keeps concurrent callers from fetching twice.
	 */
	public X509Certificate[] getClientCertificateChain() {
		if( clientCertificateChain == null ) {
			synchronized( this) {
				if( clientCertificateChain == null ) {
					// client certs were not fetched during connection creation
					SSLSocket sslSocket = ( SSLSocket) this.getSocket();
					setClientCertificate( sslSocket, this);
				}
			}
		}
		return clientCertificateChain;
	}

	/**
	 * Both slots stay null when the kernel is not running as a server, and the array is still
	 * returned.
	 */
	private static Socket[] newSocket(ServerChannel channel, Transport transport, InetAddress host, int port)
			throws IOException {
		Socket[] socks = new Socket[2];
		if ( Kernel.isServer() ) {		
			Socket sock = new Socket();
			try {
				// Port 0 lets the system pick an ephemeral local port on the connector's
				// configured host address.
				sock.bind(new InetSocketAddress(InetAddress.getByName(transport.getConnector().getHostName()), 0));
				sock.connect(new InetSocketAddress(host, port), transport.getConnector().getTcpConnectTimeoutMillis());
			
				// layer the SSL socket over the connected raw socket
				Socket secureSocket = getSocketFactory(channel).createSocket(sock, host.getHostAddress(), port, true);
				assert secureSocket instanceof SSLSocket;
				String[] enabledProtocolVersions = transport.getConnector().getEnabledProtocolVersions();
				if ( DEBUG.isEnabled()  && DEBUG.isEnabled()) {
					Debug.say(secureSocket
							+ " Restricting the list of supported versions to"
							+ Arrays.asList(enabledProtocolVersions));
				}
				( (SSLSocket) secureSocket).setEnabledProtocols(enabledProtocolVersions);
				socks[ RAW_SOCKET] = sock;
				socks[ SSL_SOCKET] = secureSocket;
			} catch (Exception e) {
				try {
					sock.close();
				} catch (IOException closeEx) {
					// ignore, the original failure is reported below
				}
				throw new IOException(e.getMessage()); 
			}
		}
		return socks;
	}


	private static SSLSocketFactory getSocketFactory(ServerChannel channel) throws IOException {
		SSLClientInfo sslInfo = createSSLClientInfo(channel);
		return sslInfo.getSSLSocketFactory();
	}

	/**
	 * Channel-specific SSL client info is used in two cases. One is a server thread with no usable
	 * thread-level info that runs as the kernel identity. The other is a channel configured for
	 * outbound use with a private key. Otherwise the thread's own SSLClientInfo is returned as is.
	 */
	private static SSLClientInfo createSSLClientInfo(ServerChannel channel) throws IOException {

		SSLClientInfo sslInfo = Security.getThreadSSLClientInfo();
		ServerChannelImpl ch = (ServerChannelImpl) channel;
		if ((KernelStatus.isServer()
				&& (sslInfo == null || sslInfo.isEmpty()) && kernelId == SecurityServiceManager .getCurrentSubject(kernelId))
				|| (ch.getConfig().isOutboundEnabled() && ch.getConfig().isOutboundPrivateKeyEnabled())) {
			try {
				// get an sslclientInfo for the outbound connection
				return SSLContextManager.getChannelSSLClientInfo(channel, kernelId);
			} catch (Exception e) {
				throw (IOException) new IOException(e.getMessage()).initCause(e);
			}
		} else {
			return sslInfo;
		}
	}
	
	/**
	 * Local and remote addresses are read from the raw socket when the main socket is of the
	 * layered SSL class, and from the main socket otherwise. The timestamp is taken at event
	 * creation.
	 */
	protected MessageSentEvent createMessageSentEvent() {
		// for Certicom sockets the raw socket is used for the addresses
		Socket outSocket = getSocket();	
		if ( isCerticomSocket(outSocket)) {
			outSocket = rawSocket;
		}
	 	String localAddr		= outSocket.getLocalAddress().toString();
	 	int localPort			= outSocket.getLocalPort();
	 	
		InetSocketAddress remoteSocketAddr = (InetSocketAddress) outSocket.getRemoteSocketAddress();
		String remoteAddr		= remoteSocketAddr.getAddress().toString();
		int remotePort			= remoteSocketAddr.getPort();
		long timestamp		= System.currentTimeMillis();
		 		
 		return new MessageSentEvent(this,
 									this.getTransport(),
 									localAddr,
 									localPort,
 									remoteAddr,
 									remotePort, 		
 									timestamp);
 }
	
	/**
	 * The class is looked up by name on every call, and if it cannot be loaded the result is
	 * false, so events then use the main socket.
	 */
	private boolean isCerticomSocket(Socket outSocket) {
		Class certicomSocketClass;
		try {
			certicomSocketClass = Class.forName(CERTICOM_SOCKET_CLASSNANE);

			return certicomSocketClass.isInstance(outSocket);
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
 	/**
	 * @return Returns the rawSocket, or the socket if there is no rawSocket.
	 */
	protected Socket getRawSocket() {
		return rawSocket != null ? rawSocket : getSocket();
	}
}
