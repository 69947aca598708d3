/*
 * Presents the Accept-Language locales of a message as a Set, backed by the List passed in, which
 * receives every write. Because that list can hold duplicates, add and addAll first check
 * membership through a HashSet copy of it. Iteration wraps the list's iterator together with the
 * message properties.
 */
package com.bea.wcp.sip.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AcceptLanguageSetAdapter extends AbstractHeaderCollection<Locale>
		implements Set<Locale> {
	private static final long serialVersionUID = -6976228474569229724L;
	private final List<Locale> list;

	public AcceptLanguageSetAdapter(List<Locale> languages, SipServletMessageAdapter.MessageProperties msgPro) {
		// The false flag means this is never treated as a system header, so only the message
		// read-only check can block writes.
		super(msgPro,false);
		this.list = languages;
	}

	@Override
	public Iterator<Locale> iterator() {
		return new HeaderIteratorAdapter<Locale>(getMessageProperties(),list.iterator());
	}

	@Override
	public Object[] toArray() {
		return this.list.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return this.list.toArray(a);
	}

	@Override
	public boolean add(Locale e) {
		// Each call copies the whole list into a set to test membership. With [en, fr], adding fr
		// returns false and the list stays unchanged.
		Set<Locale> localeSet = new HashSet<Locale>();
		localeSet.addAll(list);
		if (!localeSet.add(e)) {
			return false;
		}
		return super.add(e);
	}

	@Override
	public boolean addAll(Collection<? extends Locale> c) {
		Set<Locale> localeSet = new HashSet<Locale>();
		localeSet.addAll(list);
		// This returns false only when every locale in c is already present. Otherwise only the
		// locales not yet present are passed on to the superclass, each once.
		List<Locale> added = new ArrayList<Locale>();
		for (Locale l : c) {
			if (localeSet.add(l)) {
				added.add(l);
			}
		}
		if (added.isEmpty()) {
			return false;
		}
		return super.addAll(added);
	}

	@Override
	protected Locale getImpl(Object o) {
		// A non-Locale argument throws ClassCastException rather than yielding false. A null
		// argument becomes null, which the base class answers with false.
		return (Locale) o;
	}

	@Override
	protected Locale wrapImpl(Locale impl) {
		return impl;
	}

	@Override
	protected Collection<Locale> getImplCollection(Collection<?> c) {
		// Duplicates in the argument collapse here, so removeAll and retainAll see each locale
		// once.
		Set<Locale> set = new HashSet<Locale>();
		set.addAll((Collection<Locale>) c);
		return set;
	}

	@Override
	protected Collection<Locale> getCollection() {
		return this.list;
	}
}
