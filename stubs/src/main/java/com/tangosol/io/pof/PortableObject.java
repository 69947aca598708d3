// Stand-in for the cache library's portable object format (com.tangosol.io.pof).
package com.tangosol.io.pof;

import java.io.IOException;

/**
 * An object that reads and writes itself through indexed POF properties.
 */
public interface PortableObject {
	void readExternal(PofReader in) throws IOException;

	void writeExternal(PofWriter out) throws IOException;
}
