/*
 * Defines the Sy commands, the SL-Request-Type attribute and a message factory that maps command
 * codes to Sy message classes. Incoming buffers are typed by their command code: the SLR and SNR
 * codes get Sy subclasses, and any other code falls back to a plain Request or Answer. Requests
 * and answers built locally are asserted to be SLR, SNR or code 275, and code 275 yields the
 * SySTR/SySTA pair.
 */
package com.bea.wcp.diameter.sy;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.MessageFactory;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.Type;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * Sy message factory
 */
  public final class SyFactory
{
  public static final int CODE_SLR = 8388635;
  public static final int CODE_SNR = 8388636;

  /**
   * This field must stay above the Command fields, because static initialisers run in textual
   * order and Command.define would otherwise receive null.
   */
  private static MessageFactory syFACTORY = new MessageFactory() {
    public Request createRequest(ByteBuffer bb, Connection c)
    {
      Request req;
      // A request and its answer share one command code, so the same test also separates SLA from
      // SNA below.
      if (Message.getCode(bb) == CODE_SLR)
    	  req = new SySLR(bb, c);
      else if (Message.getCode(bb) == CODE_SNR)
    	  req = new SySNR(bb, c);
      else
    	  req = new Request(bb, c);
      return req;
    }

    public Answer createAnswer(ByteBuffer bb, Connection c)
    {
      Answer ans;
      if (Message.getCode(bb) == CODE_SLR)
    	  ans = new SySLA(bb, c);
      else if (Message.getCode(bb) == CODE_SNR)
    	  ans = new SySNA(bb, c);
      else
    	  ans = new Answer(bb, c);
      return ans;
    }
	public Request createRequest(Node node, Command cmd, int appId,
			String sessionId) {
		assert(cmd.isRequest()) && (cmd.getCode() == CODE_SLR || cmd.getCode() == CODE_SNR
				|| cmd.getCode() == 275);
		Request req;
		if (cmd.getCode() == CODE_SLR)
			req = new SySLR(node, appId, sessionId);
		else if (cmd.getCode() == CODE_SNR)
			req = new SySNR(node, appId, sessionId);
		else
			req = new SySTR(node, appId, sessionId);
		return req;
	}
	public Answer createAnswer(Request req, ResultCode rc) {
		assert (req.getCode() == CODE_SLR || req.getCode() == CODE_SNR
				|| req.getCode() == 275);
		Answer ans;
		// The cast to the request class is sound only because the request's code was matched
		// first.
		if (req.getCode() == CODE_SLR)
			ans = new SySLA((SySLR)req, rc);
		else if (req.getCode() == CODE_SNR)
			ans = new SySNA((SySNR)req, rc);
		else
			ans = new SySTA((SySTR)req, rc);
		return ans;
	}
  };

  /**
   * Each request and answer pair shares a code and differs only in the fourth argument, which is
   * true for requests.
   */
  public static final Command SySLR = Command.define(CODE_SLR, 16777302, "Sy-Spending-Limit-Request", true, true, syFACTORY);
  public static final Command SySLA = Command.define(CODE_SLR, 16777302, "Sy-Spending-Limit-Answer", false, true, syFACTORY);
  public static final Command SySNR = Command.define(CODE_SNR, 16777302, "Sy-Spending-Status-Notification-Request", true, true, syFACTORY);
  public static final Command SySNA = Command.define(CODE_SNR, 16777302, "Sy-Spending-Status-Notification-Answer", false, true, syFACTORY);

  /**
   * SySLR uses this definition both to add the AVP and to report it as missing.
   */
  public static final Attribute SL_REQUEST_TYPE = Attribute.define(2904, "SL-Request-Type", 10415, 192, Type.INTEGER32);
}
