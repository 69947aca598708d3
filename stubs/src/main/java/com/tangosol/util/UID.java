// Stand-in for the cache library's unique identifier (com.tangosol.util).
package com.tangosol.util;

import java.io.Serializable;
import java.util.UUID;

/**
 * An identifier unique across processes, such as that of a cluster member.
 */
public class UID implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UUID id;

	public UID() {
		this.id = UUID.randomUUID();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UID && ((UID) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id.toString();
	}
}
