/*
 * Adapts an SctpChannel to the ChannelAdapter interface, so connection code can read, write and
 * query addresses as it would on a stream socket. It either wraps an already connected channel or
 * opens and connects one itself, closing the channel again if connecting fails. Each write goes
 * out as one SCTP message on a fixed stream, and each read reports the byte count from the
 * received message info. Address queries use the first of the channel's possibly several remote or
 * local addresses. Socket-only operations throw instead.
 */
package com.bea.wcp.diameter.transport;

import com.bea.wcp.diameter.util.Debug;
import com.sun.nio.sctp.MessageInfo;
import com.sun.nio.sctp.SctpChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * simple wrap of SctpChannel
 *
 */
public class SCTPAdapterImpl implements ChannelAdapter {

    private static final int STREAM_NUM = 0;
    private static final int MAX_STREAM_NUM = 0;
    private static final int MIN_STREAM_NUM = 0;
    private SctpChannel sctpChannel = null;
    private boolean connected = false;


    /*
     * wrap connected SctpChannel
     */
    public SCTPAdapterImpl(SctpChannel channel) {
        sctpChannel = channel;
        connected = true;
    }

    /*
     * wrap SctpChannel for outgoing connection request
     * @param socketAddress: outgoing address
     * @param connectTimeoutMillis: connect timeout
     * @throws IOException
     */
    public SCTPAdapterImpl(InetSocketAddress socketAddress, int connectTimeoutMillis) throws IOException {

        try {
            // Only a zero timeout is accepted; any other value fails before a channel is opened,
            // so sctpChannel is still null when the catch block runs.
            if ( connectTimeoutMillis != 0 ) { 
                throw new IOException( "Unsupported timeout in SCTP" );
            }
            
            sctpChannel = SctpChannel.open();

            // connect
            connected = sctpChannel.connect(socketAddress, MAX_STREAM_NUM, MIN_STREAM_NUM);
            if (connected == false) { //finish the connection if it is still pending
                connected = sctpChannel.finishConnect();
            }

        } catch (IOException e) {
            // Closing here keeps a failed connect from leaving the channel open; a failure while
            // closing is only logged, so the original exception is still rethrown.
            if (sctpChannel != null) {
                try {
                    sctpChannel.close();
                } catch (IOException ce) {
                    Debug.debug( "Can not close channel." );
                }
            }
            throw e; // here throw out the exception
        }
    }

    @Override
    public final int write( ByteBuffer src ) throws IOException {

        // Each call sends the whole buffer as one outgoing message on stream STREAM_NUM, with no
        // explicit destination address.
        MessageInfo messageInfo = MessageInfo.createOutgoing(null, STREAM_NUM);
        System.out.println( messageInfo.payloadProtocolID() );
        return sctpChannel.send( src, messageInfo );
    }

    @Override
    public final int read( ByteBuffer dst ) throws IOException {

        // The data lands in dst, and the returned message info supplies the byte count; no
        // notification handler or attachment is passed.
        MessageInfo messageInfo = (MessageInfo) sctpChannel.receive( dst, null, null );
        return messageInfo.bytes();
    }

    @Override
    public final InetAddress getInetAddress() {
        SocketAddress sa = null;
        try {
            sa = getRemoteAddress();
        } catch (IOException e) {
            Debug.debug( "Can not get remote address." );
        }
        // A failed lookup is logged and handled like an empty address set, so callers get null
        // rather than an exception.
        if ( sa == null ) {
            return null;
        }
        return ((InetSocketAddress) sa).getAddress();
    }    

    @Override
    public final SocketAddress getRemoteAddress() throws IOException {
        Set<SocketAddress> set = sctpChannel.getRemoteAddresses();
        // An association with no remote addresses yields null, which getInetAddress and getPort
        // turn into null and 0.
        if (set.isEmpty()) {
            return null;
        }
        return set.iterator().next(); //multiple will return the first one
    }

    @Override
    public final int getPort() {
        SocketAddress sa = null;
        try {
            sa = getRemoteAddress();
        } catch (IOException e) {
            Debug.debug( "Can not get remote address." );
        }
        if ( sa == null ) {
            // 0 stands for no known remote address, whether the set was empty or the lookup
            // failed.
            return (int)0;
        }
        return ((InetSocketAddress) sa).getPort();
    }
    
    
    @Override
    public final boolean isConnected() {
        // The flag is set only in the constructors: true for a wrapped channel, or the result of
        // connect or finishConnect for an outgoing one. It is not cleared by close.
        return connected;
    }

    @Override
    public final boolean isOpen() {
        return sctpChannel.isOpen();
    }

    @Override
    public final void close() throws IOException {
        sctpChannel.close();
    }

    @Override
    public final void shutdownInput() throws IOException {
        throw new IOException("Unsupported in SCTP");
    }

    @Override
    public final void setKeepAlive(boolean on) throws SocketException {
        throw new SocketException("Unsupported in SCTP");
    }

    @Override
    public String getLocalAddress() throws IOException {
        Set<SocketAddress> set = sctpChannel.getAllLocalAddresses();
        if (set.isEmpty()) {
            return null;
        }
        return ((InetSocketAddress)((InetSocketAddress)set.iterator().next())).getAddress().getHostAddress(); //multiple will return the first one
    }

    @Override
    public int getLocalPort() throws IOException {
        Set<SocketAddress> set = sctpChannel.getAllLocalAddresses();
        if (set.isEmpty()) {
            // -1 here marks a channel with no local address, unlike getPort, which uses 0 when
            // there is no remote address.
            return -1;
        }
        return ((InetSocketAddress)((InetSocketAddress)set.iterator().next())).getPort(); //multiple will return the first one
    
    }
}
