package com.bea.wcp.sip.engine.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

/**
 * The servlet of requests that no application takes: an OPTIONS is answered 200 with the
 * methods the server allows (RFC 3261 11.2), an ACK needs no answer and a CANCEL was answered by
 * its transaction, any other request is answered 404, since no application handles it.
 */
public final class BlankServlet extends SipServlet {

	private static final long serialVersionUID = 1L;

	private static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, REGISTER, PRACK, UPDATE, INFO, SUBSCRIBE, NOTIFY, REFER, MESSAGE, PUBLISH";

	@Override
	protected void doOptions(SipServletRequest req) throws ServletException, IOException {
		SipServletResponse res = req.createResponse(200);
		res.setHeader("Allow", ALLOW);
		res.send();
	}

	@Override
	protected void doAck(SipServletRequest req) {
	}

	@Override
	protected void doCancel(SipServletRequest req) {
	}

	@Override
	protected void doRequest(SipServletRequest req) throws ServletException, IOException {
		String m = req.getMethod();
		if ("OPTIONS".equals(m) || "ACK".equals(m) || "CANCEL".equals(m)) {
			super.doRequest(req);
		} else if (!req.isCommitted()) {
			req.createResponse(404).send();
		}
	}

	@Override
	protected void doResponse(SipServletResponse res) {
	}
}
