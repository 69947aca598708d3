/*
 * Maps a command code to the concrete request or answer class. It does this either from a raw
 * buffer when a message is received, or from a command or request when one is built locally. Codes
 * without a dedicated class fall back to the generic Request or Answer.
 */
package com.bea.wcp.diameter;

import com.bea.wcp.diameter.accounting.ACA;
import com.bea.wcp.diameter.accounting.ACR;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

class BaseMessageFactory implements MessageFactory {

  @Override
  public Request createRequest(ByteBuffer bb, Connection c) {
    switch (Message.getCode(bb)) {
      case Command.CODE_CE: return new Peer.CER(bb, c);
      case Command.CODE_RA: return new RAR(bb, c);
      case Command.CODE_AC: return new ACR(bb, c);
      case Command.CODE_DP: return new Peer.DPR(bb, c);
    }
    return new Request(bb, c);
  }

  @Override
  public Answer createAnswer(ByteBuffer bb, Connection c) {
    switch (Message.getCode(bb)) {
      case Command.CODE_CE: return new Peer.CEA(bb, c);
      case Command.CODE_RA: return new RAA(bb, c);
      case Command.CODE_AC: return new ACA(bb, c);
    }
    // Disconnect-Peer has a request class but no answer class here, so its answers decode as a
    // plain Answer.
    return new Answer(bb, c);
  }

  @Override
  public Request createRequest(Node node, Command cmd, int appId,  String sessionId) {
    switch (cmd.getCode()) {
      case Command.CODE_RA: return new RAR(node, appId, sessionId);
      case Command.CODE_AC: return new ACR(node, appId, sessionId);
    }
    return new Request(node, cmd, appId, sessionId);
  }

  @Override
  public Answer createAnswer(Request req, ResultCode rc) {
    switch (req.getCode()) {
      // The cast requires a request with this code to be an RAR or ACR, as createRequest produces.
      case Command.CODE_RA: return new RAA((RAR) req, rc);
      case Command.CODE_AC: return new ACA((ACR) req, rc);
    }
    return new Answer(req, rc);
  }
}
