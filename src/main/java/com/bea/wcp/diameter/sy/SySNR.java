/*
 * Sy Spending-Status-Notification-Request with no AVP checks of its own, built from a buffer or
 * from a node.
 */
package com.bea.wcp.diameter.sy;

import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class SySNR extends Request {
	  public SySNR(ByteBuffer bb, Connection c)
	  {
	    super(bb, c);
	  }

	  public SySNR(Node node, int appId, String sessionId)
	  {
	    super(node, SyFactory.SySNR, appId, sessionId);
	  }
}
