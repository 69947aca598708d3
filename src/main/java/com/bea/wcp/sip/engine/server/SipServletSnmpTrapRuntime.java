/*
 * Turns each severity method into one java.util.logging record on the SNMP agent's logger, with
 * the severity word and the message filled into a fixed pattern.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.management.internal.SipServerRuntime;
import com.bea.wcp.sip.management.runtime.SipServletSnmpTrapRuntimeMBean;
import com.bea.wcp.sip.management.snmp.SNMPAgent;

import java.util.logging.Level;
import java.util.logging.Logger;

import weblogic.management.ManagementException;
import weblogic.management.runtime.RuntimeMBeanDelegate;

/**
 * Lets applications raise SNMP traps of a severity; each is written to the SNMP agent's log.
 */
public final class SipServletSnmpTrapRuntime extends RuntimeMBeanDelegate implements SipServletSnmpTrapRuntimeMBean {

	/**
	 * The logger is named for the SNMP agent class, so these records go wherever that logger's
	 * handlers and level send them.
	 */
	private static final Logger LOGGER = Logger.getLogger(SNMPAgent.class.getName());

	public SipServletSnmpTrapRuntime(SipServerRuntime serverRuntime, SNMPAgent agent) throws ManagementException {
		// A null server runtime falls back to a fixed MBean name.
		super(serverRuntime != null ? serverRuntime.getName() : "SipServletSnmpTrapRuntime");
	}

	private void trap(Level level, String severity, String message) {
		// The logger fills the pattern: {0} takes the severity word and {1} the message, e.g.
		// "SNMP trap error: disk full".
		LOGGER.log(level, "SNMP trap {0}: {1}", new Object[] { severity, message });
	}

	public void sendInfoTrap(String message) {
		trap(Level.INFO, "info", message);
	}

	public void sendWarningTrap(String message) {
		trap(Level.WARNING, "warning", message);
	}

	public void sendErrorTrap(String message) {
		trap(Level.SEVERE, "error", message);
	}

	public void sendNoticeTrap(String message) {
		// Notice shares INFO with info; only the severity word tells them apart.
		trap(Level.INFO, "notice", message);
	}

	public void sendCriticalTrap(String message) {
		trap(Level.SEVERE, "critical", message);
	}

	public void sendAlertTrap(String message) {
		// Critical, alert and emergency all log at SEVERE like error, so a level filter cannot
		// separate them.
		trap(Level.SEVERE, "alert", message);
	}

	public void sendEmergencyTrap(String message) {
		trap(Level.SEVERE, "emergency", message);
	}
}
