// Stand-in for the host server's task transaction checks (wlss.repackaged.weblogic.work.concurrent.transaction).
package wlss.repackaged.weblogic.work.concurrent.transaction;

/**
 * Before a task: warn if a transaction is left on the thread; after it: roll back one the task
 * left open. This server has no transaction manager, so a thread never carries a transaction.
 */
public final class TransactionProcessor {
	private TransactionProcessor() {
	}

	public static void warningIfExist(String taskName) {
	}

	public static void rollbackIfExist() {
	}
}
