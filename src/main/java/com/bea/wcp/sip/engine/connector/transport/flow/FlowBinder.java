/*
 * Describes one SIP outbound flow by its transport and its local and remote address and port,
 * together with a scope and a cluster member UID captured when it is built. The flow token is
 * computed lazily by FlowUtility from this object and then cached. FlowManager uses that token as
 * the key to find the live FlowImpl, and isActive and release only hand this binder to
 * FlowManager. The same fields travel through both POF and Java externalization, but the token is
 * never serialized. Equality and hashing use only transport, addresses and ports.
 */
package com.bea.wcp.sip.engine.connector.transport.flow;

import com.bea.wcp.sip.engine.server.SipURIImpl;
import com.tangosol.io.pof.PofContext;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofSerializer;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.UID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;

import javax.servlet.sip.Flow;
import javax.servlet.sip.SipURI;

/**
 * Represents a SIP outbound Flow object. The object is serializable via POF (see {@link PortableObject}) and {@link Externalizable}.
 * 
 * Local and remote binding addresses define the Flow. The token is derived from the Flow's parameters.
 * 
 */
@SuppressWarnings("serial")
public class FlowBinder implements Flow, PortableObject, Externalizable {

    /**
     * Flow token. A local Flow can be looked up by this token. 
     */
    protected transient String          token  = null;

    private String                      transport;
    private InetAddress                 localAddress;
    private int                         localPort;
    private InetAddress                 remoteAddress;

    private int                         remotePort;
    private UID                         coherenceMemberUid;

    private Scope                       scope  = Scope.NONE;
    
    /**
     * POF writes this enum by name and Java serialization writes it as the enum object, so
     * renaming a constant makes valueOf reject POF data stored under the old name.
     */
    public static enum Scope {
        NONE, USER, DIALOG,
    };   
    
    /**
     * FlowImpl keeps this lifecycle: INITIALIZED on construction, ACTIVE through setActive and
     * READY_TO_RELEASE through release. FlowManager sets TERMINATED when an active flow's
     * connection closes.
     */
    public static enum FlowState {
        NONE,
        INITIALIZED,
        ACTIVE,
        READY_TO_RELEASE,
        TERMINATED   
    }
    

/** @exclude */
    public FlowBinder() {
    }

/** @exclude */    
    public FlowBinder(InetAddress pRemoteAddress, int pRemotePort, InetAddress pLocalAddress, int pLocalPort, String pTransport, Scope pScope) {
        this.remoteAddress = pRemoteAddress;
        this.remotePort = pRemotePort;
        this.localAddress = pLocalAddress;
        this.localPort = pLocalPort;
        this.transport = pTransport;
        this.scope = pScope;
        
        // The UID comes from whatever FlowManager the SIP server currently holds. It is not part
        // of equals or hashCode, so binders on the same addresses compare equal whichever member
        // built them.
        this.coherenceMemberUid = FlowManager.getInstance().getCurrentCoherenceMemberUid();
    }

    public final SipURI getLocalURI() {
        // getHostAddress gives the literal IP, so no name lookup happens here.
        return createUri(transport, localAddress.getHostAddress(), localPort);
    }

    public final SipURI getRemoteURI() {
        return createUri(transport, remoteAddress.getHostAddress(), remotePort);
    }

    /**
     * Returns the "flow token" of this Flow, generating it on first use.
     * 
     * @return String The flow token of this Sip Flow
     */
    public final String getToken() {
        // token is transient, so after either readExternal it is null and the first call here
        // regenerates it from the restored fields.
        if (token != null) {
            return token;
        }
        token = FlowUtility.generateFlowToken(this);
        return token;
    }

    /**
     * Returns the transport of this Flow.
     * 
     * @return String the transport of this Sip Flow.
     */
    public final String getTransport() {
        return transport;
    }
    
    public final Scope getScope(){
        return scope;
    }
    
    public final UID getCoherenceMemberUid() {
        return coherenceMemberUid;
    }

    public final boolean isActive() {
        return FlowManager.getInstance().isActive(this);
    }

    public final void release() {
        FlowManager.getInstance().release(this);
    }

    /**
     * Maps the transport to a URI, ignoring case: udp gives a plain sip URI, tcp and sctp add a
     * matching transport parameter, and tls switches to the sips scheme with no transport
     * parameter. Any other value, for example "ws", throws AssertionError even with assertions
     * disabled, because the error is thrown explicitly.
     */
    protected static SipURI createUri(final String transport, final String ipAddr, final int port) {
        SipURIImpl retVal;
        switch (transport.toLowerCase()) {
        case "udp":
            retVal = new SipURIImpl("sip", null, ipAddr, port);
            break;
        case "tcp":
            retVal = new SipURIImpl("sip", null, ipAddr, port);
            retVal.setTransportParam("tcp");
            break;
        case "tls":
            retVal = new SipURIImpl("sips", null, ipAddr, port);
            break;
        case "sctp":
            retVal = new SipURIImpl("sip", null, ipAddr, port);
            retVal.setTransportParam("sctp");
            break;
        default:
            throw new AssertionError("Uknown protocol :" + transport);
        }

        return retVal;
    }

