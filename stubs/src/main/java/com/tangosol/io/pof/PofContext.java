// Stand-in for the cache library's portable object format (com.tangosol.io.pof).
package com.tangosol.io.pof;

/**
 * Maps user type ids to classes.
 */
public interface PofContext {
	Class<?> getClass(int typeId);
}
