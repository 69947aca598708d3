package com.bea.wcp.sip.management.descriptor.beans;

import javax.management.InvalidAttributeValueException;

/**
 * Root of the debug settings (element "server-debug"): per server, the debug categories
 * turned on or off.
 */
public interface ServerDebugBean extends WlssBean {
  public ServerBean[] getServers();
  public void setServers(ServerBean[] value) throws InvalidAttributeValueException;
  public boolean isServersSet();
  public void addServer(ServerBean value);
  public void removeServer(ServerBean value);
  public ServerBean createServer(String name);
  public ServerBean lookupServer(String name);
  public void destroyServer(ServerBean value);
}
