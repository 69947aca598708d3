package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.header.HeaderValueListIterator;
import com.bea.wcp.sip.i18n.EngineTextTextFormatter;

import java.util.ListIterator;

/**
 * The application's iterator over the values of one header, as text. Reads go through; set, add
 * and remove are refused for a committed message (checked first) and for a system header, both
 * with IllegalStateException, as the header value lists do.
 */
public class HeaderValueListIteratorAdapter implements ListIterator<String> {

	private static final EngineTextTextFormatter textFormatter = new EngineTextTextFormatter();

	private final boolean isCommitted;
	private final HeaderValueListIterator iter;
	private final boolean isSystemHeader;

	public HeaderValueListIteratorAdapter(boolean isCommitted, HeaderValueListIterator iter,
			boolean isSystemHeader) {
		this.isCommitted = isCommitted;
		this.iter = iter;
		this.isSystemHeader = isSystemHeader;
	}

	public boolean hasNext() {
		return iter.hasNext();
	}

	public String next() {
		return (String) iter.next();
	}

	public boolean hasPrevious() {
		return iter.hasPrevious();
	}

	public String previous() {
		return (String) iter.previous();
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

	public void set(String e) {
		checkReadonly();
		iter.set(e);
	}

	public void add(String e) {
		checkReadonly();
		iter.add(e);
	}

	private void checkReadonly() {
		if (isCommitted) {
			throw new IllegalStateException(textFormatter.getIllegalStateStringOfCommittedMessage());
		}
		if (isSystemHeader) {
			throw new IllegalStateException("this is system header");
		}
	}
}
