package com.bea.wcp.sip.engine.server.concurrent;

/**
 * Counts the outcomes of a batch of tasks (invokeAny) as AllDoneListener does; invokeAny takes the
 * first task done.
 */
public class AnyDoneListener<T> extends AllDoneListener<T> {
	private static final long serialVersionUID = 1L;

	public AnyDoneListener(int taskCount) {
		super(taskCount);
	}
}
