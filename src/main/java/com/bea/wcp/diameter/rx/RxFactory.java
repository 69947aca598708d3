/*
 * Defines the eight Rx commands and the one message factory they share, which maps command codes
 * 265, 274, 275 and 258 to the matching Rx request and answer classes. The factory builds messages
 * from a received buffer, from a node and command, or from a request plus a result code. Any other
 * code yields null rather than an exception, so callers must check the result. Each code is
 * defined twice, once as a request and once as an answer, all under the Rx application number.
 */
package com.bea.wcp.diameter.rx;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.MessageFactory;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class RxFactory {
  /**
   * Must stay declared above the Command constants, since static fields initialize in textual
   * order and moving it below would pass null to each Command.define call.
   */
  private static MessageFactory RXFACTORY = new MessageFactory() {

    public Request createRequest(final ByteBuffer message, final Connection connection) {

      Request ret = null;

      // The header code alone picks the class; for example, a buffer with code 274 becomes an
      // RxASR.
      if (Message.getCode(message) == 265) {
        ret = new RxAAR(message, connection);
      } else if (Message.getCode(message) == 274) {
        ret = new RxASR(message, connection);
      } else if (Message.getCode(message) == 275) {
        ret = new RxSTR(message, connection);

      } else if (Message.getCode(message) == 258) {
        ret = new RxRAR(message, connection);
      }

      return ret;
    }

    public Answer createAnswer(final ByteBuffer message, final Connection connection) {

      Answer ret = null;

      // Uses the same code table as createRequest but yields the answer class, so code 275 gives
      // an RxSTA.
      if (Message.getCode(message) == 265) {
        ret = new RxAAA(message, connection);
      } else if (Message.getCode(message) == 274) {
        ret = new RxASA(message, connection);
      } else if (Message.getCode(message) == 275) {
        ret = new RxSTA(message, connection);
      } else if (Message.getCode(message) == 258) {
        ret = new RxRAA(message, connection);
      }
      return ret;
    }

    public Request createRequest(Node node, Command command, int appId, String sessionId) {

      // The assert runs only with assertions enabled; otherwise an answer command with a known
      // code still builds a request object.
      assert command.isRequest();
      Request ret = null;

      if (command.getCode() == 265) {
        ret = new RxAAR(node, appId, sessionId);
      } else if (command.getCode() == 274) {
        ret = new RxASR(node, appId, sessionId);
      } else if (command.getCode() == 275) {
        ret = new RxSTR(node, appId, sessionId);
      } else if (command.getCode() == 258) {
        ret = new RxRAR(node, appId, sessionId);
      }

      return ret;
    }

    public Answer createAnswer(Request req, ResultCode resultCode) {
      Answer ret = null;
      // Each cast assumes a request with that code is the matching Rx class, so a different
      // Request subclass with code 265 would throw ClassCastException here.
      if (req.getCode() == 265) {
        ret = new RxAAA((RxAAR) req, resultCode);
      } else if (req.getCode() == 274) {
        ret = new RxASA((RxASR) req, resultCode);
      } else if (req.getCode() == 275) {
        ret = new RxSTA((RxSTR) req, resultCode);
      } else if (req.getCode() == 258) {
        ret = new RxRAA((RxRAR) req, resultCode);
      }
      return ret;
    }
  };

  /**
   * The fourth argument is true for the request commands and false for the answer commands, which
   * otherwise share code, application number and factory.
   */
  public static final Command AAR = Command.define(265,
                                                   PCRFDefinitions.RX_APPLICATION_ID.getNum(),
                                                   "Rx-AA-Request", true, true, RXFACTORY);

  public static final Command AAS = Command.define(265,
                                                   PCRFDefinitions.RX_APPLICATION_ID.getNum(),
                                                   "Rx-AA-Answer", false, true, RXFACTORY);

  public static final Command RAR = Command.define(258,
                                                   PCRFDefinitions.RX_APPLICATION_ID.getNum(),
                                                   "Rx-RA-Request", true, true, RXFACTORY);

  public static final Command RAA = Command.define(258,
                                                   PCRFDefinitions.RX_APPLICATION_ID.getNum(),
                                                   "Rx-RA-Answer", false, true, RXFACTORY);

  public static final Command STR = Command.define(275,
                                                   PCRFDefinitions.RX_APPLICATION_ID.getNum(),
                                                   "Rx-ST-Request", true, true, RXFACTORY);

  public static final Command STA = Command.define(275,
                                                   PCRFDefinitions.RX_APPLICATION_ID.getNum(),
                                                   "Rx-ST-Answer", false, true, RXFACTORY);

  public static final Command ASR = Command.define(274,
                                                   PCRFDefinitions.RX_APPLICATION_ID.getNum(),
                                                   "Rx-AS-Request", true, true, RXFACTORY);

  public static final Command ASA = Command.define(274,
                                                   PCRFDefinitions.RX_APPLICATION_ID.getNum(),
                                                   "Rx-AS-Answer", false, true, RXFACTORY);
}
