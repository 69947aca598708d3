package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;

import java.io.IOException;

import javax.servlet.sip.SipURI;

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
		processBeforeConsultAR(req);
		return ContainerProcessExternalRequest.useRouterInfo(server, req, routerInfo);
	}
}
