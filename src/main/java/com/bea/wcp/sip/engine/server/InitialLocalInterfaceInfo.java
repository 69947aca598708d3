package com.bea.wcp.sip.engine.server;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * The local interface (address and port) on which the initial request of an application chain
 * came in. It travels between the applications of the chain in the INIT-LOCAL-INTERFACE header,
 * as "external;addr=..;port=..".
 */
public class InitialLocalInterfaceInfo implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final String HEADER = "INIT-LOCAL-INTERFACE";

  private final String initialLocalAddr;
  private final int initialLocalPort;

  public InitialLocalInterfaceInfo(String addr, int port) {
    this.initialLocalAddr = addr;
    this.initialLocalPort = port;
  }

  /**
   * From the message's INIT-LOCAL-INTERFACE header when it has one, else from the local address
   * the message came in on (null address when neither is known).
   */
  public static InitialLocalInterfaceInfo getInstance(SipServletMessageImpl msg) {
    String header = msg.getHeader(HEADER);
    if (header != null) {
      String addr = null;
      int port = -1;
      for (String p : header.split(";")) {
        p = p.trim();
        if (p.startsWith("addr=")) {
          addr = p.substring(5);
        } else if (p.startsWith("port=")) {
          try {
            port = Integer.parseInt(p.substring(5));
          } catch (NumberFormatException e) {
            port = -1;
          }
        }
      }
      return new InitialLocalInterfaceInfo(addr, port);
    }
    InetSocketAddress local = msg.getLocalAddress();
    if (local == null) {
      return new InitialLocalInterfaceInfo(null, -1);
    }
    return new InitialLocalInterfaceInfo(local.getAddress().getHostAddress(), local.getPort());
  }

  public String getInitialLocalAddr() {
    return initialLocalAddr;
  }

  /**
   * The header value.
   */
  public String toString() {
    return "external;addr=" + initialLocalAddr + ";port=" + initialLocalPort;
  }
}
