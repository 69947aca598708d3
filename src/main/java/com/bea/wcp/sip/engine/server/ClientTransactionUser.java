package com.bea.wcp.sip.engine.server;

/**
 * The user of a client transaction: gets the responses it receives, and is told of a timeout or
 * a transport failure.
 */
public interface ClientTransactionUser extends TransactionUser {

	void receiveProvisionalResponse(ClientTransaction txn, SipServletResponseImpl res);

	void receiveFinalResponse(ClientTransaction txn, SipServletResponseImpl res);

	void errorTimeout(ClientTransaction txn);

	void errorTransport(ClientTransaction txn, Exception exp);
}
