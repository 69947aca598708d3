package com.bea.wcp.diameter.transport;

import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Peer;
import com.bea.wcp.diameter.util.Debug;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/*NioTlsConnection extends NioConnection, TLS enable
 * sslEngine: SSLEngine implements
 * netBuffer: network buffer
 * read methods called by reading thread
 * send methods called by other thread
 */
public final class NioTlsConnection extends NioConnection {

    private boolean startHandshake = false; //set when the handshake should be started
    private volatile boolean handshakeDoneFlag = false; //set when the handshake has completed
    private final Object handshakeLock = new Object(); // for waiting handshake
    private static final int HANDSHAKE_RETRY_COUNT = 5; // do retry while waiting handshake

    private SSLEngine sslEngine; // do decrypt and encrypt
    private ByteBuffer netBuffer;
    private ByteBuffer appBuffer;
    private ByteBuffer wrtBuffer; //encrypted outgoing data
    private ByteBuffer dummy;    
    private boolean netUnderflow; // netBuffer holds only part of a record
    private SSLEngineResult.HandshakeStatus hsStatus;
        
    /*
     * Constructs an outgoing connection to a peer.
     * @throws IOException if the connection could not be established
     */
    public NioTlsConnection(Peer peer) throws IOException {
        super(peer);
    }
    
    /**
     * 
     * @param node
     * @param channel
     */
    public NioTlsConnection(Node node, ChannelAdapter channel) {
        super(node, channel);
    }

    /*
     * handshake is used to start handshake procedure
     * caller is state machine
     */
    @Override
    public synchronized void handshake() {
        assert getNode().isTlsEnabled();
        if (Debug.isDebug()) {
            Debug.debug("Setting the handshake flag");
        }
        startHandshake = true;
    }

    /*
     * called when started
     * read message first. Then do handshake in need.
     * handshake should finish before other message can be proceeded
     */
    @Override
    public void run() {
        try {
            ByteBuffer bb = null;
            while (!isClosed()) {
                bb = read();
                if (bb == null) {
                    break;
                }
                receive(bb);

                // start the handshake
                if (startHandshake) {
                    try {
                        initializeHandshake();
                    } finally { //clean handshake flag
                        startHandshake = false;
                    }
                }
            }
        } catch (IOException e) {
            // Something wrong with reading the channel
            if (isClosed() == false) { // not being closed yet, I/O exception
                if (Debug.isDebug()) {
                    if ("Connection reset by peer".equals(e.getMessage())) {
                        Debug.debug("Connection is closed before remote peer sends any diameter message.");
                    } else {
                        Debug.debug("I/O error in message reader thread", e);
                    }
                }
            }
        }
        if (sslEngine != null && !sslEngine.isOutboundDone()) { // close outbound msg stream 
            sslEngine.closeOutbound();
            wrtBuffer.clear();
            try {
                sslEngine.wrap(dummy, wrtBuffer);
                wrtBuffer.flip();
                while (wrtBuffer.hasRemaining()) {
                    getChannel().write(wrtBuffer);
                }
            } catch (IOException ex) {
                disconnect();
                return;
            }
        }
        disconnect();
    }

    /*
     * synchronized in order to do encode/decode one by one
     * call parent's send method directly if the handshake flag is not set
     * @see com.bea.wcp.diameter.transport.NioConnection#send(java.nio.ByteBuffer)
     */
    @Override
    public synchronized void send(ByteBuffer bb) throws IOException {
        
        if (isClosed()) {
            throw new ClosedChannelException();
        }
        
        if (handshakeDoneFlag == false) { // should be false if remote peer is not able to handle SSL
            super.send(bb);
            return;
        }

        // encrypt the data
        wrtBuffer.clear();
        SSLEngineResult result = sslEngine.wrap(bb, wrtBuffer);
        wrtBuffer.flip(); // will be used by channel.write()

        // check the status
        if (result.getStatus() != SSLEngineResult.Status.OK) {
            throw new IOException("Unable to wrap data, invalid engine state: " + result.getStatus());
        }
        
        // encrypted data now in wrtBuffer, write out it
        while (wrtBuffer.hasRemaining()) {
            getChannel().write(wrtBuffer);
        }
        if (bb.hasRemaining()) { // one wrap takes at most one record (16 KB)
            send(bb);
        }
    }
    
