package com.bea.wcp.sip.engine;

/**
 * A configuration value broke a rule. Either a finished message, or an error code with the
 * parameters that the caller turns into a message.
 */
public class InvalidConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    private final String[] params;

    public InvalidConfigException(String message) {
        super(message);
        this.errorCode = 0;
        this.params = new String[0];
    }

    public InvalidConfigException(int errorCode, String[] params) {
        super("Invalid configuration, error " + errorCode);
        this.errorCode = errorCode;
        this.params = params;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String[] getParams() {
        return params;
    }
}
