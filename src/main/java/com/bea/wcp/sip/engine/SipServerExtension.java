package com.bea.wcp.sip.engine;

import javax.servlet.ServletContextListener;

/**
 * A part of the server (such as the Diameter provider) that hears of each SIP application's
 * context being initialized and destroyed.
 */
public interface SipServerExtension extends ServletContextListener {

	/** The name the extension is added and removed by. */
	String getName();
}
