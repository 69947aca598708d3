/*
 * Presents a list of stored header value objects as a list of strings. Reads return each stored
 * object's toString, while writes and most lookups first convert the string with toListValue
 * according to valueType: type 2 becomes an Integer, type 4 an Address, and anything else stays a
 * String. Iterators and sublists wrap the backing list and carry the same valueType, so they
 * convert the same way. Malformed numbers or addresses surface as IllegalArgumentException.
 */
package com.bea.wcp.sip.engine.server.header;

import com.bea.wcp.sip.engine.server.AddressImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;

public class HeaderValueList implements List<String> {
    /**
     * Backing list, used directly rather than copied; its elements are the converted objects, not
     * strings.
     */
    final private List list;
    final private int valueType;

    public HeaderValueList(List list,
                           int valueType) {
        this.list = list;
        this.valueType = valueType;
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public boolean contains(Object obj) {
        // Compares string forms, unlike indexOf and remove, which convert the argument and rely on
        // the stored type's equals.
        for (Object objInList : list) {
            if (objInList.toString().equals((String)obj)) {
                return true;
            }
        }
        return false;
    }

    public Iterator<String> iterator() {
        return new HeaderValueListIterator(list.listIterator(), valueType);
    }

    /**
     * These return the string forms of the stored objects.
     */
    public Object[] toArray() {
        return getListValues(valueType, list).toArray();
    }

    public <T> T[] toArray(T[] a) {
        return getListValues(valueType, list).toArray(a);
    }

    /**
     * With valueType 2, add("5") stores Integer 5 and get then returns "5"; add("x") throws
     * IllegalArgumentException with message "invalid integer format: x", and the backing list is
     * unchanged.
     */
    public boolean add(String e) {
        Object obj = toListValue(valueType, e);
        return list.add(obj);
    }

    public boolean remove(Object e) {
        Object obj = toListValue(valueType, (String)e);
        return list.remove(obj);
    }

    public boolean containsAll(Collection<?> c) {
        List<String> strValues = getListValues(valueType, list);
        return strValues.containsAll(c);
    }

    public boolean addAll(Collection<? extends String> c) {
        return list.addAll(toListValues(valueType, c));
    }

    public boolean addAll(int index, Collection<? extends String> c) {
        return list.addAll(index, toListValues(valueType, c));
    }

    public boolean removeAll(Collection<?> c) {
        // Each element is converted through its string form first, so removal matches stored
        // objects by equals after conversion.
        return list.removeAll(toListValues(valueType, c));
    }

    public boolean retainAll(Collection<?> c) {
        return list.retainAll(toListValues(valueType, c));
    }

    public void clear() {
        list.clear();
    }

    public String get(int index) {
        return list.get(index).toString();
    }

    public String set(int index, String element) {
        Object listValue = toListValue(valueType, element);
        Object oldObj = list.set(index, listValue);
        // A null stored element yields null instead of a string.
        if (oldObj != null) {
            return oldObj.toString();
        }
        return null;
    }

    public void add(int index, String element) {
        Object listValue = toListValue(valueType, element);
        list.add(index, listValue);
    }

    public String remove(int index) {
        Object oldObj = list.remove(index);
        if (oldObj != null) {
            return oldObj.toString();
        }
        return null;
    }

    public int indexOf(Object obj) {
        Object listValue = toListValue(valueType, (String)obj);
        return list.indexOf(listValue);
    }

    public int lastIndexOf(Object obj) {
        Object listValue = toListValue(valueType, (String)obj);
        return list.lastIndexOf(listValue);
    }

    public ListIterator<String> listIterator() {
        return new HeaderValueListIterator(list.listIterator(), valueType);
    }

    public ListIterator<String> listIterator(int index) {
        return new HeaderValueListIterator(list.listIterator(index), valueType);
    }

    public List<String> subList(int fromIndex, int toIndex) {
        // Wraps the backing list's sublist with the same valueType, so writes through it convert
        // the same way.
        return new HeaderValueList(list.subList(fromIndex, toIndex), valueType);
    }

    public static Address toAddress(String addr) {
        AddressImpl addrImpl = null;
        try {
            addrImpl = new AddressImpl(addr, true);
            return addrImpl;
        } catch (ServletParseException e) {
            // The parse exception is replaced by one carrying only the input text; its cause is
            // not attached.
            throw new IllegalArgumentException("invalid address format: " + addr);
        }
    }

    public static Integer toInteger(String integer) {
        try {
            return new Integer(integer);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid integer format: " + integer);
        }
    }

    protected List<String> getListValues(int valueType, List list) {
        List<String> strValues = new ArrayList<String>();
        for (Object obj : list) {
            strValues.add(obj.toString());
        }
        return strValues;
    }

    protected Object toListValue(int valueType, String value) {
        Object obj = value;
        switch (valueType) {
            // numeric header value
            case 2:
                obj = toInteger((String)obj);
                break;
            // address header value
            case 4:
                obj = toAddress((String)obj);
                break;
            default:
                break;
        }
        return obj;
    }

    protected List toListValues(int valueType, Collection<?> collec) {
        List list = new ArrayList();
        for (Object obj : collec) {
            // Each element is turned into a string with toString before conversion, so any object
            // type is accepted as long as its string form parses for the valueType.
            list.add(toListValue(valueType, obj.toString()));
        }
        return list;
    }

}
