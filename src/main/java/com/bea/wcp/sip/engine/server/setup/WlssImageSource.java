package com.bea.wcp.sip.engine.server.setup;

/**
 * A diagnostic image source of the SIP server. Dumps of long structures (such as the
 * timer queue) ask it whether the image creation has timed out, and stop printing then.
 */
public interface WlssImageSource {

    /** True once the time allowed for creating the image has run out. */
    boolean isTimeoutImageCreation();
}
