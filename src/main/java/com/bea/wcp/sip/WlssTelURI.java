package com.bea.wcp.sip;

import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TelURL;

/**
 * This is a URL that contains an E164 phone number. See RFC 3966.
 */
public interface WlssTelURI extends TelURL {
	
	/**
	 * 
	 * @return sip SipURI or null if none resolved
	 */
	public SipURI resolveE1642SIP() throws ServletParseException;
	
	/**
	 * 
	 * @return SipURL[] or null if none resolved
	 * @throws ServletParseException
	 */
	public SipURI[] resolveE1642SIPs() throws ServletParseException;
	
	/**
	 * RuntimeException is unchecked, so this declaration does not force callers to catch it.
	 */
	public String getEnumFormat() throws RuntimeException;

}
