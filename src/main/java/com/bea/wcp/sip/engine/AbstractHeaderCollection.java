/*
 * Presents a message header's values as a java.util.Collection by delegating each call to a
 * backing collection that the subclass supplies. Arguments pass through getImpl or
 * getImplCollection before they reach that collection, and elements read back out pass through
 * wrapImpl. Every mutator first calls checkReadonly, so a committed message or a system header
 * rejects the change before any element is converted. The index-based list methods go through
 * getList, which throws UnsupportedOperationException unless a subclass overrides it.
 */
package com.bea.wcp.sip.engine;

import java.util.Collection;
import java.util.List;

public abstract class AbstractHeaderCollection<T> extends MessageComponentAdapter
		implements Collection<T> {
	private static final long serialVersionUID = 2436327909041690767L;
	/**
	 * When true, every mutating call fails in checkReadonly with IllegalStateException, after the
	 * message check has passed.
	 */
	protected final boolean isSystemHeader;

	/**
	 * Passes null message properties to the superclass, for header collections that are not tied
	 * to a message's properties.
	 */
	public AbstractHeaderCollection(boolean readOnly) {
		super(null);

		this.isSystemHeader = readOnly;
	}

	public AbstractHeaderCollection(SipServletMessageAdapter.MessageProperties msgPro, boolean readOnly) {
		super(msgPro);

		this.isSystemHeader = readOnly;
	}

	@Override
	public int size() {
		return getCollection().size();
	}

	@Override
	public boolean isEmpty() {
		return getCollection().isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		T impl = getImpl(o);
		// If the argument cannot be converted, the answer is false and the backing collection is
		// never consulted.
		if (impl == null) {
			return false;
		}

		return getCollection().contains(impl);
	}

	@Override
	public boolean add(T e) {
		checkReadonly();
		T impl = getImpl(e);
		// A null conversion leaves the collection unchanged and reports false rather than
		// throwing.
		if (impl == null) {
			return false;
		}

		return getCollection().add(impl);
	}

	@Override
	public boolean remove(Object o) {
		checkReadonly();

		T impl = getImpl(o);
		if (impl == null) {
			return false;
		}

		return getCollection().remove(impl);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		// Unlike the mutating bulk methods, this passes the converted collection on without a null
		// check.
		Collection<T> temp = getImplCollection(c);
		return getCollection().containsAll(temp);
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		checkReadonly();
		Collection<T> temp = getImplCollection(c);
		// A null converted collection leaves the backing collection unchanged and reports false.
		if (temp == null) {
			return false;
		}

		return getCollection().addAll(temp);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		checkReadonly();

		Collection<T> temp = getImplCollection(c);
		if (temp == null) {
			return false;
		}

		return getCollection().removeAll(temp);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		checkReadonly();

		Collection<T> temp = getImplCollection(c);
		// A null here returns false and keeps every element, so nothing is removed.
		if (temp == null) {
			return false;
		}

		return getCollection().retainAll(temp);
	}

	@Override
	public void clear() {
		checkReadonly();

		getCollection().clear();
	}

	public boolean addAll(int index, Collection<? extends T> c) {
		checkReadonly();
		Collection<T> temp = getImplCollection(c);
		if (temp == null) {
			return false;
		}

		return getList().addAll(index, temp);
	}

	public T get(int index) {
		// This works only in subclasses that override getList; otherwise it throws
		// UnsupportedOperationException.
		return wrapImpl(getList().get(index));
	}

	public T set(int index, T element) {
		checkReadonly();
		T impl = getImpl(element);
		// A null conversion returns null and leaves the element at the index in place.
		if (impl == null) {
			return null;
		}

		return wrapImpl(getList().set(index, impl));
	}

	public void add(int index, T element) {
		checkReadonly();

		T impl = getImpl(element);
		// A null conversion is ignored without any signal to the caller.
		if (impl != null) {
			getList().add(index, getImpl(impl));
		}
	}

	public T remove(int index) {
		// The read-only check runs before the removal, so a rejected call leaves the list intact.
		checkReadonly();
		return wrapImpl(getList().remove(index));
	}

	public int indexOf(Object o) {
		T impl = getImpl(o);
		if (impl == null) {
			return -1;
		}

		return getList().indexOf(impl);
	}

	public int lastIndexOf(Object o) {
		T impl = getImpl(o);
		if (impl == null) {
			return -1;
		}

		return getList().lastIndexOf(impl);
	}

	protected void checkReadonly() {
		// The message check runs first, so a committed message reports that error before the
		// system-header error.
		checkMessageReadonly();

		if (isSystemHeader)
			throw new IllegalStateException("this is system header");
	}

	protected abstract T getImpl(Object o);

	protected abstract T wrapImpl(T impl);

	protected abstract Collection<T> getImplCollection(Collection<?> c);

	protected abstract Collection<T> getCollection();

	/**
	 * The default has no list to offer, so every index-based method above fails unless a subclass
	 * overrides this.
	 */
	protected List<T> getList() {
		throw new UnsupportedOperationException();
	}
}
