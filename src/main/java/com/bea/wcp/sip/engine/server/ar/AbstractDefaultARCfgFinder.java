package com.bea.wcp.sip.engine.server.ar;

import java.io.Serializable;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.ar.SipApplicationRouterInfo;
import javax.servlet.sip.ar.SipApplicationRoutingDirective;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;
import javax.servlet.sip.ar.SipTargetedRequestInfo;

/**
 * Walks one default application router configuration: each call returns the next configured
 * application for the request after the position carried in stateInfo, or null when none is left.
 */
public abstract class AbstractDefaultARCfgFinder {

    public abstract String getID();

    public abstract SipApplicationRouterInfo getNextApplication(SipServletRequest sipServletRequest,
                                                                SipApplicationRoutingRegion routingRegion,
                                                                SipApplicationRoutingDirective routingDirective,
                                                                SipTargetedRequestInfo sipTargetedRequestInfo,
                                                                Serializable stateInfo);

    /**
     * Empties the configuration the finder walks.
     */
    public abstract void clear();
}
