package com.bea.wcp.sip.index;

import java.io.Serializable;

/**
 * Action to execute on the Index.
 */

public class IndexUpdateAction implements Serializable {
 
    private static final long serialVersionUID = 1L;
    private Index        index;
    private Serializable value;


    /**
     * Create a new IndexUpdateAction.
     */
    public IndexUpdateAction(Index theIndex, Serializable theValue) {
        // Only the index is required; a null value is accepted and is later stored as a null byte
        // array.
        if(theIndex == null) {
            throw new NullPointerException("Index can not be null");
        }
        this.index = theIndex;
        this.value = theValue;
    }


    /**
     * Get the value used to update.
     */
    public Serializable getValue() {
        return value;
    }


    /**
     * Get the index for this Action.
     */
    public Index getIndex() {
        return index;
    }


    /**
     * String presentation for this Action.
     */
    @Override
    public String toString() {
        return "Action: " + index +"|" + value;
    }
}
