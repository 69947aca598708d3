package com.bea.wcp.diameter;

import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * Implements the Diameter Re-Authorization-Request (RAR) message.
 *
 */
public class RAR extends Request {


    // RAR defined Avps
    private Avp reAuthRequestType;


    /**
     * Constructs a message from a byte buffer.
     *
     * @param bb the byte buffer containing the RAR
     * @param c the connection the message originated from or null if created locally
     */
    public RAR(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    /**
     * Constructs an RAR associated with a particular node.
     *
     * @param node the node this RAR is to be associated with
     * @param appId the application id
     * @param sessionId the session id
     */
    public RAR(Node node, int appId, String sessionId) {
        super(node, Command.RAR, appId, sessionId);

    }

    /**
     * Constructs an RAR with the given command code.
     *
     * @param node the node this RAR is to be associated with
     * @param cmd the command
     * @param appId the application id
     * @param sessionId the session id
     */
    public RAR(Node node, Command cmd, int appId, String sessionId) {
        super(node, cmd, appId, sessionId);
    }

    @Override
    public void validate() throws MessageException {
        // Cleared before validation because validateAvp rejects a second Re-Auth-Request-Type
        // whenever this field is already set, so a repeated validate would otherwise report a
        // duplicate.
        this.reAuthRequestType = null;

        super.validate();

        if (getSessionId() == null) {
            throw AvpException.missingAvp(Attribute.SESSION_ID);
        }
        // This field is set only by validateAvp or setReAuthRequestType, so null here means the
        // message carries no Re-Auth-Request-Type AVP.
        if (reAuthRequestType == null) {
            throw AvpException.missingAvp(Attribute.RE_AUTH_REQUEST_TYPE);
        }
    }

    @Override
    protected void validateAvp(Avp avp) throws AvpException {
        super.validateAvp(avp);

        if (avp.getAttribute() == Attribute.RE_AUTH_REQUEST_TYPE) {
            if (this.reAuthRequestType != null) {
                throw AvpException.avpOccursTooManyTimes(avp);
            }
            this.reAuthRequestType = avp;
        }
    }

    /**
     * Set the Re-Auth-Request-Type value.
     */
    public void setReAuthRequestType(int type) {
        // The first call adds the AVP and later calls change its value in place, so the message
        // never holds two.
        if (this.reAuthRequestType == null) {
            this.reAuthRequestType = new Avp(Attribute.RE_AUTH_REQUEST_TYPE, type);
            addAvp(this.reAuthRequestType);
        }
        else {
            this.reAuthRequestType.setValue(type);
        }
    }

    /**
     * Gets the Re-Auth-Request-Type value.
     *
     * @return the Re-Auth-Request-Type. -1 if not set.
     */
    public int getReAuthRequestType() {
        // -1 stands for "not set".
        return this.reAuthRequestType != null ? this.reAuthRequestType.getInt() : -1;
    }

}
