package com.bea.wcp.sip;

import javax.servlet.sip.SipServletMessage;

/**
 * Adds a choice of header form for serialization; setUseHeaderForm is not deprecated, but it takes
 * the deprecated UseHeaderForm enum, so callers still depend on it.
 */
public interface WlssSipServletMessage extends SipServletMessage
{
	
	/**
	 * Set the form of the SIP header when it is serialized.
	 * Setting this value on logic path headers such as : the To, 
	 * From, Contact and Route Headers is not supported and will be ignored.
	 * 
	 * @param form	Indicate which header form to use.
	 *  
	 */
	public void setUseHeaderForm(UseHeaderForm form);
	
	/**
	 * Returns the forms of headers currently in use
	 * 
	 * @return the UseHeaderForm that was set on the message
	 */
	@Deprecated
	public UseHeaderForm getUseHeaderForm();

	/**
	 * The values to enable control over which a formLong or Compact implementation to use.
	 * 
	 */

	@Deprecated
	public enum UseHeaderForm {
		COMPACT, // Means the use of the Compact Form Headers whenever possible.
		LONG, // Means the use of the Long Form  Headers whenever possible.
		DEFAULT; // Refers to the default form of headers used for a dialog e.g. INVITE
	}

}
