package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.management.descriptor.beans.FilterBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The chain of message filters configured in the sip-server descriptor ("filter" elements, each
 * naming the class of a {@link Filter}), in their configured order. Incoming messages run the
 * chain forwards, outgoing ones backwards.
 */
public final class FilterManager {

	private final CanaryServer server;
	private final List<Filter> filters = new ArrayList<Filter>();

	/**
	 * A filter class that cannot be loaded or built is reported and left out of the chain.
	 */
	public FilterManager(CanaryServer server, FilterBean[] beans) {
		this.server = server;
		if (beans == null) {
			return;
		}
		for (FilterBean bean : beans) {
			try {
				Class<?> c = Class.forName(bean.getName(), true, Thread.currentThread().getContextClassLoader());
				filters.add((Filter) c.getDeclaredConstructor().newInstance());
			} catch (Exception e) {
				com.bea.wcp.sip.i18n.FilterLogger.logFilterError(e);
			}
		}
	}

	/**
	 * The filter after current (before it when forward is false); the first (last) when current
	 * is null; null at the end of the chain.
	 */
	public Filter getNextFilter(Filter current, boolean forward) {
		int size = filters.size();
		if (size == 0) {
			return null;
		}
		if (current == null) {
			return forward ? filters.get(0) : filters.get(size - 1);
		}
		int i = filters.indexOf(current) + (forward ? 1 : -1);
		return i >= 0 && i < size ? filters.get(i) : null;
	}

	/**
	 * Runs a received message through the chain; at its end a request goes to its servlet and a
	 * response to its client transaction.
	 */
	public SipServletMessageImpl filterIncoming(CanaryContext context, SipServletMessageImpl msg, CallState cs) throws Exception {
		FilterContextImpl fc = new FilterContextImpl(context, true, false, this, server.getMappingManager(),
			server.getTransactionManager().getTrafficInfoManager(), cs);
		return fc.filter(msg);
	}
}