    //PortableObject interface
    public final void readExternal(PofReader pofReader) throws IOException {

        // POF indexes 0 to 6 are used in this order, and writeExternal(PofWriter) must keep the
        // same sequence, or fields are read from the wrong slots.
        int i = 0;

        this.transport = pofReader.readString(i++);
        this.localAddress = (InetAddress) pofReader.readObject(i++);
        this.localPort = pofReader.readInt(i++);
        this.remoteAddress = (InetAddress) pofReader.readObject(i++);
        this.remotePort = pofReader.readInt(i++);
        this.coherenceMemberUid = (UID) pofReader.readObject(i++);
        // Scope is stored as its name, and valueOf throws IllegalArgumentException for a name no
        // constant has.
        this.scope = Scope.valueOf(pofReader.readString(i++));
    }

    public final void writeExternal(final PofWriter pofWriter) throws IOException {

        int i = 0;
        pofWriter.writeString(i++, transport);
        pofWriter.writeObject(i++, localAddress);
        pofWriter.writeInt(i++, localPort);
        pofWriter.writeObject(i++, remoteAddress);
        pofWriter.writeInt(i++, remotePort);
        pofWriter.writeObject(i++, coherenceMemberUid);
        pofWriter.writeString(i++, scope.name());
    }

    //Externalizable interface
    public final void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal(ObjectOutput) writes. The public no-arg
        // constructor is needed because Externalizable creates the instance before calling this.
        this.transport = (String) in.readObject();
        this.localAddress = (InetAddress) in.readObject();
        this.localPort = in.readInt();
        this.remoteAddress = (InetAddress) in.readObject();
        this.remotePort = in.readInt();
        this.coherenceMemberUid = (UID) in.readObject();
        this.scope = (Scope) in.readObject();
    }

    public final void writeExternal(final ObjectOutput out) throws IOException {
        out.writeObject(this.transport);
        out.writeObject(this.localAddress);
        out.writeInt(this.localPort);
        out.writeObject(this.remoteAddress);
        out.writeInt(this.remotePort);
        out.writeObject(this.coherenceMemberUid);
        out.writeObject(this.scope);
    }
    
    public final InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public final int getRemotePort() {
        return remotePort;
    }

    public final int getLocalPort() {
        return localPort;
    }

    public final InetAddress getLocalAddress() {
        return localAddress;
    }

    //check if flow is reliable
    public final boolean isReliable() {
        // Any transport but udp counts as reliable, so tcp, tls and sctp all return true. The test
        // ignores case, unlike equals.
        return !(this.getTransport().equalsIgnoreCase("udp"));
    }
    
    //check if flow is secure
    public final boolean isSecure() {
        if (this.getTransport().equalsIgnoreCase("tls")) {
            return true;
        }
        return false;
    }
    
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("transport: " + transport);
        sb.append(", local address: " + localAddress);
        sb.append(", local port: " + localPort);
        sb.append(", remote address: " + remoteAddress);
        sb.append(", remote port: " + remotePort);
        sb.append(", coherence member uid: " + coherenceMemberUid);
        sb.append(", scope: " + scope);
        return sb.toString();
    }
    
    public final int hashCode() {
        // Sums the same five fields that equals compares, so equal binders get equal hashes. Scope
        // and member UID are left out of both.
        return transport.hashCode() + localAddress.hashCode() + localPort + remoteAddress.hashCode() + remotePort;
    }
    
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (!(other instanceof FlowBinder)) {
            return false;
        }

        FlowBinder otherFlow = (FlowBinder) other;
        // transport is compared here with case, so a "TCP" binder and a "tcp" binder differ,
        // although createUri and isReliable ignore case.
        return this.transport.equals(otherFlow.transport) && this.localAddress.equals(otherFlow.localAddress) && this.localPort == otherFlow.localPort
                && this.remoteAddress.equals(otherFlow.remoteAddress) && this.remotePort == otherFlow.remotePort;
    }
    
    /**
     * Stores an InetAddress as its raw address bytes only, so the host name is not kept across
     * serialization.
     */
    public static class InetAddrPofSerializer implements PofSerializer {

        /**
         * Store an InetAddress as a byte[].
         */
        public final void serialize(final PofWriter writer, final Object o) throws IOException {
            if (!(o instanceof InetAddress)) {
                throw new IllegalArgumentException("InetAddress PofSerializer can only be used to serialize InetAddress types.");
            }
            // getAddress yields 4 bytes for IPv4 and 16 for IPv6. Index 0 is the only property,
            // and writeRemainder(null) ends the user type.
            writer.writeByteArray(0, ((InetAddress) o).getAddress());
            writer.writeRemainder(null);
        }

        public final Object deserialize(final PofReader reader) throws IOException {
            //Check that the user type being read maps to InetAddress.
            final PofContext pofContext = reader.getPofContext();
            final Class<?> type = pofContext.getClass(reader.getUserTypeId());
            // The registered class must be exactly InetAddress, so a type id mapped to a subclass
            // such as Inet4Address fails this test.
            if (!(type.equals(InetAddress.class))) {
                throw new IllegalArgumentException("InetAddress PofSerializer can only be used to deserialize InetAddress types.");
            }

            final byte[] bytes = reader.readByteArray(0);
            reader.readRemainder();
            // getByAddress picks IPv4 or IPv6 from the array length, so the address family comes
            // back without a separate field.
            return InetAddress.getByAddress(bytes);
        }
    }

}
