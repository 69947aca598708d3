package com.bea.wcp.sip.store;

import java.io.Serializable;

import weblogic.sip.storage.Key;

/**
 * Store Key that takes a long[] array as input.
 * The key association with a partition is from
 * the base class, this should be over-written if
 * a different policy is preferred.
 */
public class KeyLongs implements Key, Serializable {

	private final long[] key;

	public KeyLongs(final long[] key) {
        // This is checked only when assertions are enabled. toString and hashCode read key[0] and
        // key[1].
        assert(key != null && key.length == 2);
		// The array is stored without copying and getId returns it, so changes to it alter
		// equality and hashing.
		this.key = key;
	}

	public String toString() {
		return "{" + key[0] + "," + key[1] + "}";
	}

	public long[] getId() {
		return key;
	}

	public int partition(final int partitions) {
		// Masking to an unsigned value keeps the modulo non-negative. For example, a hashCode of
		// -1 becomes 4294967295, which gives 5 with 10 partitions.
		final long hash = this.hashCode() & 0xFFFFFFFFL;
		return (int)(hash % partitions);
		
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		// Any Key implementation whose id array has the same contents compares equal.
		if (o == null || !(o instanceof Key))
			return false;

		final long[] oKey = ((Key) o).getId();

		if (oKey == null || oKey.length != key.length)
			return false;

		for (int i = 0; i < key.length; i++) {
			if (key[i] != oKey[i]) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		int result = (int) (key[0] ^ (key[0] >>> 32));
		result = 29 * result + (int) (key[1] ^ (key[1] >>> 32));
		return result;
	}
}
