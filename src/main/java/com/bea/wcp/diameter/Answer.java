package com.bea.wcp.diameter;

import com.bea.wcp.diameter.transport.Connection;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Implements a Diameter answer message. A received answer is linked to its request when the
 * matching transaction is found; a local answer is created from its request.
 */
public class Answer extends Message {

    private Request request;
    private ResultCode resultCode;
    private boolean committed;

    /**
     * Constructs an answer from a byte buffer.
     *
     * @param bb the byte buffer containing the answer
     * @param c the connection the answer came from
     */
    public Answer(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    /**
     * Constructs an answer to the given request.
     *
     * @param req the request being answered
     * @param rc the result code of the answer
     */
    public Answer(Request req, ResultCode rc) {
        super(req, rc);
        this.request = req;
        this.resultCode = rc;
    }

    @Override
    public void validate() throws MessageException {
        this.resultCode = null;
        super.validate();
        if (this.resultCode == null) {
            throw AvpException.missingAvp(Attribute.RESULT_CODE);
        }
    }

    @Override
    protected void validateAvp(Avp avp) throws AvpException {
        super.validateAvp(avp);
        if (ResultCode.isResultCode(avp)) {
            if (this.resultCode != null) {
                throw AvpException.avpOccursTooManyTimes(avp);
            }
            this.resultCode = ResultCode.decode(avp);
        }
    }

    /**
     * Gets the request this answer belongs to.
     *
     * @return the request, or null if not (yet) known
     */
    public Request getRequest() {
        return this.request;
    }

    public void setRequest(Request req) {
        this.request = req;
    }

    /**
     * Gets the result code of this answer (Result-Code or Experimental-Result).
     *
     * @return the result code
     */
    public ResultCode getResultCode() {
        return this.resultCode;
    }

    @Override
    public Session getSession() {
        return this.request != null ? this.request.getSession() : null;
    }

    /**
     * Sends this answer, through its session if the request has one.
     */
    @Override
    public void send() throws IOException {
        Session session = getSession();
        if (session != null) {
            session.sndMessage(this);
        } else {
            commit();
        }
    }

    @Override
    public void commit() throws IOException {
        synchronized (this) {
            if (this.committed) {
                throw new IllegalStateException("Answer has already been sent");
            }
            this.committed = true;
        }
        this.request.sendAnswer(this);
    }

    @Override
    public synchronized boolean isCommitted() {
        return this.committed;
    }
}
