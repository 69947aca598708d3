package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.engine.SipEngineException;
import com.bea.wcp.sip.engine.server.AddressImpl;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;

import java.io.IOException;

import javax.servlet.sip.SipURI;
import javax.servlet.sip.ar.SipApplicationRouterInfo;
import javax.servlet.sip.ar.SipApplicationRoutingDirective;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;

/**
 * A request sent back to this container by an application (its top route is the container's own
 * route carrying what the router returned): the route is popped and the router's information is
 * read back from it instead of asking the router again.
 */
public abstract class ContainerProcessInternalRequest extends ContainerProcessRequest {

	public static CanaryContext findContextForInternalRoute(CanaryServer server, SipServletRequestImpl req)
			throws IOException, ClassNotFoundException {
		SipURI route = req.getTopRoute();
		WlssSipApplicationRouterInfo routerInfo = decodeRouterInfoFromURI(route);
		SipApplicationRoutingDirective directive = decodeDirectiveFromURI(route);
		if (directive != null) {
			// back by the route ROUTE_BACK pushed: the router goes on from its state, in its region
			req.setRoutingDirective(directive, req);
			req.setStateInfo(routerInfo.getStateInfo());
			req.setRegion(routerInfo.getRoutingRegion());
			CanaryContext context = ContainerProcessExternalRequest.findContextForExternalRequest(server, req,
				routerInfo.getSipTargetedRequestInfo());
			return context != null ? context : ContainerProcessExternalRequest.processNullContext(req);
		}
		processBeforeConsultAR(req);
		return ContainerProcessExternalRequest.useRouterInfo(server, req, routerInfo);
	}

	/**
	 * An initial request that an application the router chose sends on (a proxy branch): the
	 * router is asked to CONTINUE from where orig left off. Its routes are applied; a next
	 * application of this container gets the request by a route back to this container that
	 * carries the router's answer. With none, the request goes out as it is.
	 */
	public static void routeToNextApplication(SipServletRequestImpl req, SipServletRequestImpl orig) throws IOException {
		if (isRoutesExternal(orig, orig.getSipApplicationRouterInfo())) {
			return; // the router sent orig out: no application proxies it
		}
		req.setRoutingDirective(SipApplicationRoutingDirective.CONTINUE, orig);
		routeToApplication(req, orig.getRegion(), orig.getTransport());
	}

	/**
	 * An initial request that an application sends as a user agent (from its SipFactory): the
	 * router is asked with the directive it set (NEW unless it set CONTINUE or REVERSE, which go
	 * on from the original request's state, in its region), and the request goes as
	 * routeToNextApplication sends it.
	 */
	public static void routeToApplication(SipServletRequestImpl req) throws IOException {
		routeToApplication(req, req.getRegion(), req.getTransport());
	}

	private static void routeToApplication(SipServletRequestImpl req, SipApplicationRoutingRegion region, String transport)
			throws IOException {
		CanaryServer server = SipService.getService().getSipServer();
		SipApplicationRouterInfo info = consultApplicationRouter(server, req, region, null);
		if (info == null) {
			return;
		}
		WlssSipApplicationRouterInfo routerInfo = WlssSipApplicationRouterInfo.createInstance(info.getNextApplicationName(),
			info.getRoutingRegion(), info.getSubscriberURI(), info.getRoutes(), info.getRouteModifier(), info.getStateInfo(), null);
		try {
			applySipRouteModifier(req, routerInfo);
		} catch (SipEngineException e) {
			throw new IOException(e);
		}
		if (hasAppName(routerInfo) && routerInfo.getNextApplicationName().length() > 0 && !isRoutesExternal(req, routerInfo)) {
			SipURI local = server.getConnectorManager().getConnector(null, transport).getPublicURI();
			encodeRouterInfoIntoURI(local, routerInfo);
			local.setLrParam(true);
			req.pushRoute(new AddressImpl(local));
		}
	}
}
