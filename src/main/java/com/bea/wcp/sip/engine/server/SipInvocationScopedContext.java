/*
 * Implements the SIP invocation scope with per-thread state: a count of open activations and a
 * stack of instance stores. trytoActivate raises the count and, when a stack already holds a
 * store, pushes a fresh store so a nested invocation gets its own instances. destroy lowers the
 * count, pops the top store and clears its instances through clearCxt. The two calls must be
 * paired on the same thread.
 */
package com.bea.wcp.sip.engine.server;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Stack;

import javax.servlet.sip.annotation.SipInvocationScoped;

public class SipInvocationScopedContext extends AbstractSipCDIScopedContext {

		private static final ThreadLocal<Stack<SipCDIScopedInstanceStore>> threadLocal = new ThreadLocal<>();
	
		private static final ThreadLocal<Integer> threadLocalTrytoActivate = new ThreadLocal<Integer>();
		
		@Override
		public Class<? extends Annotation> getScope() {
			return SipInvocationScoped.class;
		}

		@Override
		public boolean isActive() {
			// Active only while at least one trytoActivate on this thread has not yet been matched
			// by destroy.
			return (threadLocalTrytoActivate.get()!= null && threadLocalTrytoActivate.get()>0);
		}
	
		@Override
		ThreadLocal<Stack<SipCDIScopedInstanceStore>> getThreadLocal() {
			return threadLocal;
		}
		
	    protected void setupStore() {
	    	// Creates the thread's stack on first use; each call then pushes a new empty store.
	    	if ( threadLocal.get()==null)
	    		threadLocal.set(new Stack<>());
	       	threadLocal.get().push(new InvkContextInstance());
	    }

	    public static void trytoActivate() {
	    	if ( threadLocalTrytoActivate.get()==null )
	    		threadLocalTrytoActivate.set(1);
	    	else
	    		threadLocalTrytoActivate.set(threadLocalTrytoActivate.get()+1) ;
	    	    	
	    	// With no stack or an empty stack nothing is pushed here; the first store then comes
	    	// from setupStore.
	    	if ( threadLocal.get()!=null && !threadLocal.get().empty())
	    		threadLocal.get().push(new InvkContextInstance());
	    }
	    
	    public static void destroy(CanaryContext canaryContext) {
	    	// Must follow a trytoActivate on the same thread, because the counter is unboxed here.
	    	// Popping only happens when a store exists, so the counter and the stack can drift
	    	// apart.
	    	threadLocalTrytoActivate.set(threadLocalTrytoActivate.get()-1) ;
	    	if ( threadLocal.get()==null || threadLocal.get().empty() )
	    		return;
			clearCxt(threadLocal.get().pop(), canaryContext);
    	}
	    
	    public static class InvkContextInstance implements SipCDIScopedInstanceStore {
	    
			private HashMap<Class, SipCDIScopedInstance> scopedInstances=new HashMap<Class, SipCDIScopedInstance>();
	
			@Override
			public HashMap<Class, SipCDIScopedInstance> getScopedInstances() {
				return scopedInstances;
			}
	    }
}
