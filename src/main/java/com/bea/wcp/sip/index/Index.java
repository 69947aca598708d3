package com.bea.wcp.sip.index;

import java.io.Serializable;

/**
 * A container for an <code>Index</code> Key and Value
 *<p>
 * Note that this object is immutable
 *</p>
 */
public class Index implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The categories for an index.
	 *@see KeyIndex
	 */
	public enum Type { GENERIC, DIALOG, TRANSACTION };

	private final Type type;
	private final String value;
	
	/**
	 * The constructor can fail if either the type or value is null
	 * @param theType The <code>Type</code> that this index falls into
	 * @param index The actual index for storage in the session container
	 * @throws NullPointerException as mentioned above
	 */
	public Index(Type theType, String index) {
		// Both fields are checked here so that hashCode and equals can use them without null
		// checks.
		if ((theType == null) || (index == null)) {
			throw new NullPointerException("Neither type nor index can be null");
		}
		type = theType;
		value = index;
	}

	/**
	 * Getter for the index's <code>Type</code>
	 * @return Index's Type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Getter for the string like index value.
	 * @return The string representation of the index
	 */
	public String getIndexValue() {
		return value;
	}

	/**
	 * Hashcode for <code>Index</code>
	 * @return hashcode based on the type and index value
	 */
	public int hashCode() {
		return (31 * type.hashCode()) + value.hashCode();
	}

	/**
	 * Equality for <code>Index</code>
	 * @return true if the type and index value are equal
	 */
	public boolean equals(Object o) {
		// Requires the exact same class, so an instance of a subclass never compares equal to a
		// plain Index.
		if (o == null) {
			return false;
		}
		else if (o.getClass() != this.getClass()) {
			return false;
		}
		Index in = (Index) o;
		// Type is an enum, so an identity comparison is enough.
		return ((this.type == in.getType()) && (this.value.equals(in.getIndexValue())));
	}

	public String toString() {
		return "Index[" + type + "/" + value +"]";
	}

}
