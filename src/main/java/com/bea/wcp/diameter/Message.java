package com.bea.wcp.diameter;

import com.bea.wcp.diameter.transport.Connection;
import com.bea.wcp.diameter.util.Debug;
import com.bea.wcp.diameter.util.XmlBuffer;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Base class for Diameter messages. The {@link #decode(ByteBuffer, Connection)}
 * method creates a message from network data, using the factory of the
 * matching command if one is known. The {@link #decodeAvps(ByteBuffer)} method
 * is used to decode each AVP attribute.
 */
public abstract class Message {

    /**
     * code, appId and endToEndId are fixed. flags and hopByHopId change through setIsProtocolError
     * and popProxyInfo.
     */
    private final int code;
    private final int appId;
    private byte flags;
    private int hopByHopId;
    private final int endToEndId;
    private final Command cmd;
    private final AvpList avps = new AvpList();
    private final Connection connection;

    // Common attributes for validation and identification purposes...
    private Avp sessionId;
    private Avp originHost;
    private Avp originRealm;

    // header size in octets
    public static final int HEADER_SIZE = 20;

    public static final int VERSION = 1;

    // bit definitions for flags octet
    public static final int FLAG_REQUEST = 0x80;
    public static final int FLAG_PROXIABLE = 0x40;
    public static final int FLAG_ERROR = 0x20;
    public static final int FLAG_POTENTIALLY_RETRANSMITTED = 0x10;
    /**
     * Only the upper four flag bits are defined. validateHdrBits rejects any of the lower four.
     */
    public static final int FLAGS_MASK = 0xf0;

    /**
     * Creates a new request message.
     *
     * @param node the Diameter node
     * @param cmd the command for this request message
     * @param appId the application ID for this request message
     * @param hopByHopId a hop-by-hop identifier
     * @param endToEndId an end-to-end identifier
     * @param sessionId an optional session ID (may be null)
     */
    protected Message(Node node, Command cmd,
                      int appId, int hopByHopId, int endToEndId, String sessionId)
    {
        if (!cmd.isRequest()) {
            throw new IllegalArgumentException("Not a request command");
        }
        assert cmd.isRequest();
        this.code = cmd.getCode();
        this.cmd = cmd;
        this.appId = appId;
        this.hopByHopId = hopByHopId;
        this.endToEndId = endToEndId;
        // Only R and P come from the command; E and T start clear.
        this.flags = (byte)getFlags(cmd);
        this.connection = null;
        if (sessionId != null) {
            this.sessionId = new Avp(Attribute.SESSION_ID, sessionId);
            addAvp(this.sessionId);
        }
        // Origin AVPs are added after Session-Id, so Session-Id stays first in the encoded AVP
        // order.
        setOriginAvps(node);
    }

    /**
     * Creates a new answer message for the specified request.
     *
     * @param req the request for this answer
     * @param rc the result code for this answer
     */
    protected Message(Message req, ResultCode rc) {
        assert req.isRequest();
        this.code = req.code;
        this.appId = req.appId;
        // Looked up by request code and application ID. May be null when no answer command is
        // known.
        this.cmd = Command.getAnsByCode(code, appId);
        // Keeps P from the request and clears R and T. For example, request flags 0xC0 give 0x40,
        // or 0x60 with a protocol error.
        int flags = req.flags & ~(FLAG_REQUEST|FLAG_POTENTIALLY_RETRANSMITTED);
        if (rc.isProtocolError()) {
            flags |= FLAG_ERROR;
        }
        this.flags = (byte)flags;
        this.hopByHopId = req.hopByHopId;
        this.endToEndId = req.endToEndId;
        this.connection = null;
        if (req.sessionId != null) {
            this.sessionId = new Avp(req.sessionId);
            addAvp(sessionId);
        }
        // A locally created request has no connection, so its answer gets no Origin-Host or
        // Origin-Realm here.
        if (req.connection != null) {
            setOriginAvps(req.connection.getNode());
        }
        addAvp(rc.getAvp());
        // copy Proxy-Info AVPs (code 284) from the request
        for (Avp avp : req.avps) {
            if (avp.getCode() == 284) {
                addAvp(new Avp(avp));
            }
        }
    }

    /**
     * Creates a message from the specified byte buffer. The byte buffer is
     * positioned at the first byte of the message.
     *
     * @param bb the byte buffer
     */
    protected Message(ByteBuffer bb, Connection connection) {
        // The length is not stored; callers read it through getLength. After the header reads, bb
        // sits at the first AVP, ready for decodeAvps.
        bb.position(bb.position() + 4); // skip version and length
        this.flags = bb.get();
        this.code = DataUtils.getInt3(bb);
        this.appId = bb.getInt();
        this.hopByHopId = bb.getInt();
        this.endToEndId = bb.getInt();
        // cmd is null for an unknown code and application ID. validate reports that as
        // COMMAND_UNSUPPORTED.
        this.cmd = isRequest() ? Command.getReqByCode(code, appId)
            : Command.getAnsByCode(code, appId);
        // originHost, originRealm and sessionId stay null until preValidate, validate or
        // extractAndSetSessionIdAvp set them.
        this.connection = connection;
    }

    private void setOriginAvps(Node node) {
        if (node == null) {
            return;
        }
        originHost = new Avp(Attribute.ORIGIN_HOST, node.getHost());
        originRealm = new Avp(Attribute.ORIGIN_REALM, node.getRealm());
        addAvp(originHost);
        addAvp(originRealm);
        // no Origin-State-Id for command code 282
        if (getCode() != 282 && node.isIncludeOriginStateId()) {
            addAvp(Attribute.ORIGIN_STATE_ID, node.getStateId());
        }
    }

    private static int getFlags(Command cmd) {
        int flags = 0;
        if (cmd.isRequest()) {
            flags |= FLAG_REQUEST;
        }
        if (cmd.isProxiable()) {
            flags |= FLAG_PROXIABLE;
        }
        return flags;
    }

    /**
     * Sets is the PROTOCOL-ERROR bit in the message header.
     */
    void setIsProtocolError(boolean error) {
        if (error) {
            flags |= FLAG_ERROR;
        } else {
            flags &= ~FLAG_ERROR;
        }
    }

    /**
     * Decodes and adds AVPs from the specified byte buffer. See also
     * {@link #decode(ByteBuffer, Connection)}.
     * <p>
     * Calling this method does not validate the message. The
     * {@link #validate()} method may be used for validation.
     */
    public void decodeAvps(ByteBuffer bb) throws MessageException {
        try {
            avps.decode(bb);
        } catch (BufferUnderflowException e) {
            // Truncated AVP data is reported as an invalid message length rather than an
            // underflow.
            throw new MessageException(ResultCode.INVALID_MESSAGE_LENGTH);
        }
        // check HDR bits...
        validateHdrBits();
    }

    private void validateHdrBits() throws MessageException {
        // check reserved bits for parse error...
        if ((flags & 0xf) != 0) {
            throw new MessageException(ResultCode.INVALID_BIT_IN_HEADER);
        }
        // check proxiable bit for correct value...
        if (cmd != null && isProxiable() != cmd.isProxiable()) {
            throw new MessageException(ResultCode.INVALID_HDR_BITS, "Invalid PXY bit for command");
        }
        // just check for error bits on requests...
        if (isRequest() && isError()) {
            throw new MessageException(ResultCode.INVALID_HDR_BITS, "Invalid ERR bit in request");
        }
    }

    /**
     * Should be called after decodeAvps and before validate.
     */
    public void preValidate() throws MessageException {
        // Cleared so that values set by constructors or an earlier call cannot hide a missing or
        // repeated AVP.
        originHost = null;
        originRealm = null;
        for (Avp avp : avps) {
            preValidateAvp(avp);
        }
        if (originHost == null) {
            throw AvpException.missingAvp(Attribute.ORIGIN_HOST);
        }
        if (originRealm == null) {
            throw AvpException.missingAvp(Attribute.ORIGIN_REALM);
        }
    }

    /**
     * Validates the specified AVP. Called from the {@link #preValidate()} method
     * for each AVP in the message.
     */
    protected void preValidateAvp(Avp avp) throws AvpException {
        // handle common (non-vendor specific) AVPs...
        if (avp.isVendorSpecific()) {
            return;
        }
        switch (avp.getCode()) {
        case 264: // Origin-Host
            // Validated before the duplicate check, so a malformed first occurrence is reported
            // instead.
            avp.validate();
            if (originHost != null) {
                throw AvpException.avpOccursTooManyTimes(avp);
            }
            originHost = avp;
            break;
        case 296: // Origin-Realm
            avp.validate();
            if (originRealm != null) {
                throw AvpException.avpOccursTooManyTimes(avp);
            }
            originRealm = avp;
            break;
        }
    }

    /**
     * Validates the message. Validation involves checking that the command is
     * known and validating each AVP.
     */
    public void validate() throws MessageException {
        if (cmd == null) {
            throw new MessageException(ResultCode.COMMAND_UNSUPPORTED);
        }
        // Cleared so a second Session-Id is detected. If validation throws, sessionId holds only
        // what was seen so far.
        sessionId = null;
        for (Avp avp : avps) {
            validateAvp(avp);
        }
    }

    /**
     * Validates the specified AVP.
     */
    protected void validateAvp(Avp avp) throws AvpException {
        // Every AVP is validated, vendor-specific ones included.
        avp.validate();
        if (avp.isVendorSpecific()) {
            return;
        }
        // handle common (non-vendor specific) AVPs...
        switch (avp.getCode()) {
        case 263: // Session-Id
            if (sessionId != null) {
                throw AvpException.avpOccursTooManyTimes(avp);
            }
            sessionId = avp;
            break;
        }
    }

    /**
     * Encodes the message to the specified byte buffer according to the
     * Diameter specification.
     */
    public ByteBuffer encode(ByteBuffer bb) {
        int pos = bb.position(); // start of message
        // alloc may return a new, larger buffer, so bb must be reassigned after every alloc and
        // encode.
        bb = DataUtils.alloc(bb, HEADER_SIZE);
        bb.put((byte)VERSION);
        // Placeholder, patched at the end once the AVP bytes are known.
        DataUtils.putInt3(bb, 0); // length
        bb.put(flags);
        DataUtils.putInt3(bb, code);
        bb.putInt(appId).putInt(hopByHopId).putInt(endToEndId);
        bb = avps.encode(bb);
        // Written one byte after the start of the message. For example, 20
        // header bytes plus 12 AVP bytes give 32.
        return DataUtils.putInt3(bb, pos + 1, bb.position() - pos);
    }

    /**
     * Encodes the message to a new byte buffer according to the Diameter
     * specification.
     */
    public ByteBuffer encode() {
        // Starts at 512 bytes and grows through DataUtils.alloc. flip prepares the result for
        // reading.
        return (ByteBuffer)encode(ByteBuffer.allocate(512)).flip();
    }

    /**
     * Gets the first AVP with the specified attribute.
     *
     * @param attr the attribute to match against the message AVPs
     * @return the AVP
     */
    public Avp getAvp(Attribute attr) {
        return avps.get(attr);
    }

    /**
     * Gets the first AVP with the specified name.
     *
     * @param name the name of the AVP attribute
     * @return the AVP
     */
    public Avp getAvp(String name) {
        return avps.get(name);
    }

    /**
     * Adds an AVP to the message.
     *
     * @param avp the AVP to add
     */
    public void addAvp(Avp avp) {
        avps.add(avp);
    }

    /**
     * Adds an AVP to the message.
     *
     * @param attr the AVP attribute
     * @param value the value of the AVP
     */
    public void addAvp(Attribute attr, Object value) {
        avps.add(attr, value);
    }

    /**
     * Adds an AVP to the message.
     *
     * @param name the name of the AVP attribute
     * @param value the value of the AVP
     */
    public void addAvp(String name, Object value) {
        avps.add(name, value);
    }

    /**
     * Gets the message code.
     *
     * @return the message code
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the command for this message.
     *
     * @return the command for this message
     */
    public Command getCommand() {
        return cmd;
    }

    /**
     * Gets if this is a request message.
     *
     * @return true if a request message, and false if an answer
     */
    public final boolean isRequest() {
        return (flags & FLAG_REQUEST) != 0;
    }

    /**
     * Gets if this is an answer message.
     *
     * @return true if an answer message, and false if a request
     */
    public final boolean isAnswer() {
        return !isRequest();
    }

    /**
     * Gets if this message is proxiable.
     *
     * @return true if proxiable, and false if not
     * @see #popProxyInfo()
     */
    public boolean isProxiable() {
        return (flags & FLAG_PROXIABLE) != 0;
    }

    /**
     * Gets the a protocol error associated with this message.
     *
     * @return true if this message represents a protocol error
     */
    public boolean isError() {
        return (flags & FLAG_ERROR) != 0;
    }

    /**
     * Gets if this message is potentially retransmitted. If this bit is set,
     * the receiver should take steps to ensure that this message has not
     * already been processed.
     */
    public boolean isPotentiallyRetransmitted() {
        return (flags & FLAG_POTENTIALLY_RETRANSMITTED) != 0;
    }

    /**
     * Gets the application ID of this message.
     *
     * @return the application ID
     */
    public int getAppId() {
        return appId;
    }

    /**
     * Gets the hop-by-hop ID of this message.
     *
     * @return the hop-by-hop ID
     */
    public int getHopByHopId() {
        return hopByHopId;
    }

    void setHopByHopId(int hopByHopId) {
        this.hopByHopId = hopByHopId;
    }

    /**
     * Gets the end-to-end ID of this message.
     *
     * @return the end-to-end ID
     */
    public int getEndToEndId() {
        return endToEndId;
    }

    /**
     * Gets the list of AVPs associated with this message.
     *
     * @return the list of AVPs
     */
    public AvpList getAvpList() {
        return avps;
    }

    /**
     * Gets the value of the Session-Id AVP header.
     *
     * @return the session ID or null if not defined
     */
    public String getSessionId() {
        return sessionId != null ? sessionId.getString() : null;
    }

    /**
     * Gets the session ID.  If this is a request message, we give back its
     * session ID.  If this is an answer message, we first check if it has a
     * session ID.  If not, we give back the session ID from the request.
     *
     * @return the session ID or null if not defined
     */
    public String getEffectiveSessionId() {
        String id = getSessionId();
        if (id == null && isAnswer()) {
            // Relies on every message with the R bit clear being an Answer instance.
            Answer ans = (Answer)this;
            Request req = ans.getRequest();
            if (req != null) {
                id = req.getSessionId();
            }
        }
        return id;
    }

    /**
     * Gets the Origin-Host AVP value of this message.
     *
     * @return the Origin-Host AVP value
     */
    public String getOriginHost() {
        return originHost != null ? originHost.getString() : null;
    }

    /**
     * Gets the Origin-Realm AVP value of this message.
     *
     * @return the Origin-Realm AVP value
     */
    public String getOriginRealm() {
        return originRealm != null ? originRealm.getString() : null;
    }

    /**
     * @return Session associated with this message
     */
    public abstract Session getSession();

    /**
     * Gets  the connection associated with this message, if it came from
     * an external message.  If it was created locally, it will be null.
     *
     * @return the connection
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Sends this message.
     *
     * @throws IOException if the message could not be sent
     */
    public abstract void send() throws IOException;

    /**
     * Sets up this message so that it can be sent.
     *
     * @throws IOException if the message could not be committed
     */
    public abstract void commit() throws IOException;

    /**
     * @return whether this message is committed.
     */
    public abstract boolean isCommitted();

    /**
     * If there is a Proxy-Info AVP, gets its Proxy-Host AVP value.
     *
     * @return the Proxy-Host AVP of the last Proxy-Info AVP, or null
     */
    Avp getLastProxyInfoHost() {
        // The last Proxy-Info is the most recently added one, so proxy entries are handled in
        // stack order.
        Avp pi = getAvpList().getLast(Attribute.PROXY_INFO);
        if (pi == null) {
            return null;
        }
        AvpList avps = (AvpList)pi.getValue();
        return avps.get(Attribute.PROXY_HOST);
    }

    /**
     * Removes the last Proxy-Info AVP and restores the hop-by-hop ID stored
     * in its Proxy-State AVP.
     *
     * @return true if we popped any proxy info; false otherwise
     */
    public boolean popProxyInfo() {
        Avp pi = getAvpList().getLast(Attribute.PROXY_INFO);
        if (pi == null) {
            return false;
        }
        AvpList avps = (AvpList)pi.getValue();
        // The Proxy-State value holds the original hop-by-hop ID in its first four bytes. The
        // absolute getInt leaves its position unchanged.
        ByteBuffer bb = (ByteBuffer)avps.get(Attribute.PROXY_STATE).getValue();
        int origHopByHopId = bb.getInt(0);
        this.setHopByHopId(origHopByHopId);
        getAvpList().remove(pi);
        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    // Static methods
    //////////////////////////////////////////////////////////////////////////

    /**
     * Decodes a message from a byte buffer. The byte buffer must be positioned
     * at the first byte of the message, and contain at least the number of
     * bytes defined by the length field.
     */
    public static Message decode(ByteBuffer bb, Connection node) {
        // The static peeks use absolute offsets and do not move bb, so the constructors still
        // start at byte 0. Offsets: version 0, length 1–3, flags 4, code 5–7, application ID 8–11.
        Command cmd = isRequest(bb)
            ? Command.getReqByCode(getCode(bb), getAppId(bb))
            : Command.getAnsByCode(getCode(bb), getAppId(bb));
        if (cmd != null) {
            MessageFactory factory = cmd.getFactory();
            return cmd.isRequest()
                ? factory.createRequest(bb, node) : factory.createAnswer(bb, node);
        }
        // An unknown command falls back to a plain Request or Answer chosen by the R bit.
        return isRequest(bb)
            ? new Request(bb, node) : new Answer(bb, node);
    }

    /**
     * Gets the length of a message from the first bytes of a message in a
     * byte buffer.
     */
    public static int getLength(ByteBuffer bb) {
        return DataUtils.getInt3(bb, 1);
    }

    /**
     * Gets if the flag bit in indicates a request message.
     */
    private static boolean isRequest(ByteBuffer bb) {
        return (bb.get(4) & FLAG_REQUEST) != 0;
    }

    /**
     * Gets the code of a message from the first bytes of a message in a
     * byte buffer.
     */
    public static int getCode(ByteBuffer bb) {
        return DataUtils.getInt3(bb, 5);
    }

    /**
     * Gets the version of a message from the first bytes of a message in a
     * byte buffer.
     */
    public static int getVersion(ByteBuffer bb) {
        return bb.get(0) & 0xff;
    }

    /**
     * Gets the application ID of a message from the first bytes of a message in a
     * byte buffer.
     */
    public static int getAppId(ByteBuffer bb) {
        return bb.getInt(8);
    }

    /**
     * Gets a verbose string representation of this message.
     */
    public String toString() {
        return appendXml(new XmlBuffer()).toString().trim();
    }

    private static final String EOL = System.getProperty("line.separator");

    /**
     * Constructs a loggable string.
     *
     * @return the message
     */
    public String toLoggableString() {
        return EOL + toString() + EOL;
    }

    /**
     * Constructs a compact XML version of the message.
     *
     * @param xb the XML buffer
     * @return the XML buffer
     */
    public XmlBuffer appendXml(XmlBuffer xb) {
        // An unknown command is named from its code, for example "Unknown-999".
        xb.start(cmd != null ? cmd.getName() : "Unknown-" + code);
        // Letters appear in the order R, P, E, T. For example, a proxiable request shows "RP".
        StringBuffer flags = new StringBuffer();
        if (isRequest()) {
            flags.append('R');
        }
        if (isProxiable()) {
            flags.append('P');
        }
        if (isError()) {
            flags.append('E');
        }
        if (isPotentiallyRetransmitted()) {
            flags.append('T');
        }
        xb.attr("Flags", flags.toString())
          .attr("AppId", appId)
          .attr("HopByHopId", hopByHopId)
          .attr("EndToEndId", endToEndId);
        return avps.appendXml(xb).end();
    }

    /**
     * Extracts the "Session-Id" AVP data from the message and sets
     * it as the Session AVP. If the AVP with code 263 fails validation
     * no exception is thrown.
     */
    public void extractAndSetSessionIdAvp()
    {
        // Only the first AVP with code 263 is used, whether or not it is vendor-specific.
        for (final Avp avp : avps)
        {
            // Extract session id
            if (avp.getCode() == 263)
            {
                try
                {

                    avp.validate();
                }
                catch (Exception e)
                {

                    com.bea.wcp.diameter.util.Debug.debug(
                        "Validation of AVP with code 263 failed with exception " +
                            e.getMessage()
                    );
                }
                finally
                {
                    // In finally, so sessionId is set even when validation throws.
                    sessionId = avp;
                }
                break;
            }
        }
    }
}
