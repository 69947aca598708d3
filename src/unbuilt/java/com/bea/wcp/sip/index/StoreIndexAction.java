package com.bea.wcp.sip.index;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal Action that executes action on indexes with
 * serialized data.
 *
 */
public class StoreIndexAction implements Serializable {
    /* expiration of transaction indexes, in seconds */
    private static final int TRANSACTION_INDEX_EXPIRES = 212;
    private KeyIndex   index;
    private byte[]     value;     /* value of index */
        
	/**
	 * Absolute time in milliseconds; -1 means no expiration was set. convertAction sets it only
	 * for TRANSACTION indexes.
	 */
	private long   silientExpires = -1;/* silient expiration*/
	
	
    public StoreIndexAction(KeyIndex theIndex, byte[] theValue) {        

        if(theIndex == null) {
            throw new NullPointerException("Index key can not be null");
        }

        this.index = theIndex;
        this.value = theValue;
    }


	public void setSilientExpires(long expires) {
		this.silientExpires = expires;
	}
	
    /**
     * 
     * @return The index
     * @see KeyIndex
     */
    public KeyIndex getIndex() {
        return index;
    }


    /**
     * 
     * @return Serialized value
     */
    public byte[] getValue() {
        return value;
    }


	public long getSilientExpires() {
		return silientExpires;
	}


    /**
     * Compute partition associated with this index.
     * @param partitionSize
     * @return partition Id
     */
    public int computePartitionId(int partitionSize) {
        return index.partition(partitionSize);
    }
    

    /**
     * String presentation.
     */
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("Index:").
    		append(getIndex()).append(", ");
    	sb.append("SilientExpiration:").
			append(silientExpires).append(", ");
    	sb.append("Value:").
			append(value);
    	return sb.toString();
    }

    
	/*-*************************************************
	 * Helper methods for converting actions.
	 *===================================================
	 */
	public static StoreIndexAction convertAction(IndexUpdateAction action) throws IOException {

		byte[] value = null;

		// A null value is kept as a null byte array, not as a serialized null object.
		if(action.getValue() != null) {
					
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(action.getValue());		
            // Closing flushes the object stream's buffered data, so toByteArray must come after
            // close or the bytes may be incomplete.
            os.close();
            value = bos.toByteArray();
		}		
		
        KeyIndex key = new KeyIndex(action.getIndex());
        StoreIndexAction storeAction = new StoreIndexAction(key, value);        
        if (action.getIndex().getType() == Index.Type.TRANSACTION) {
        	// For example, a current time of 1000000 ms gives 1000000 + 212 * 1000 = 1212000 ms.
        	// The 1000L literal keeps the multiplication in long arithmetic.
        	long expiration = System.currentTimeMillis() + TRANSACTION_INDEX_EXPIRES * 1000L;
        	storeAction.setSilientExpires(expiration);
        }		        
		
		return storeAction;
	}


	/**
	 * Convert each action to its store form.
	 * @param actions
	 * @return
	 * @throws IOException
	 */
	public static StoreIndexAction[] convertActions(IndexUpdateAction[] actions) throws IOException {
		
		// The output keeps the input order, one entry per action. An IOException from any action
		// aborts the whole conversion.
		StoreIndexAction[] deltaArray = new StoreIndexAction[actions.length];
		//Convert generic actions
		for(int i=0; i < actions.length; i++) {
			IndexUpdateAction action = actions[i];
			deltaArray[i] = StoreIndexAction.convertAction(action);
		}
		return deltaArray;
	}

	/**
	 * Organize deltas by partition
	 * @param deltaArray
	 * @return List of serialized deltas ordered by partition id
	 */
	public static List<StoreIndexAction>[] marshalByPartition(
			StoreIndexAction[] deltaArray,int partitionSize) {

		// Generic arrays cannot be created directly, hence the raw, unchecked array. Every slot
		// gets a list, so a partition with no deltas yields an empty list, never null.
		List<StoreIndexAction>[] deltaPartitions = new List[partitionSize];
		for(int i=0; i < deltaPartitions.length; i++) {
			deltaPartitions[i] = new ArrayList<StoreIndexAction>(1);
		}

		//Add each delta to appropriate partition
		for(StoreIndexAction delta : deltaArray) {
			// The id must fall within 0 to partitionSize - 1, or the array access throws. Within
			// each partition, deltas keep their input order.
			int partitionId = delta.computePartitionId(partitionSize);
			deltaPartitions[partitionId].add(delta);
		}
		return deltaPartitions;
	}
    
}
