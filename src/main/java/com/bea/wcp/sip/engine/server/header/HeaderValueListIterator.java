/*
 * Wraps a list iterator over stored header value objects so that callers read and write plain
 * strings. next and previous return each value's toString. set and add parse the string back into
 * an address or an Integer according to the header's value type. Moves and removals pass straight
 * through to the wrapped iterator.
 */
package com.bea.wcp.sip.engine.server.header;

import com.bea.wcp.sip.engine.server.AddressImpl;

import java.util.ListIterator;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;

/**
 * ListIterator over header values that returns them as strings and converts
 * strings back to the header's value type on set and add.
 */
public class HeaderValueListIterator implements ListIterator {

    private final ListIterator iter;
    private final int valueType;

    public HeaderValueListIterator(ListIterator iter, int valueType) {
        this.iter = iter;
        this.valueType = valueType;
    }

    /**
     * Shares the wrapped iterator instead of copying it, so moving either instance moves both.
     */
    public HeaderValueListIterator(HeaderValueListIterator hiter) {
        this.iter = hiter.iter;
        this.valueType = hiter.valueType;
    }

    public boolean hasNext() {
        return iter.hasNext();
    }

    public Object next() {
        return iter.next().toString();
    }

    public boolean hasPrevious() {
        return iter.hasPrevious();
    }

    public Object previous() {
        return iter.previous().toString();
    }

    public int nextIndex() {
        return iter.nextIndex();
    }

    public int previousIndex() {
        return iter.previousIndex();
    }

    public void remove() {
        iter.remove();
    }

    /**
     * For the address and integer types, a non-String argument fails the cast with
     * ClassCastException; other types store the object unchanged.
     */
    public void set(Object obj) {
        // 4: address value, 2: integer value
        if (valueType == 4)
            iter.set(toAddress((String) obj));
        else if (valueType == 2)
            iter.set(toInteger((String) obj));
        else
            iter.set(obj);
    }

    public void add(Object obj) {
        // 4: address value, 2: integer value
        if (valueType == 4)
            iter.add(toAddress((String) obj));
        else if (valueType == 2)
            iter.add(toInteger((String) obj));
        else
            iter.add(obj);
    }

    /**
     * Parse failures are rethrown as IllegalArgumentException, so callers see one exception type
     * for a bad address and for a bad integer such as "abc".
     */
    protected Address toAddress(String addr) {
        try {
            return new AddressImpl(addr, true);
        } catch (ServletParseException e) {
            throw new IllegalArgumentException("invalid address format: "
                    + addr);
        }
    }

    protected Integer toInteger(String integer) {
        try {
            return new Integer(integer);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid integer format: "
                    + integer);
        }
    }

}
