/*
 * Creates sessions under an S value, optionally for a destination host, and returns the S value
 * for a given session.
 */
package com.bea.wcp.diameter.beans;

import com.bea.wcp.diameter.Application;
import com.bea.wcp.diameter.Session;

public interface SessionSource<S> {

    <T extends Session> T createSession(Application app, S parentSessionId);
    <T extends Session> T createSession(Application app, S parentSessionId, String destinationHost);
    S getApplicationSession(Session session);
}
