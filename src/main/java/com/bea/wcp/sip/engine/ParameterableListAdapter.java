/*
 * Exposes a list of parameterable header values as a List whose elements come out wrapped and go
 * in unwrapped. Iterators, list iterators and sublists are built over the same backing list, with
 * the message properties, the system-header flag and the ParameterableProperties passed along.
 * Both toArray variants wrap each element, and getImpl turns incoming adapters back into
 * implementation objects for the collection operations of the base class.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.ParameterableImpl;
import com.bea.wcp.sip.engine.server.ParameterableProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.sip.Parameterable;

public class ParameterableListAdapter<T extends Parameterable>
		extends AbstractHeaderCollection<T> 
		implements List<T> {
	
	private static final long serialVersionUID = -2132119938322211619L;
	private final ParameterableProperties properties;
	private List<T> list;

   public ParameterableListAdapter(SipServletMessageAdapter.MessageProperties msgPro, List<T> list, 
		   boolean isSystemHeader, ParameterableProperties properties) {
		super(msgPro, isSystemHeader);
		this.properties = properties;
		this.list = list;
	}

	public Iterator<T> iterator() {
		return new ParameterableIteratorAdapter(getMessageProperties(),
				list.listIterator(), isSystemHeader, properties);
	}

   public Object[] toArray() {
	   Object[] array = list.toArray();
	   for (int i=0; i<array.length; i++) {
		   array[i] = wrapImpl((ParameterableImpl)array[i]);
	   }
	   return array;
	}

   @SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] a) {
		T[] array = list.toArray(a);   
		// Wrapping happens only when the first slot holds a Parameterable. An empty array, or one
		// whose first slot is null, is returned exactly as the backing list filled it.
		if (array.length != 0 && array[0] instanceof Parameterable) {
			for (int i=0; i<array.length; i++) {
			   // a larger array is null-terminated after the last element
			   if (array[i] != null) {
			      array[i] = (T) wrapImpl((ParameterableImpl)array[i]);
			   }
			}
		}
	   
      return array;
   }

    public ListIterator<T> listIterator() {
        return new ParameterableIteratorAdapter(getMessageProperties(),
                        list.listIterator(), isSystemHeader, properties);
    }

    public ListIterator<T> listIterator(int index) {
        return new ParameterableIteratorAdapter(getMessageProperties(),
                        list.listIterator(index), isSystemHeader, properties);
    }

    /**
     * The sublist is a view of the backing list, so changes made through the new adapter write
     * through to this list.
     */
    public List<T> subList(int fromIndex, int toIndex) {
        return new ParameterableListAdapter<T>(getMessageProperties(),
                        list.subList(fromIndex, toIndex), isSystemHeader, 
                        properties);
    }

	protected Collection<T> getImplCollection(Collection<?> c) {
		List<T> temp = new ArrayList<T>(); 
		for (Object e : c) {
			temp.add(getImpl(e));
		}      
		return temp;
	}

	/**
	 * An adapter is unwrapped to its impl, and an implementation object passes as is. Anything
	 * else, null included, raises ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	protected T getImpl(Object o) {
		if (o instanceof ParameterableAdapter) {
			return (T) ((ParameterableAdapter)o).getImpl();
		} else if (o instanceof ParameterableImpl) {
			return (T) o;
		} else {
			throw new ClassCastException();
		}
	}

	
	/**
	 * Chooses the wrapper by whether the element carries its own mutation properties. If it does,
	 * the list's ParameterableProperties are left out; otherwise they are passed.
	 */
	protected Parameterable wrapImpl(Parameterable impl) {
		ParameterableImpl paramImpl = (ParameterableImpl)impl;
		if (paramImpl.hasMutationProperties()){
			return ParameterableIteratorAdapter
			   .wrapImpl(getMessageProperties(), (ParameterableImpl)paramImpl);
		} else {
			return ParameterableIteratorAdapter
			   .wrapImpl(getMessageProperties(), (ParameterableImpl)paramImpl, 
					    properties);			
		}
	}

	protected List<T> getList() {
		return this.list;
	}

	protected Collection<T> getCollection() {
		return this.list;
	}
}
