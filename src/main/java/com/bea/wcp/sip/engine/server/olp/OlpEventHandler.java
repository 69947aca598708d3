package com.bea.wcp.sip.engine.server.olp;

import java.util.HashMap;
import java.util.HashSet;

/**
 * OLP Event Handler interface. This interface is for Event Handler to be
 * pluggable to the OLP Plugin Manager. The OLP Plugin Manager uses the
 * activate(), deactivate and doAction methods to invoke this plugin.
 */
public interface OlpEventHandler {

	/**
	 * Perform an Event Handler action if this is one of the actions that the OLP
	 * Mechanism is configured to perform.
	 * 
	 * @param actionId ID of the action to perform
	 * @param actionInput Argument of the action
	 */
	public void doAction(String actionId, HashMap<String, String> actionInput) throws Exception;

	/**
	 * Get the valid set of actions for this Event Handler.
	 * 
	 * @return List of supported actions.
	 */
	public HashSet<String> getActions();

	/**
	 * Get the valid set of attribute names for this Event Handler.
	 * 
	 * @return List of supported attribute names.
	 */
	public HashSet<String> getAttributeNames();

	/**
	 * Activate the Event Handler with a list of Plugin Attributes.
	 * 
	 * @param pluginAttributes Key-Value pair for the attributes that are required
	 *        for the Event Handler.
	 * @throws Exception
	 */
	public void activate(HashMap<String, String> pluginAttributes) throws Exception;

	/**
	 * Deactivate the Event Handler.
	 */
	public void deactivate() throws Exception;
}
