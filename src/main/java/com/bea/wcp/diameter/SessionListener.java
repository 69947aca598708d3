package com.bea.wcp.diameter;

import java.io.IOException;
import java.io.Serializable;

/**
 * Receives the messages of a session. Serializable, since a session writes its listener.
 */
public interface SessionListener extends Serializable {
    void rcvMessage(Message msg) throws DiameterException, IOException;
}
