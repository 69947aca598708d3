/*
 * Callback through which a transaction reports its new integer state to its user.
 */
package com.bea.wcp.sip.engine.server;

public interface TransactionUser {
	public void changeState(Transaction transaction, int state);
}
