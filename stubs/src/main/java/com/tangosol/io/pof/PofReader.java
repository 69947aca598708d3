// Stand-in for the cache library's portable object format (com.tangosol.io.pof).
package com.tangosol.io.pof;

import java.io.IOException;

/**
 * Reads the indexed properties of one user type.
 */
public interface PofReader {
	String readString(int index) throws IOException;

	int readInt(int index) throws IOException;

	byte[] readByteArray(int index) throws IOException;

	Object readObject(int index) throws IOException;

	/** Reads what follows the last indexed property. */
	Object readRemainder() throws IOException;

	PofContext getPofContext();

	int getUserTypeId();
}
