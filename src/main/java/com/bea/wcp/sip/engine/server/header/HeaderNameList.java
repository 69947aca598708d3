/*
 * Keeps header names in a lower-case form and shows them in print form. get, and the list
 * iterator's next and previous, pass each stored entry through HeaderTypeUtils.getHeaderPrintName.
 * contains, indexOf and lastIndexOf convert the query with getHeaderLowerName before searching.
 * Entries are stored exactly as given, so lookups match only entries already held in the lower
 * form that getHeaderLowerName produces.
 */
package com.bea.wcp.sip.engine.server.header;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Wraps a List implementation to map lower-case header names
 * to proper case.
 */
public class HeaderNameList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    /**
     * Copies the collection's entries unchanged; nothing here converts them to lower form.
     */
    public HeaderNameList(Collection<String> coll) {
        super(coll);
    }

    @Override
    public String get(int index) {
        String lowerName = super.get(index);
        return HeaderTypeUtils.getHeaderPrintName(lowerName);
    }

    @Override
    public boolean contains(Object obj) {
        if (obj instanceof String) {
            String name = (String)obj;
            String lowerName = HeaderTypeUtils.getHeaderLowerName(name);
            return super.contains(lowerName);
        }
        return false;
    }

    @Override
    public int indexOf(Object obj) {
        if (obj instanceof String) {
            String lowerName = HeaderTypeUtils.getHeaderLowerName((String)obj);
            return super.indexOf(lowerName);
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object obj) {
        if (obj instanceof String) {
            String lowerName = HeaderTypeUtils.getHeaderLowerName((String)obj);
            return super.lastIndexOf(lowerName);
        }
        return -1;
    }

    @Override
    public List<String> subList(int fromIndex, int toIndex) {
        // The range is copied into a new list, so changes made through the returned list do not
        // reach this one.
        return new HeaderNameList(super.subList(fromIndex, toIndex));
    }

    @Override
    public Iterator<String> iterator() {
        return new HeaderNameIterator(super.iterator());
    }

    @Override
    public ListIterator<String> listIterator() {
        return new HeaderNameListIterator(super.listIterator());
    }

    @Override
    public ListIterator<String> listIterator(int index) {
        return new HeaderNameListIterator(super.listIterator(index));
    }


    /**
     * Wraps a backing list iterator and delegates position, index and removal calls directly to
     * it.
     */
    public static class HeaderNameListIterator implements ListIterator<String> {
        final private ListIterator<String> listIter;

        public HeaderNameListIterator(ListIterator<String> iter) {
            listIter = iter;
        }

        public boolean hasPrevious() { return listIter.hasPrevious(); }
        public String previous() {
            String name = listIter.previous();
            return HeaderTypeUtils.getHeaderPrintName(name);
        }
        public int nextIndex() { return listIter.nextIndex(); }
        public int previousIndex() { return listIter.previousIndex(); }

        /**
         * set and add store the given string unchanged in the backing list; only next and previous
         * convert entries to print form.
         */
        public void set(String e) {
            listIter.set(e);
        }

        public void add(String e) {
            listIter.add(e);
        }

        public boolean hasNext() {
            return listIter.hasNext();
        }

        public String next() {
            String name = listIter.next();
            return HeaderTypeUtils.getHeaderPrintName(name);
        }

        public void remove() {
            listIter.remove();
        }
    }
}
