package com.bea.wcp.sip.engine.server.spi;

import javax.servlet.sip.SipApplicationSession;

/**
 * An observer for protocol session events. This interface specifies
 * the set of events and it allows clients to inform the observer
 * that an event has occurred e.g. the engine.
 * <p>
 * <ul>
 * <li/> between creation of the session and any callbacks.
 * <li/> between start of processing a message for a given session and the last callback.
 * <li/> when a session is invalidated.
 * </ul>
 */
public interface ProtocolSessionObserver {
    /**
     * Enumeration of all of the events that an observer can be informed of.
     */
    public enum Event {
        /**
         * A protocol session has been created (but optional callbacks
         * not triggered).
         */
        CREATE,
        /**
         * START_UPDATE and END_UPDATE bracket the processing of one message for a session, from
         * its start to the last callback.
         */
        START_UPDATE,
        /**
         * Sent after the last callback for that message.
         */
        END_UPDATE,
        /**
         * A protocol session has been destroyed (invalidated).
         */
        DESTROY
    }

    /**
     * Informs the observer that the specified event has occurred
     * on the specified session in the specified application session.
     */
    public <T> void inform(ProtocolSessionAdapter<T> session, SipApplicationSession appSession, Event event);
}
