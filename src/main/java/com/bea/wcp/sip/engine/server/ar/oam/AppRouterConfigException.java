package com.bea.wcp.sip.engine.server.ar.oam;

/**
 * An application router setting or configuration file is wrong, or applying it failed.
 */
public class AppRouterConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppRouterConfigException(String message) {
        super(message);
    }

    public AppRouterConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
