/*
 * Read-only view of one attribute's name, code, flags and value.
 */
package com.bea.wcp.diameter.servlet;

public interface Avp {
	public String getName();
	public int getCode();
	public boolean isVendorSpecific();
	public boolean isGrouped();
	public Object getValue();
}
