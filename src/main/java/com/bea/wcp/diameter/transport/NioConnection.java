package com.bea.wcp.diameter.transport;

import com.bea.wcp.diameter.DataUtils;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Peer;
import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.util.Debug;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class NioConnection extends AbstractConnection implements Runnable {

    private final ChannelAdapter channel;
    private Thread reader;
    private boolean closed;

    /**
     * Constructor used by client to initiate a connection.
     * 
     * @param peer
     *            Peer
     * @throws IOException
     */
    public NioConnection(Peer peer) throws IOException {
        this(peer, 0);
    }

    public NioConnection(Node node, ChannelAdapter channel) {
        super(node);
        this.channel = channel;
    }

    /**
     * Constructor used by client to initiate a connection with a 
     *   pre-determined timeout period in millisecond.
     * 
     * @param peer
     *            Peer
     * @param connectTimeoutMillis
     *           Connect timeout period in millisecond.
     * @throws IOException
     */    
    protected NioConnection(Peer peer, int connectTimeoutMillis) throws IOException {
        super(peer.getNode(), peer);
        this.channel = createSocketChannel(peer.getProtocol(),
                peer.getSocketAddress(), connectTimeoutMillis);
    }

    /**
     * Get the channel
     * 
     * @return ChannelAdapter 
     */       
    protected ChannelAdapter getChannel(){
        return channel;
    }
    
    /**
     * Create a socket channel
     * 
     * @param  protocol
     *            String value.
     * @param  socketAddress
     *            Remote SocketAddress
     * @param  connectTimeoutMillis
     *            Connect timeout period in millisecond.
     * @return ChannelAdapter 
     *          ChannelAdapter      
     * @throws IOException
     */    

    private static ChannelAdapter createSocketChannel(String protocol,
            InetSocketAddress socketAddress, int connectTimeoutMillis)
            throws IOException {

        ChannelAdapter channel = null;
        if (protocol.equals("tcp")) {
           channel = new TCPAdapterImpl(connectTimeoutMillis,socketAddress);
        } else if (protocol.equals("sctp")) {
            channel = new SCTPAdapterImpl(socketAddress,connectTimeoutMillis);
        } else {
            throw new IllegalArgumentException(protocol);
        }
        return channel; 
    }

    /**
     * This is called by the Peer to startup receiving messages.
     */
    @Override
    public void startReader() {
        this.reader = createReader();
        reader.start();
    }

    protected Thread createReader(){
        return new Thread(this);
    }

    /**
     * Closes the channel and waits for the reader thread to finish.
     * 
     * @return true if the reader was stopped, false on error or interruption
     */
    public boolean stopReader() {
        try {
            getChannel().close();
        } catch (IOException ex) {
            return false;
        }

        try {
            reader.join();
            return true;
        } catch (InterruptedException ex) {
            return false;
        }

    }

    /**
     * Reads one complete Diameter message from the channel.
     * 
     * @throws IOException
     * @return ByteBuffer, or null on end of stream before any data
     */
    protected ByteBuffer read() throws IOException {

        // 20 is the Diameter header length
        ByteBuffer bb = ByteBuffer.allocate(20);

        while (bb.hasRemaining()) {
            int n = readFromExternal(bb);
            if (n == -1) {
                if (bb.position() > 0) {
                    throw new EOFException("Unexpected end of stream");
                }
                return null;
            }
        }

        // 257 is the Capabilities-Exchange command code
        if ((getPeer() == null) && (Message.getCode(bb) != 257)) {
            throw new IOException("Initial request not CER");
        }

        if (Message.getVersion(bb) != 1) {
            throw new IOException("Invalid Diameter message (incorrect version)");

        }

        int len = Message.getLength(bb);
        if (len < 20) {
            throw new IOException("Invalid message length (less than header length)");
        }

        // Grow the buffer to hold the whole message
        bb = DataUtils.alloc(bb, len - bb.position());
        bb.limit(len);

        while (bb.hasRemaining()) {

            final int n = readFromExternal(bb);

            if (n == -1) {
                Debug.debug("Expected Msg length : " + len);
                Debug.debug("Current BB position : " + bb.position());
                throw new EOFException("Unexpected end of stream");
            }
        }

        return (ByteBuffer) bb.flip();
    }

    protected int readFromExternal(ByteBuffer bb) throws IOException {
        return getChannel().read(bb);
    }

    /**
     * Writes the whole buffer to the channel. Method is synchronized so that
     * multiple threads don't attempt send a message on the same wire at the same
     * time.
     * 
     * @param bb
     *            ByteBuffer
     * @throws IOException
     */
    @Override
    public synchronized void send(ByteBuffer bb) throws IOException {
        while (bb.hasRemaining()) {
            getChannel().write(bb);
        }
    }

    /**
     * Notifies the peer's state of a handshake NACK.
     */
    @Override
    public void handshake() {
        assert getNode().isTlsEnabled();

        synchronized (getPeer()) {
            Debug.debug("Handshake NACK");
            getPeer().getState().rcvHndNack(getPeer());
        }

    }

    /**
     * Method is run by this connection's Peer reader thread. Will continue 
     * receiving messages until receives EOF(read returning null) or I/O error.
     */
    @Override
    public void run() {

        try {

            ByteBuffer bb;
            while ((bb = read()) != null) {
                receive(bb);
            }

        } catch (IOException ue) {
        	
            if (!isClosed()) {
                if ("Connection reset by peer".equals(ue.getMessage())) {
                    Debug.debug("Connection is closed before remote peer sends any diameter message.");
                } else {
                    Debug.debug("I/O error in message reader thread", ue);
                }
            }
        }

        // If we reach here, through EOF or unhandled exception.
        disconnect();
    }

    /**
     * This method may be invoked from the reader thread as well as from
     * other threads.
     */
    @Override
    public synchronized void close() {
        if (!closed) {
            try {

                CoreLogger.logClosingConnection(this.toString());

                getChannel().close();

            } catch (IOException ie) {
                CoreLogger.logErrorClosingConnection(this.toString(),ie);
            }
            closed = true;
        }
    }

    @Override
    public synchronized boolean isClosed() {
        return closed;
    }

    // -----------------------------------------------------------------------
    // Utility methods used for logging or debugging goes here

    /**
     * Convenient method used for logging
     * 
     * @return String
     */
    @Override
    public String toString() {
        String name = getClass().getName();
        int i = name.lastIndexOf('.');
        if (i != -1) {
            name = name.substring(i + 1);
        }
        StringBuffer sb = new StringBuffer(name);
        sb.append('[');
        Peer peer = getPeer();
        if (peer != null) {
            sb.append("Peer=").append(peer.getHost()).append(',');
        }

        if (!getChannel().isConnected()) {
            sb.append("Unconnected");
        } else {
            sb.append("Addr=").append(getChannel().getInetAddress()).append(',');
            sb.append("Port=").append(getChannel().getPort());
        }
        sb.append(']');
        return sb.toString();
    }

}
