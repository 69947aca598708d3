/*
 * Pairs a created bean instance with the CreationalContext used to create it. A scope context can
 * then later release the instance with that same context. The class implements Serializable so the
 * pair can be written out with its holder.
 */
package com.bea.wcp.sip.engine.server;

import java.io.Serializable;

import javax.enterprise.context.spi.CreationalContext;

public class SipCDIScopedInstance<T>  implements Serializable {

		private static final long serialVersionUID = -791547186511426144L;
		private CreationalContext<T> ctx;
		private T instance;
		public SipCDIScopedInstance(CreationalContext<T> creationalContext, 
			T instance) {
			this.instance = instance;
			this.ctx = creationalContext;
		}
		public CreationalContext<T> getCtx() {
			return ctx;
		}
		public T getInstance() {
			return instance;
		}
}
