package com.bea.wcp.diameter;

/**
 * Base class for the client side of a Diameter application.
 */
public abstract class ClientApplication extends Application {
}
