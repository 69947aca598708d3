package com.bea.wcp.sip.index;

import com.bea.wcp.sip.engine.server.CallStateInfo;

import java.io.Serializable;

/**
 * The type associated with an external index update.
 */
public class IndexUpdateAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private Index index;
	private CallStateInfo value;
	private IndexActionType actionType;
	/**
	 * Stays -1 unless it is set. For a GENERIC Add or Update, StoreIndexAction.convertAction uses
	 * it as the base of the silent expiry.
	 */
	private long expiration = -1;
	/**
	 * @param theIndex The index key and value pair
	 * @param type
	 * @param theValue the call state info that corresponds to the key
	 * @throws NullPointerException if index or type are null
	 */
	public IndexUpdateAction(Index theIndex, IndexActionType type, CallStateInfo theValue) {
		// value may be null, and equals and hashCode both handle that case.
		if (theIndex == null || type == null) {
			throw new NullPointerException("Index and Type can not be null");
		}
		this.index = theIndex;
		this.actionType = type;
		this.value = theValue;
	}
	
	/**
	 * @return The call state info associated with an index
	 */
	public CallStateInfo getValue() {
		return value;
	}

	/**
	 * @return The <code>Index</code> key value pair
	 */
	public Index getIndex() {
		return index;
	}
	
	/**
	 * String representation of action
	 */
	public String toString() {
		return "Action: " + index + "," + actionType + "," + value;
	}
	
	/**
	 * Getter for action type
	 * @return The type of action requested
	 */
	public IndexActionType getActionType() {
		return actionType;
	}

    public void  setActionType(IndexActionType type) {
       actionType = type;
    }
    public long getExpiration() {
        return expiration;
    }

    public void  setExpiration(long expiration) {
       this.expiration = expiration;
    }

    /**
     * Compares only the index and the value. actionType and expiration are ignored, so an Add and
     * a Remove for the same pair are equal.
     */
    public boolean equals(Object obj) {
    	if (obj instanceof IndexUpdateAction) {
    		IndexUpdateAction otherAction = (IndexUpdateAction) obj;
    		if (this.index.equals(otherAction.getIndex())) {
    			if ((this.value == null) && (otherAction.getValue() == null)) {
    			    return true;
    			}
    			else if (this.value != null) {
    			    return ((this.value.equals(otherAction.getValue())));
                }
    			else {
    				return false;
    			}
    		}
    		else {
    			return false;
    		}
    	}
    	return false;
    }
    
    public int hashCode() {
    	int result = 31*index.hashCode();
    	if (value != null) {
    	   result += value.hashCode();
    	}
    	return result;
    }
}
