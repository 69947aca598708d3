package com.bea.wcp.sip.engine.server.olp;

/**
 * The enumeration determines the possible states of a specific threshold.
 */
public enum OlpEvent
{
    /**
     * Declaration order sets ordinal(): UpEvent is 0, DownEvent is 1.
     */
    UpEvent,

    DownEvent;
}
