package com.bea.wcp.sip;

import java.util.Map;

import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;

/**
 * WLSS SIP Factory
 * 
 */
public interface WlssSipFactory extends SipFactory {

	/**
	 * Creates B2B UA request from the initial UA request.
	 * 
	 * @param initialRequest
	 *            Request object received by the server.
	 * @param replaces
	 *            Map Headers to be replaced.
	 * @param inNewDialog
	 *            Flag for a new dialog.
	 * 
	 * @return Modified request object.
	 */
	public SipServletRequest createRequest(SipServletRequest initialRequest,
			Map replaces, boolean inNewDialog);

	/**
	 * Constructs a SipServletMessage object based on the raw bytes passed in
	 * as a parameter.
	 * 
	 * @param message
	 *            Message to be parsed.
	 * 
	 * @return Javax.servlet.sip.SipServletMessage.
	 */
	public SipServletMessage parse(byte[] message) throws ServletParseException;
}
