package com.bea.wcp.sip.management.snmp;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The SIP server's SNMP agent. It raises the server's traps (server state, application
 * deployment, overload control); each trap is written to this agent's logger as a record whose
 * parameters are the trap name followed by the trap's values.
 */
public class SNMPAgent {

    private static final Logger LOGGER = Logger.getLogger(SNMPAgent.class.getName());

    private static final SNMPAgent AGENT = new SNMPAgent();

    public static SNMPAgent getAgent() {
        return AGENT;
    }

    public void sendServerStopped(String serverName) {
        sendTrap("serverStopped", serverName);
    }

    public void sendServerShutdown(String serverName) {
        sendTrap("serverShutdown", serverName);
    }

    public void sendAppDeployedTrap(String appName) {
        sendTrap("appDeployed", appName);
    }

    public void sendAppUndeployedTrap(String appName) {
        sendTrap("appUndeployed", appName);
    }

    public void sendAppFailedDuringDeployTrap(String appName, String reason) {
        sendTrap("appFailedDuringDeploy", appName, reason);
    }

    public void sendOverloadControlTrap(String message) {
        sendTrap("overloadControl", message);
    }

    public void sendOverloadControlActivatedTrap() {
        sendTrap("overloadControlActivated");
    }

    private void sendTrap(String trap, Object... values) {
        Object[] params = new Object[values.length + 1];
        params[0] = trap;
        System.arraycopy(values, 0, params, 1, values.length);
        StringBuilder text = new StringBuilder("SNMP trap {0}");
        for (int i = 1; i < params.length; i++) {
            text.append(i == 1 ? ": {" : ", {").append(i).append('}');
        }
        LogRecord record = new LogRecord(Level.WARNING, text.toString());
        record.setLoggerName(LOGGER.getName());
        record.setParameters(params);
        LOGGER.log(record);
    }
}
