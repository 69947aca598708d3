package com.bea.wcp.sip.index;

import com.bea.wcp.sip.store.KeyLongs;
import com.bea.wcp.sip.util.Hash;

import java.util.ArrayList;
import java.util.List;

/**
 * KeyIndex connects the application level key Index to the
 * store <code>Key</code> type
 * @see Index
 */
public class KeyIndex extends KeyLongs {

	private final int partitionBase;

	/**
	 * @param index the index value used to generate a long key
	 */
	public KeyIndex(Index index) {
		// The key is a hash of the type name followed by the index value, so the same value under
		// different types gives distinct keys.
		super(Hash.djb128(index.getType() + index.getIndexValue()));
		// The partition comes from the last characters of the value, not from the key hash that
		// KeyLongs.partition would use.
		this.partitionBase = extractPartition(index.getIndexValue());
	}
	
	/**
	 * @param ids The long values used for a key
	 * @param thePartition The integer associated with the above key
	 */
	public KeyIndex(long[] ids, int thePartition) {
		super(ids);
		this.partitionBase = thePartition;
	}
	   
    /**
     * @param partitions total number of partitions
     */
    @Override
    public int partition(int partitions) {
    	// The result lies in 0..partitions-1 whenever partitionBase is non-negative, which
    	// extractPartition guarantees.
    	return partitionBase % partitions;
    }

    public int getPartitionBase() {
    	return partitionBase;
    }
	
	public String toString() {
		return "IndexKey: " + super.toString() + "partition:"+partitionBase;
	}

	
	/**
	 * Reads up to the last 8 characters as hex digits. For example, a value ending in "0000001f"
	 * gives 0x1f = 31. A shorter string uses all its characters, and an empty string gives 0.
	 */
	private int extractPartition(String index) {
		int charArrayLength = 8;
		int srcBegin = index.length() - charArrayLength;
		if (srcBegin < 0) {
			srcBegin = 0;
			charArrayLength = index.length();
		}
		char [] chars = new char[charArrayLength];
		index.getChars(srcBegin, index.length(), chars, 0);
		int hash = 0;
		for (int i=0; i < chars.length; i++) {
			int temp = Character.digit(chars[i], 16);
                        //non-hex characters may appear at the end, such as astb:3111?%5Bw:45; use their raw char value.
			if (temp == -1) {
			   temp = chars[i];
			}
			hash = (hash * 16) + temp;
		}
		// The accumulation can overflow int, so the sign bit is cleared to keep the result
		// non-negative.
		return hash & 0x7fffffff;
	}

    /**
     * Returns an array of <code>List</code> for each partition from
     * a list of keys.
     * The order of the lists is based on the partition id.
     * @param indexKeys
     * @return Array of list of keys per partition
     */
    public static List<KeyIndex>[] marshalByPartition(KeyIndex[] indexKeys, int partitionSize) {
    	// partitionSize must be positive. There is one list per partition id, and a list stays
    	// empty when no key maps to it.
    	List<KeyIndex> deltaPartitions[] = new List[partitionSize];
    	for (int i=0; i<deltaPartitions.length; i++) {
    		deltaPartitions[i] = new ArrayList<KeyIndex>(1); 
    	}
    	for (KeyIndex index: indexKeys) {
    		int partitionId = index.partition(partitionSize);
    		deltaPartitions[partitionId].add(index);
    	}
    	return deltaPartitions;
    }
    
	public static KeyIndex[] convertToKeys(final Index[] indexValues) {
		KeyIndex keys[] = new KeyIndex[indexValues.length];
		for (int i=0; i < indexValues.length; i++) {
			keys[i] = new KeyIndex(indexValues[i]);
		}
		return keys;
	}
}
