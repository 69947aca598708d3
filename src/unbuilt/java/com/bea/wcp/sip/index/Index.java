package com.bea.wcp.sip.index;

import java.io.Serializable;

/**
 * Index for a Key. This class is immutable.
 */
public class Index implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Type       type;
    private final String     value;

    public static enum Type {
        DIALOG,
        TRANSACTION
    };
    
    /**
     * Create new Index.
     */
    public Index(Type theType, String index) {

        // Every method dereferences both fields, so nulls are rejected here rather than failing
        // later in hashCode, equals or toString.
        if(theType == null || index == null) {
            throw new NullPointerException("Neither type nor index can be null");
        }

        this.type = theType;
        this.value = index;
    }


    /**
     * Get Index type for this Index.
     * @return Type of this index
     * @see Type
     */
    public Type getType() {
        return this.type;
    }


    /**
     * Get value of this Index.
     */
    public String getIndexValue() {
        return this.value;
    }

    /**
     * Return hash code value for this Index.
     */
    @Override
    public int hashCode() {
        // Mixes the type into the hash so a DIALOG and a TRANSACTION index with the same value
        // usually land in different buckets.
        return 31 * type.hashCode() + value.hashCode(); 
    }
    
    /**
     * Check if this Index is equal to another Index.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;            
        }
        
        // Exact class match rather than instanceof, so a subclass instance is never equal to a
        // plain Index and equals stays symmetric.
        if(!o.getClass().equals(this.getClass())) {
            return false;
        }
        
        Index in = (Index) o;

        // Enum constants are singletons, so identity comparison is enough for the type.
        return type == in.getType() && value.equals(in.getIndexValue());
        
    }

    /**
     * String presentation of this Index.
     */
    @Override
    public String toString() {
        return "Index[" + type + "/" + value + "]";
    }

}
