package com.bea.wcp.sip.engine.server.olp.handler;

import com.bea.wcp.sip.engine.server.olp.OlpEventHandler;
import com.bea.wcp.sip.engine.server.setup.CommonService;
import com.bea.wcp.sip.management.snmp.SNMPAgent;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Sends an SNMP overload control trap.
 *
 * This class accepts one attribute (SNMP_TRAP_MESSAGE) that is used as the
 * trap message. If this attribute is not configured, a default overload
 * activated trap is sent instead.
 */
public class SendSNMPTrapHandler
implements OlpEventHandler {
    /**
     * The one attribute this handler reads. It is listed by getAttributeNames only after activate.
     */
    private static final String SNMP_TRAP_MESSAGE="snmp-trap-message";

    private SNMPAgent agent=null;

    private HashSet<String> attrNames=new HashSet<String>();

    public final void activate(HashMap<String, String> attributes) {
        attrNames.add(SNMP_TRAP_MESSAGE);
        // The agent is fetched once at activation. Once deactivate clears it, doAction sends
        // nothing until activate runs again.
        this.agent=CommonService.theOne().getSNMPAgent();
    }

    public final void doAction(String service, HashMap<String, String> attributes) {
        String message=null;
        if(this.agent != null) {
            // Null attributes count as a missing message, so the default overload-activated trap
            // is sent.
            if(attributes!=null) {
                message=attributes.get(SNMP_TRAP_MESSAGE);
            }
            if(message != null) {
                this.agent.sendOverloadControlTrap(message);
            } else {
                this.agent.sendOverloadControlActivatedTrap();
            }
        }
    }

    public final void deactivate() {
        this.agent=null;
    }


    public final HashSet<String> getActions() {
        // Returns null, not an empty set, so callers must check for null before iterating.
        return null;
    }

    public final HashSet<String> getAttributeNames() {
        return this.attrNames;
    }

}
