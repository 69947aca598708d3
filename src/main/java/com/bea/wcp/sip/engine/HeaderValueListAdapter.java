/*
 * Exposes one header's string values as a List backed by the list passed in, so every write
 * changes that list. Before add, addAll and set delegate to the base class, the value type selects
 * a parser that checks each value, and a value that fails to parse throws before the list is
 * touched. Writes are refused when the message is committed, through the overridden
 * checkMessageReadonly, or when the header is a system header. Iterators and sublists carry the
 * same flags, so they enforce the same rules.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.header.HeaderValueList;
import com.bea.wcp.sip.engine.server.header.HeaderValueListIterator;
import com.bea.wcp.sip.i18n.EngineTextTextFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class HeaderValueListAdapter extends AbstractHeaderCollection<String>
		implements List<String> {
	private static final long serialVersionUID = -3652722729022626033L;
	private static final EngineTextTextFormatter textFormatter = new EngineTextTextFormatter();
	/**
	 * This flag is fixed at construction, so the adapter does not notice if the message is
	 * committed later.
	 */
	private final boolean isCommitted;
	private final List<String> list;
	private final String name;
	/**
	 * This selects the parser in checkType: 4 uses toAddress, 2 uses toInteger, and any other
	 * value is not parsed.
	 */
	private final int valueType;

	public HeaderValueListAdapter(boolean readOnly,boolean isCommitted, List<String> list,
			String name, int headerType) {
		// The base class gets no message properties, so the read-only check relies only on the
		// override below.
		super(readOnly);
		this.isCommitted=isCommitted;
		this.list = list;
		this.name = name;
		this.valueType = headerType;
	}

	@Override
	public boolean add(String e) {
		// If parsing throws, the exception escapes before super.add, leaving the list unchanged.
		if (checkType(valueType, e)) {
			return super.add(e);
		}
		return false;
	}

	@Override
	public boolean addAll(Collection<? extends String> c) {
		Collection<String> collection = (Collection<String>) c;
		// Every element is checked before any is added, so one bad value leaves the list
		// unchanged.
		if (checkCollection(valueType, collection)) {
			return super.addAll(collection);
		}
		return false;
	}

	@Override
	public boolean addAll(int index, Collection<? extends String> c) {
		Collection<String> collection = (Collection<String>) c;
		if (checkCollection(valueType, collection)) {
			return super.addAll(index, collection);
		}
		return false;
	}

	@Override
	public String set(int index, String element) {
		if (checkType(valueType, element)) {
			// A value is validated before the base class checks read-only status, so a malformed
			// value fails with the parser's exception even on a committed message.
			return super.set(index, element);
		}
		return null;
	}

	@Override
	public void add(int index, String element) {
		if (checkType(valueType, element)) {
			super.add(index, element);
		}
	}

	/**
	 * The plain iterator is the list iterator, so it too is wrapped with the value type and the
	 * read-only flags.
	 */
	@Override
	public Iterator<String> iterator() {
		return listIterator();
	}

	@Override
	public Object[] toArray() {
		return this.list.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return this.list.toArray(a);
	}

	public ListIterator<String> listIterator() {
		HeaderValueListIterator liter = new HeaderValueListIterator(
				this.list.listIterator(), this.valueType);
		// The iterator carries the value type, the committed flag and the system-header flag, so
		// changes made through it follow the same rules.
		return new HeaderValueListIteratorAdapter(this.isCommitted, liter,isSystemHeader);
	}

	public ListIterator<String> listIterator(int index) {
		HeaderValueListIterator liter = new HeaderValueListIterator(
				this.list.listIterator(index), this.valueType);
		return new HeaderValueListIteratorAdapter(this.isCommitted, liter,isSystemHeader);
	}

	@Override
	public List<String> subList(int fromIndex, int toIndex) {
		// The sublist is a view over the backing list's subList, so writes through it reach this
		// list, under the same flags.
		HeaderValueListAdapter subListAdapter = new HeaderValueListAdapter(
				this.isSystemHeader,this.isCommitted, this.list.subList(fromIndex, toIndex), this.name,
				this.valueType);
		return subListAdapter;
	}

	@Override
	public void checkMessageReadonly() {
		// A committed message refuses every write with IllegalStateException, whatever the
		// system-header flag says.
		if (this.isCommitted) {
			throw new IllegalStateException(
					textFormatter.getIllegalStateStringOfCommittedMessage());

		}
	}

	@Override
	protected String getImpl(Object o) {
		return (String) o;
	}

	@Override
	protected String wrapImpl(String impl) {
		return impl;
	}

	@Override
	protected Collection<String> getImplCollection(Collection<?> c) {
		// The conversion keeps order and duplicates; a non-String element throws
		// ClassCastException.
		List<String> temp = new ArrayList<String>();
		for (Object e : c) {
			temp.add(getImpl(e));
		}
		return temp;
	}

	@Override
	protected Collection<String> getCollection() {
		return this.list;
	}

	@Override
	protected List<String> getList() {
		return this.list;
	}

	// Parsing the value validates it; invalid values make the parser throw.
	private boolean checkType(int valueType, Object obj) {

		switch (valueType) {
		case 4:
			HeaderValueList.toAddress((String) obj);
			break;
		case 2:
			HeaderValueList.toInteger((String) obj);
			break;
		}
		return true;
	}

	/**
	 * Each value goes through checkType, which throws on the first one that does not parse.
	 */
	private boolean checkCollection(int valueType, Collection<String> c) {
		for (String s : c) {
			if (checkType(valueType, s)) {

			}
		}
		return true;
	}
}
