package com.bea.wcp.sip.engine;

import java.util.Iterator;

/**
 * Iterator over values of a message (header names, languages...) whose remove is refused once the
 * message is read-only.
 */
public class HeaderIteratorAdapter<T> extends MessageComponentAdapter implements Iterator<T> {

	private static final long serialVersionUID = 1L;

	private final transient Iterator<T> iter;

	public HeaderIteratorAdapter(SipServletMessageAdapter.MessageProperties msgPro, Iterator<T> iter) {
		super(msgPro);
		this.iter = iter;
	}

	public boolean hasNext() {
		return iter.hasNext();
	}

	public T next() {
		return iter.next();
	}

	public void remove() {
		checkMessageReadonly();
		iter.remove();
	}
}
