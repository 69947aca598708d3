// Stand-in for the cache library's portable object format (com.tangosol.io.pof).
package com.tangosol.io.pof;

import java.io.IOException;

/**
 * Serializes a type that cannot implement PortableObject itself.
 */
public interface PofSerializer {
	void serialize(PofWriter out, Object o) throws IOException;

	Object deserialize(PofReader in) throws IOException;
}
