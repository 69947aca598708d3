/*
 * Read-only Set view over a set of session objects. Queries unwrap adapter arguments before asking
 * the backing set, while toArray and iterator hand out wrapped sessions. Each mutator returns
 * false or does nothing, leaving the backing set untouched. The protocol string, null unless given
 * to the constructor, is passed on to the iterator.
 */
package com.bea.wcp.sip.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.sip.SipSession;

public class SessionSet implements Set, Serializable {

	private static final long serialVersionUID = 99485092601423505L;

	private final Set set;
	private String                   protocol = null;
	
	public SessionSet(Set set) {
		this.set = set;
	}
	
	public SessionSet(Set set, String proc) {
		this.set = set;
		this.protocol = proc;
	}

	public int size() {
		return this.set.size();
	}

	public boolean isEmpty() {
		return this.set.isEmpty();
	}

	/**
	 * Arguments that are neither kind of session adapter are reported absent without consulting
	 * the backing set.
	 */
	public boolean contains(Object o) {
		Object impl = getImpl(o);
		if (impl == null) {
			return false;
		} else {
			return this.set.contains(impl);
		}
	}

	/**
	 * One unrecognised element makes the whole answer false. An empty collection reaches the
	 * backing set as an empty list, which is always contained.
	 */
	public boolean containsAll(Collection c) {
		List impls = new ArrayList();		
		for (Object o : c) {
			Object impl = getImpl(o);
			if (impl == null) {
				return false;
			}
			impls.add(impl);
		}
		return this.set.containsAll(impls);
	}

	public Object[] toArray() {
		Object[] objs = this.set.toArray();
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof SipSession) {
				objs[i] = SipSessionAdapter.wrapImpl((SipSession) objs[i]);
			}
		}
		return objs;
	}

	public Object[] toArray(Object[] a) {
		Object[] array = this.set.toArray(a);
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof SipSession) {
				array[i] = SipSessionAdapter.wrapImpl((SipSession) array[i]);
			}
		}
		return array;
	}

	public Iterator iterator() {
		// The iterator walks a snapshot copy, so changes to the backing set after this call are
		// not seen.
		return new SipSessionIterator(new ArrayList(this.set), this.protocol, true);
	}

	public boolean remove(Object o) {
		// this set is read-only
		return false;
	}

	public void clear() {
		// this set is read-only
	}

	public boolean add(Object e) {
		return false;
	}

	public boolean addAll(Collection c) {
		return false;
	}

	public boolean retainAll(Collection c) {
		return false;
	}

	public boolean removeAll(Collection c) {
		return false;
	}

	/**
	 * A SipSessionAdapter is unwrapped to its impl, while a ConvergedHttpSessionAdapter is kept as
	 * the adapter itself, and that is what the backing set is queried with. Anything else, null
	 * included, yields null.
	 */
	private Object getImpl(Object o) {
		Object impl = null;
		if (o instanceof SipSessionAdapter) {
			impl = ((SipSessionAdapter) o).getImpl();
		} else if (o instanceof ConvergedHttpSessionAdapter) {
			impl = (ConvergedHttpSessionAdapter) o;
		}
		return impl;
	}
}
