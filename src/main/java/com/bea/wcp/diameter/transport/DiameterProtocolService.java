/*
 * Registers the protocol names "diameter", "diameters" and "diameter-sctp" with the WebLogic
 * protocol service, each mapped to its handler class name, as soon as an instance is constructed.
 */
package com.bea.wcp.diameter.transport;

import weblogic.protocol.AbstractProtocolService;
import weblogic.protocol.ProtocolService;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class DiameterProtocolService extends AbstractProtocolService {
    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Diameter");

    public DiameterProtocolService() {
        ProtocolService.loadProtocol("diameter", ProtocolHandlerDiameter.class.getName());
        ProtocolService.loadProtocol("diameters", ProtocolHandlerDiameterS.class.getName());
        ProtocolService.loadProtocol("diameter-sctp", ProtocolHandlerDiameterSCTP.class.getName());
    }
}
