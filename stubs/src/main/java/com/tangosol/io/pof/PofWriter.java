// Stand-in for the cache library's portable object format (com.tangosol.io.pof).
package com.tangosol.io.pof;

import java.io.IOException;

/**
 * Writes the indexed properties of one user type.
 */
public interface PofWriter {
	void writeString(int index, String value) throws IOException;

	void writeInt(int index, int value) throws IOException;

	void writeByteArray(int index, byte[] value) throws IOException;

	void writeObject(int index, Object value) throws IOException;

	/** Ends the user type; the remainder is what follows the last indexed property. */
	void writeRemainder(Object remainder) throws IOException;
}
