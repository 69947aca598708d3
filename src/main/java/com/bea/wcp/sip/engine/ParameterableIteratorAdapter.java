package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.ParameterableImpl;
import com.bea.wcp.sip.engine.server.ParameterableProperties;

import java.util.ListIterator;

import javax.servlet.sip.Parameterable;

/**
 * The application's iterator over the parameterable (or address) values of a header. Values come
 * out wrapped in adapters and go in unwrapped; set, add and remove are refused once the message
 * is read-only (IllegalStateException) and for a system header (IllegalStateException).
 */
public class ParameterableIteratorAdapter<T extends Parameterable> extends MessageComponentAdapter
		implements ListIterator<T> {

	private static final long serialVersionUID = 1L;

	private final transient ListIterator<T> iter;
	private final boolean isSystemHeader;
	private final ParameterableProperties properties;

	public ParameterableIteratorAdapter(SipServletMessageAdapter.MessageProperties msgPro,
			ListIterator<T> iter, boolean isSystemHeader, ParameterableProperties properties) {
		super(msgPro);
		this.iter = iter;
		this.isSystemHeader = isSystemHeader;
		this.properties = properties;
	}

	/**
	 * The adapter of a value with the mutation properties the value carries, if any.
	 */
	public static Parameterable wrapImpl(SipServletMessageAdapter.MessageProperties msgPro,
			ParameterableImpl impl) {
		return wrapImpl(msgPro, impl, impl == null ? null : impl.getMutationProperties());
	}

	public static Parameterable wrapImpl(SipServletMessageAdapter.MessageProperties msgPro,
			ParameterableImpl impl, ParameterableProperties properties) {
		return ParameterableAdapter.wrap(msgPro, impl, properties);
	}

	@SuppressWarnings("unchecked")
	private T wrap(T value) {
		if (!(value instanceof ParameterableImpl)) {
			return value;
		}
		ParameterableImpl impl = (ParameterableImpl) value;
		// a value's own properties rule over those of its header
		if (impl.hasMutationProperties()) {
			return (T) wrapImpl(getMessageProperties(), impl);
		}
		return (T) wrapImpl(getMessageProperties(), impl, properties);
	}

	private void checkReadonly() {
		checkMessageReadonly();
		if (isSystemHeader) {
			throw new IllegalStateException("this is system header");
		}
	}

	public boolean hasNext() {
		return iter.hasNext();
	}

	public T next() {
		return wrap(iter.next());
	}

	public boolean hasPrevious() {
		return iter.hasPrevious();
	}

	public T previous() {
		return wrap(iter.previous());
	}

	public int nextIndex() {
		return iter.nextIndex();
	}

	public int previousIndex() {
		return iter.previousIndex();
	}

	public void remove() {
		checkReadonly();
		iter.remove();
	}

	@SuppressWarnings("unchecked")
	public void set(T e) {
		checkReadonly();
		iter.set((T) ParameterableAdapter.unwrap(e));
	}

	@SuppressWarnings("unchecked")
	public void add(T e) {
		checkReadonly();
		iter.add((T) ParameterableAdapter.unwrap(e));
	}
}
