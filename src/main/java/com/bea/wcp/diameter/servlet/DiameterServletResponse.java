/*
 * Response view exposing a result code with an optional error message, both readable and settable.
 */
package com.bea.wcp.diameter.servlet;

import javax.servlet.ServletResponse;

public interface DiameterServletResponse extends ServletResponse, DiameterServletMessage {
	public int getResultCode();
	public String getErrorMessage();
	public void setResultCode(int code);
	public void setResultCode(int code, String error);
}
