package com.bea.wcp.sip.engine.server.header;

/**
 * Used internally to find out information about header types. Information
 * about a particular header type can be found in the HeaderType class. This
 * class is responsible for creating an relationship of a headers name to it's
 * type.
 */
public class HeaderTypeUtils {
	
	/** isUniqueLN.
	 * @param lowerName
	 * @return
	 */
	public static boolean isUniqueLN(String lowerName) {
		// Expects an already lowercased name. An unknown name is never unique.
		HeaderType type=getHeaderTypeLN(lowerName);
		return type!=null && type.isUnique();			
	}
	
	/** isAddress.
	 * @param lowerName
	 * @return
	 */
	public static boolean isAddress(String lowerName) {
		HeaderType type=getHeaderTypeLN(lowerName);
		return type!=null && type.isValueAddress();			
	}
			
	/** isSystemHeaderLN.
	 * @param lowerName
	 * @param contactSystem
	 * @return
	 */
	public static boolean isSystemHeaderLN(String lowerName, boolean contactSystem) {
		HeaderType type=getHeaderTypeLN(lowerName);
		// Contact counts as a system header only when contactSystem is true. An unknown name is
		// never a system header.
		return (type!=null && type.isSystem())
				||(contactSystem && type==HeaderType.CONTACT);			
	}
		
	/**
	 * given a header name, return the type of the value
	 * @param name
	 * @return
	 */
	public static int getValueType(String name) {
		return getValueTypeLN(name.toLowerCase());
	}

	/**
	 * given a lowercase header name, return the type of the value
	 * @param lowerName
	 * @return
	 */
	public static int getValueTypeLN(String lowerName) {
		HeaderType headerType = getHeaderTypeLN(lowerName);
		// Unknown header names report value type 32768.
		return headerType==null?32768:headerType.getValueType();
	}
	
	/**
	 * given a header name, return the header type
	 * @param name
	 * @return
	 */
	public static HeaderType getHeaderType(String name) {
		return getHeaderTypeLN(name.toLowerCase());
	}

	/**
	 * given a lowercase header name, return the header type
	 * @param lowerName
	 * @return
	 */
	public static HeaderType getHeaderTypeLN(String lowerName) {
		// The lookup is by lowercase name. Mixed-case input should go through getHeaderType.
		return HeaderType.getHeaderTypeLN(lowerName);
	}

	/**
	 * given a header name in any case or compact form, return the lowercase full name; an
	 * unknown name is just lowercased
	 * @param name
	 * @return
	 */
	public static String getHeaderLowerName(String name) {
		String lowerName = name.toLowerCase();
		HeaderType type = getHeaderTypeLN(lowerName);
		return type == null ? lowerName : type.getLowerName();
	}

	/**
	 * given a header name, return the name as it is printed in a message; an unknown name is
	 * returned as given
	 * @param name
	 * @return
	 */
	public static String getHeaderPrintName(String name) {
		HeaderType type = getHeaderType(name);
		return type == null ? name : type.getPrintName();
	}
	
	
	
}
