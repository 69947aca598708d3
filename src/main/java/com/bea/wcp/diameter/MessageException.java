package com.bea.wcp.diameter;

/**
 * A failure that is answered with a result code. The E bit of the answer follows from the result
 * code itself (see {@link ResultCode#isProtocolError()}).
 */
public class MessageException extends DiameterException {

    private final ResultCode resultCode;
    /** Explicit error text, sent as Error-Message; null when only the result code's text applies. */
    private final String errorMessage;

    public MessageException(ResultCode rc) {
        super(rc.getMessage());
        this.resultCode = rc;
        this.errorMessage = null;
    }

    public MessageException(ResultCode rc, String msg) {
        super(msg != null ? msg : rc.getMessage());
        this.resultCode = rc;
        this.errorMessage = msg;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Creates the answer reporting this failure to the given request.
     */
    public Answer createAnswer(Request req) {
        return req.createAnswer(resultCode, errorMessage);
    }

    public static MessageException unableToComply(String msg) {
        return new MessageException(ResultCode.UNABLE_TO_COMPLY, msg);
    }
}
