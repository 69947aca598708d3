package com.bea.wcp.diameter.management.descriptor.beans;

/**
 * Each property pairs a getter and a setter with an isSet check that reports whether a value has
 * been explicitly set.
 */
public interface RouteBean 
	extends DiameterDescriptorBean {
	/**
	 * These are the action values as strings. setAction takes any String, so nothing in this
	 * interface limits it to these five.
	 */
	public static final String ACTION_NONE = "none";
	public static final String ACTION_LOCAL = "local";
	public static final String ACTION_RELAY = "relay";
	public static final String ACTION_PROXY = "proxy";
	public static final String ACTION_REDIRECT = "redirect";

	/**
	 * @return the Realm
	 */
	public String getRealm();
	
	/**
	 * @param realm
	 */
	public void setRealm(String realm);
	
	/**
	 * @return true if the Realm has been set
	 */
	public boolean isRealmSet();
	
	/**
	 * @return the ApplicationId
	 */
	public int getApplicationId();
	
	/**
	 * @param applicationId
	 */
	public void setApplicationId(int applicationId);
	
	/**
	 * @return true if the ApplicationId has been set
	 */
	public boolean isApplicationIdSet();
	
	/**
	 * @return the Action
	 */
	public String getAction();
	
	/**
	 * @param action
	 */
	public void setAction(String action);
	
	/**
	 * @return true if the Action has been set
	 */
	public boolean isActionSet();
	
	/**
	 * @return the Servers
	 */
	public String[] getServers();
	
	/**
	 * @param servers
	 */
	public void setServers(String[] servers);
	
	/**
	 * @return true if the Servers has been set
	 */
	public boolean isServersSet();	
}
