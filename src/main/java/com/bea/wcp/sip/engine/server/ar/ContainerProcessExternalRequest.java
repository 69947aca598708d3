package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.engine.SipEngineException;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.URIImpl;

import java.io.IOException;

import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.ar.SipApplicationRouterInfo;

/**
 * An initial request from the network: the container pops its own route, asks the application
 * router for the next application, applies the route modifier, and finds the application's
 * context and servlet.
 */
public abstract class ContainerProcessExternalRequest extends ContainerProcessRequest {

	/**
	 * The context of the application the router chose, or null when it chose none, or when the
	 * request leaves the container by a route the router returned.
	 */
	public static CanaryContext findContextForExternalRequest(CanaryServer server, SipServletRequestImpl req,
			WlssSipTargetedRequestInfo targetedInfo) throws IOException, ClassNotFoundException {
		processBeforeConsultAR(req);
		SipApplicationRouterInfo info = consultApplicationRouter(server, req, req.getRegion(), targetedInfo);
		// with no application chosen, the request keeps its targeted info for the default application
		WlssSipApplicationRouterInfo routerInfo = info == null
			? (targetedInfo == null ? null : WlssSipApplicationRouterInfo.createInstance(null, null, null, null, null, null, targetedInfo))
			: WlssSipApplicationRouterInfo.createInstance(info.getNextApplicationName(), info.getRoutingRegion(),
				info.getSubscriberURI(), info.getRoutes(), info.getRouteModifier(), info.getStateInfo(), targetedInfo);
		return useRouterInfo(server, req, routerInfo);
	}

	/**
	 * Takes what the router returned: the request keeps it, its routes are applied, and the
	 * chosen application's context and servlet are found.
	 */
	static CanaryContext useRouterInfo(CanaryServer server, SipServletRequestImpl req,
			WlssSipApplicationRouterInfo routerInfo) throws IOException {
		req.setSipApplicationRouterInfo(routerInfo);
		try {
			applySipRouteModifier(req, routerInfo);
		} catch (SipEngineException e) {
			throw new IOException(e);
		}
		if (!hasAppName(routerInfo) || isRoutesExternal(req, routerInfo)) {
			return null;
		}
		req.setStateInfo(routerInfo.getStateInfo());
		req.setRegion(routerInfo.getRoutingRegion());
		try {
			req.setSubscriberURI(routerInfo.getSubscriberURI() == null ? null : URIImpl.parse(routerInfo.getSubscriberURI()));
		} catch (ServletParseException e) {
			throw new IOException(e);
		}
		CanaryContext context = server.getCanaryContextByApplicationName(routerInfo.getNextApplicationName());
		if (context != null) {
			req.setARFoundServlet(findCanaryServlet(routerInfo, req));
		}
		return context;
	}

	/**
	 * Whether the router sent the request out by the routes it pushed (ROUTE or ROUTE_BACK with a
	 * route outside this container): the container proxies it there, and no application takes it.
	 */
	public static boolean isRoutedOut(SipServletRequestImpl req) {
		return isRoutesExternal(req, req.getSipApplicationRouterInfo());
	}

	/**
	 * The context of a request no application takes: the server's default application.
	 */
	public static CanaryContext processNullContext(SipServletRequestImpl req) {
		return SipService.getService().getSipServer().getDefaultContext();
	}
}
