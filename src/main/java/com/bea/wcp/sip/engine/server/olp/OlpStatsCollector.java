package com.bea.wcp.sip.engine.server.olp;

import java.util.HashMap;
import java.util.HashSet;

/**
 * OLP StatsCollector interface. This interface is for getting stats of various
 * things.
 */
public interface OlpStatsCollector {

	/**
	 * Get stats of various things
	 * 
	 * @param property what to get
	 * @return what was asked for
	 */
	public <N extends Number> N getStats(HashMap<String, String> property) throws Exception;

	/**
	 * Get the valid set of attributes for this StatsCollector.
	 * 
	 * @return List of supported properties.
	 */
	public HashSet<String> getAttributeNames();

	/**
	 * Activate the StatsCollector.
	 */
	public void activate();

	/**
	 * Deactivate the StatsCollector.
	 */
	public void deactivate();
}
