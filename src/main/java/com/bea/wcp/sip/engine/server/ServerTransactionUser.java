package com.bea.wcp.sip.engine.server;

import javax.servlet.sip.SipErrorEvent;

/**
 * The user of a server transaction: told of a CANCEL for it, of a missing ACK or PRACK and of a
 * transport failure.
 */
public interface ServerTransactionUser extends TransactionUser {

	void receiveCancel(ServerTransaction txn, SipServletRequestImpl req);

	void errorTimeout(ServerTransaction txn, SipErrorEvent evt, TimeoutType type);

	void errorTransport(ServerTransaction txn, Exception exp);
}
