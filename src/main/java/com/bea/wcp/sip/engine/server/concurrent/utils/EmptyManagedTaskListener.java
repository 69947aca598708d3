/*
 * Provides a shared listener whose four task lifecycle callbacks do nothing, for places where a
 * ManagedTaskListener must be supplied but no reaction to task events is wanted.
 */
package com.bea.wcp.sip.engine.server.concurrent.utils;

import java.io.Serializable;
import java.util.concurrent.Future;

import javax.enterprise.concurrent.ManagedExecutorService;
import javax.enterprise.concurrent.ManagedTaskListener;

/** 
 * A Empty SIP ManagedTaskListener.
 *
 */
public class EmptyManagedTaskListener implements ManagedTaskListener, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The constructor is private, so other classes use this single shared instance.
	 */
	public static final EmptyManagedTaskListener ONE = new EmptyManagedTaskListener();
	
	private EmptyManagedTaskListener() {
		
	}
	
	@Override
	public void taskAborted(Future<?> future, ManagedExecutorService executor, Object task,
	        Throwable exception)
	{
		//do nothing
	}

	@Override
	public void taskDone(Future<?> future, ManagedExecutorService executor, Object task,
	        Throwable exception)
	{
		//do nothing
	}

	@Override
	public void taskStarting(Future<?> future, ManagedExecutorService executor, Object task)
	{
		//do nothing
	}

	@Override
	public void taskSubmitted(Future<?> future, ManagedExecutorService executor, Object task)
	{
		//do nothing
	}

}
