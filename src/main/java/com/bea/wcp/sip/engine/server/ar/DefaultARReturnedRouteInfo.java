/*
 * Holds one route decision of a default application router: application name, the name of the
 * header holding the subscriber, region type and label, one route, a route modifier and state
 * info. equals compares all seven fields, counting two nulls as equal, and toSipAppRouterInfo
 * turns the entry into a SipApplicationRouterInfo for a given request. Only the state info can
 * change after construction.
 */
package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.i18n.EngineLogger;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.ar.SipApplicationRouterInfo;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;
import javax.servlet.sip.ar.SipApplicationRoutingRegionType;
import javax.servlet.sip.ar.SipRouteModifier;

public class DefaultARReturnedRouteInfo {
	final private String appName;
	final private String darHeader;
	final private SipApplicationRoutingRegionType routeRegion;
	final private String routeRegionLabel;
	final private String route;
	final private SipRouteModifier routModifer;
	/**
	 * Not final, unlike the other fields, because setStateInfo can replace it from within the
	 * package.
	 */
	private String stateInfo;

        @Override
	public boolean equals(Object o){
	    if(o==null)
		return false;
	    if(!(o instanceof  DefaultARReturnedRouteInfo))
		return false;

            DefaultARReturnedRouteInfo i = (DefaultARReturnedRouteInfo)o;

	    // Each field goes through the same null check, so two entries that both lack, say, a route
	    // still compare equal.
	    boolean ret = (appName==null?i.appName==null:appName.equals(i.appName))
		 &&(darHeader==null?i.darHeader==null:darHeader.equals(i.darHeader))
		 &&(routeRegion==null?i.routeRegion==null:routeRegion.equals(i.routeRegion))
		 &&(routeRegionLabel==null?i.routeRegionLabel==null:routeRegionLabel.equals(i.routeRegionLabel))
		 &&(route==null?i.route==null:route.equals(i.route))
		 &&(routModifer==null?i.routModifer==null:routModifer.equals(i.routModifer))
		 &&(stateInfo==null?i.stateInfo==null:stateInfo.equals(i.stateInfo));

	   return ret;
	}

	public DefaultARReturnedRouteInfo(String appName, String darHeader, SipApplicationRoutingRegionType routeRegion, String routeRegionLabel, String route, SipRouteModifier routModifier, String stateInfo) {
	    this.appName = appName;
	    this.darHeader = darHeader;
	    this.routeRegion = routeRegion;
	    this.routeRegionLabel = routeRegionLabel;
	    this.route = route;
	    this.routModifer = routModifier;
	    this.stateInfo = stateInfo;
	}

	public String getAppName() {
	    return appName;
	}

	public String getDarHeader() {
	    return darHeader;
	}

	public SipApplicationRoutingRegionType getRouteRegion() {
	    return routeRegion;
	}

	public String getRouteRegionLabel() {
	    return routeRegionLabel;
	}

	public String getRoute() {
	    return route;
	}

	public SipRouteModifier getRoutModifer() {
	    return routModifer;
	}

	public String getStateInfo() {
	    return stateInfo;
	}

	void setStateInfo(String stateInfo) {
	    this.stateInfo = stateInfo;
	}

	public SipApplicationRouterInfo toSipAppRouterInfo(SipServletRequest sipServletRequest){

		String subscriberURI=null;
		// The subscriber URI comes from the request header named by darHeader; with no header
		// name, or no such header on the request, it stays null.
		if(getDarHeader()!=null){
		    try{
		        Address darAddressHeader = sipServletRequest.getAddressHeader(getDarHeader());
			if(darAddressHeader!=null)
		          subscriberURI=darAddressHeader.getURI().toString();
		    }catch(ServletParseException spe){
			EngineLogger.
				 logInvalidSubscriberIdentityWarning(sipServletRequest.getHeader(getDarHeader()));
		    }
		}
		// The single route is wrapped in a one-element array, so a null route becomes an array
		// holding one null.
		return new SipApplicationRouterInfo(
			getAppName()
			,new SipApplicationRoutingRegion(getRouteRegionLabel(),getRouteRegion())
			,subscriberURI
			,new String[]{getRoute()}
			,getRoutModifer()
			,getStateInfo()
		);
	}

}