    /**
     * createSSLContext
     *
     * @param clientMode boolean, set to true if you want a
     *                       client's SSLContext
     * @param trustStore KeyStore, the keystore that contains the trusted certificates
     * @param keyStore KeyStore
     * @param password char[]
     * @throws GeneralSecurityException
     * @throws IOException
     * @return SSLContext
     */
    private static SSLContext createSSLContext(boolean clientMode,
                                               KeyStore trustStore,
                                               KeyStore keyStore,
                                               char[] password) throws GeneralSecurityException,
                                                                       IOException {
        KeyManager[] km = null;
        TrustManager[] tm = null;

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.
                getDefaultAlgorithm());
        // Initialize the TrustManagerFactory with the list of
        // trusted hosts
        tmf.init(trustStore);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // Get hold of the default KeyManager, which will be used to
        // choose which certificate to present to the remote host.
        km = kmf.getKeyManagers();
        // Get the default TrustManager
        tm = tmf.getTrustManagers();

        // Now create an instance of an SSLContext for TLS
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // and initialize it with the above created Key/Trust Managers
        sslContext.init(km, tm, null);

        return sslContext;
    }
    
    /*
     * called when initialization handshake
     */
    private void initializeHandshake() throws IOException{        
        
        if (getChannel().isOpen() == false ) {
            throw new IOException("Channel is closed");
        }

        // get access to channel
        InetSocketAddress addr = (InetSocketAddress) getChannel().getRemoteAddress();
        assert addr != null;

        // try to get SSLContext
        SSLContext sslContext = null;
        try {
            if (super.getNode().getKeyStore() != null && 
                super.getNode().getTrustStore() != null && 
                super.getNode().getKeyStorePasswd() != null ) {  //KeyStore, TrustStore and password configured
                sslContext = createSSLContext(isInitiator(), super.getNode().getTrustStore(), 
                                              super.getNode().getKeyStore(), super.getNode().getKeyStorePasswd());
            }  else { //fall back to the default key and trust stores
                sslContext = SSLContext.getDefault();
            }
        } catch (GeneralSecurityException e) {
            // can not create SSLContext, throw out exception
            throw new IOException("createSSLContext failure");
        }

        // start the sslEngine
        // An outgoing connection checks that the peer's certificate names the peer's identity.
        sslEngine = sslContext.createSSLEngine(isInitiator() ? getPeer().getHost() : addr.getAddress().getHostAddress(), addr.getPort());
        if (isInitiator()) {
            SSLParameters params = sslEngine.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslEngine.setSSLParameters(params);
        }
        sslEngine.setEnabledProtocols(new String[] { "TLSv1.2" }); // the handshake loop below stalls on TLS 1.3's mid-flight change_cipher_spec
        if ( super.getNode().getCipherSuites() != null ) {
            sslEngine.setEnabledCipherSuites(super.getNode().getCipherSuites()); // set cipher suites to be used in handshaking
        }
        initBuff(); // alloc net/app/write buffer

        synchronized (handshakeLock) { // lock handshake to make sure
            doHandshake(); // TLS/SSL handshake
        }
    }


    /**
     * do handshake
     * @throws IOException
     */
    private void doHandshake() throws IOException{
        
        String mode = isInitiator() ? "Client" : "Server";
        if (Debug.isDebug()) {
            Debug.debug("Start as" + mode + "mode");
        }
        sslEngine.setUseClientMode(isInitiator());
        if (!isInitiator()) { //server side requires client authentication
            sslEngine.setNeedClientAuth(true);
        }
        
        sslEngine.beginHandshake();
        hsStatus = sslEngine.getHandshakeStatus();
        dummy = ByteBuffer.allocate(0); // dummy data for handshake
        
        finishHandShake(); // start and process handshaking

        waitforHandshakeDone(); // wait for handshaking
        
        if (handshakeDoneFlag == false) { // handshake is not done correctly
            if (Debug.isDebug()) {
                Debug.debug("Error - handshake did not complete! ");
            }
            synchronized (getPeer()) {
                getPeer().getState().rcvHndNack(getPeer());
            }
        } else {
            synchronized (getPeer()) {
                getPeer().getState().rcvHndAck(getPeer());
            }
        }
    }
    
    /*helper method, wait for handshake done 
     * retry five times, each wait 500mill seconds sequentially
     */
    private void waitforHandshakeDone(){
        int retry = 0;
        while (handshakeDoneFlag == false && retry < HANDSHAKE_RETRY_COUNT) {
            try {
                handshakeLock.wait(500);
            } catch (InterruptedException e) {
                if ( Debug.isDebug() ) {
                    Debug.debug("Exception while waiting for handshake", e );
                }
                return; //Exit the loop by force
            }
            if (handshakeDoneFlag == false) {
                if ( Debug.isDebug() ) {
                   Debug.debug("Handshake not done, sleeping 500 msec (" + retry + ")"); 
                }
                retry ++;
            }
        }
    }
    
    /**
     * read data from network
     * then unwrap into application data
     * @return int number of application data read
     * @throws IOException
     * @throws SSLException
     */
    private int readAndUnwrap() throws IOException, SSLException {

        SSLEngineResult engineResult = null;
        // read only when nothing is buffered or the buffered bytes are a partial record
        int n = netBuffer.position() > 0 && !netUnderflow ? 0 : readChannel();

        if (n == -1) {
            return -1;
        }

        // process network data
        netBuffer.flip();
        appBuffer.clear();
        while (netBuffer.hasRemaining()) {
            engineResult = sslEngine.unwrap(netBuffer, appBuffer);
            if (engineResult.getStatus() != SSLEngineResult.Status.OK) {
                break;
            }
        }
        netBuffer.compact();
        netUnderflow = engineResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW;

        switch (engineResult.getStatus()) {
        case BUFFER_UNDERFLOW: // more net data is needed, read on the next call
        case BUFFER_OVERFLOW: // the next record stays in netBuffer for the next call
            break;
        case CLOSED: { // network is closed
            getChannel().shutdownInput();
            break;
        }
        default:
            break;
        }

        int len = appBuffer.position();
        appBuffer.flip();
        return len;
    }

    /**
     * readChannel
     *
     * @return the number of bytes read. -1 indicates EOF
     * @throws java.io.EOFException, ClosedChannelException, java.io.IOException
     * @see java.nio.channels.SocketChannel.read
     */
    private int readChannel() throws EOFException, ClosedChannelException, IOException {

        if (isClosed()) {
            throw new ClosedChannelException();
        }
        if (sslEngine.isInboundDone()) {
            return -1;
        }
        int n = 0;
        try {
            n = getChannel().read(netBuffer);
        } catch (IOException e) {
            if (Debug.isDebug()) {
                Debug.debug("read channel failed");
            }
            throw e;
        }
        
        if (n == -1) {
            if (netBuffer.position() > 0) {
                throw new EOFException("Unexpected end of stream");
            }
            return -1;
        }
        return n;
    }

    /**
     * create net/app/write buffers
     */
    protected void initBuff() {

        SSLSession session = sslEngine.getSession();
        
        int netBufferSize = session.getPacketBufferSize(); //same for in and out
        int appBufferSize = session.getApplicationBufferSize(); 

        netBuffer = ByteBuffer.allocate(netBufferSize); // encrypted data read from network, engine input
        appBuffer = ByteBuffer.allocate(appBufferSize); // decrypted engine output, feed to application
        wrtBuffer = ByteBuffer.allocate(netBufferSize); // encrypted output data, feed to network
    }
    
    /**
     *  main handshake part, it process status and state transition
     *  FINISHED: handshake is done.
     *  NOT_HANDSHAKING: something wrong
     *  NEED_UNWRAP: get encrypted data message from peer and then decrypt and steps into nex steps
     *  NEED_WRAP: prepare encrypted data for remote peer
     *  NEED_TASK: run delegated tasks, steps into next step
     * @throws IOException, EOFException
     */
    private void finishHandShake() throws IOException, EOFException {
        while (true) {
            switch (hsStatus) {
            case FINISHED: {
                handshakeDoneFlag = true;
                appBuffer.position(appBuffer.limit());
                return;
            }
            case NOT_HANDSHAKING: {
                if (Debug.isDebug()) {
                    Debug.debug("Error: No handshaking");
                }
                return;
            }
            case NEED_TASK: { // do task and finish this special case
                doTasks();
                break;
            }
            case NEED_WRAP: {
                handShakeWrap();
                break;
            }
            case NEED_UNWRAP: { // stop when the unwrap step returns false
                if (!handShakeUnwrap()) {
                    return;
                }
                break;
            }
            default:
            }
        }
    }

    /*
     * runs the delegated tasks of the engine in the calling thread
     */
    private void doTasks() {
        Runnable task;
        while ((task = sslEngine.getDelegatedTask()) != null) {
            task.run();
        }
        hsStatus = sslEngine.getHandshakeStatus();
    }

    /**
     * Do handshake wrapping, encrypts the handshake data to be sent and writes it to the channel.
     * No read, no decrypt is involved in this step
     */
    private void handShakeWrap() throws IOException {
        wrtBuffer.clear();
        SSLEngineResult res = sslEngine.wrap(dummy, wrtBuffer); // sent handshake msg
        if (res.getStatus() != SSLEngineResult.Status.OK) {
            throw new IOException("Received" + res.getStatus() + "during handshaking");
        }

        if (res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            doTasks();
        }

        wrtBuffer.flip();
        hsStatus = res.getHandshakeStatus();

        if (wrtBuffer.hasRemaining()) { // sent out
            getChannel().write(wrtBuffer);
        }
    }

    /**
     * Do handshaking unwrap, used to decrypt the data taken from IO. Return false in
     * case of error
     * @throws IOException
     * @throws EOFException
     */
    private boolean handShakeUnwrap() throws EOFException, IOException {
        SSLEngineResult res;

        int n = readChannel();
        if (n == -1) {
            sslEngine.closeInbound();
            return false;
        }
        boolean cont = false;

        do {
            //process incoming data
            netBuffer.flip();
            appBuffer.clear();
            
            do {
                res = sslEngine.unwrap(netBuffer, appBuffer);
            } while (res.getStatus() == SSLEngineResult.Status.OK && 
                     res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP && 
                     res.bytesProduced() == 0);

            netBuffer.compact();
            hsStatus = res.getHandshakeStatus();

            // engine run task, we run it in this thread(sync)
            if (res.getStatus() == SSLEngineResult.Status.OK && res.getHandshakeStatus() == 
                SSLEngineResult.HandshakeStatus.NEED_TASK) {
                doTasks();
            }

            cont = res.getStatus() == SSLEngineResult.Status.OK && 
            hsStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP;

        } while (cont);

        if (hsStatus == SSLEngineResult.HandshakeStatus.FINISHED) { // normal exit condition
            handshakeDoneFlag = true;
        }

        if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK ||
            hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP ||
            hsStatus == SSLEngineResult.HandshakeStatus.FINISHED ||
            hsStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP // normal exit condition
            ) {
            return true;
        } else if (res.getStatus() == SSLEngineResult.Status.CLOSED) {
            if (Debug.isDebug()) {
                Debug.debug("Connection is being closed by peer.");
            }
            disconnect();
            return false;
        }
        return false;
    }

    /*
     * override parent's method
     * decrypts the data read from the channel once the handshake is done
     * @see com.bea.wcp.diameter.transport.NioConnection#readFromExternal()
     */
    @Override
    protected int readFromExternal(ByteBuffer bb) throws IOException {
        if (handshakeDoneFlag == false) { // call parent method if not fully handshake done
            return super.readFromExternal(bb);
        }

        if (appBuffer.hasRemaining() == false) {
            int n = readAndUnwrap();
            if (n == -1) {
                return -1;
            }
        }
        
        int length =  appBuffer.remaining() < bb.remaining() ? appBuffer.remaining() : bb.remaining();
        byte[] data = new byte[ length ];
        appBuffer.get(data);
        bb.put(data);
        return length;
    }

}
