package com.bea.wcp.sip.index;

/**
 * Action types that can be associated with an index update.
 *@see IndexUpdateAction
 */
public enum IndexActionType {
	Add,		// New Index and Key
	Remove,		// Remove an existing Index and Key pair
	Destroy,	// Remove all values for the given Index
        /**
         * Update is handled like Add when StoreIndexAction sets a silent expiry for GENERIC
         * indexes.
         */
        Update      //change value for the given key

}
