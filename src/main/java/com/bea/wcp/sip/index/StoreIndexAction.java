/*
 * Turns application-level index updates into store-level actions. convertAction hashes the Index
 * into a KeyIndex, serializes any CallStateInfo value to bytes, copies the action type and derives
 * a silent expiration time; marshalByPartition then groups the results by the key's partition. The
 * silent expiration depends on the index type, and the delay added to generic indexes comes from a
 * system property read once at class load.
 */
package com.bea.wcp.sip.index;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StoreIndexAction implements Serializable {

    private static final int TRANSACTION_INDEX_EXPIRES = 201 + 11;
    private static int SAS_INDEX_KEY_DELAY_MilliSecond;

    static {
        // The property is in seconds, so a value such as "10" becomes 10000 ms, and an unparseable
        // value falls back to 5 seconds.
        String sasIndexKeyDelaySec = System.getProperty("wlss.indexkey.expires.delay", "5");
        int sasIndexDelaySec;
        try {
            sasIndexDelaySec = Integer.parseInt(sasIndexKeyDelaySec);
        }
        catch (NumberFormatException ex) {
            sasIndexDelaySec = 5;
        }

        SAS_INDEX_KEY_DELAY_MilliSecond = sasIndexDelaySec * 1000;
    }

    private KeyIndex index;
    /**
     * -1 means no silent expiration; convertAction sets one only for transaction indexes and for
     * generic Add or Update actions.
     */
    private long silentExpires = -1;
    private IndexActionType actionType;
    private byte[] deltaData;

    public StoreIndexAction(KeyIndex theIndex, byte[] theValue) {
        if (theIndex == null) {
            throw new NullPointerException("Index key can not be null");
        }
        this.index = theIndex;
        this.deltaData = theValue;
        // A null value defaults the action to Destroy, otherwise to Add; convertAction overwrites
        // this with the original action's type.
        if (theValue != null) {
            actionType = IndexActionType.Add;
        }
        else {
            actionType = IndexActionType.Destroy;
        }
    }

    public void setSilientExpires(long expires) {
        this.silentExpires = expires;
    }


    public KeyIndex getIndex() {
        return index;
    }

    public byte[] getValue() {
        return deltaData;
    }

    public long getSilientExpires() {
        return silentExpires;
    }

    public int computePartitionId(int partitionSize) {
        return index.partition(partitionSize);
    }

    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("Index:").append(getIndex()).append(", ");
    	sb.append("Type:").append(actionType).append(",");
    	sb.append("SilientExpiration:").append(silentExpires).append(", ");
    	sb.append("Value:").append(deltaData);
    	return sb.toString();
    }

    /**
     * @return The type of action requested
     */
    public IndexActionType getActionType() {
        return actionType;
    }

    public void setActionType(IndexActionType type) {
        actionType = type;
    }

    public static StoreIndexAction convertAction(IndexUpdateAction action) throws IOException {
        Index actionIndex = action.getIndex();
        KeyIndex key = new KeyIndex(actionIndex);
        byte[] value = null;
        // A null value stays null; otherwise the value travels serialized.
        if (action.getValue() != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(action.getValue());
            os.close();
            value = bos.toByteArray();
        }
        StoreIndexAction storeAction = new StoreIndexAction(key, value);
        IndexActionType actionType = action.getActionType();
        storeAction.setActionType(actionType);
        Index.Type indexType = actionIndex.getType();
        if (indexType == Index.Type.TRANSACTION) {
            // Transaction indexes ignore the action's own expiration and expire a fixed time after
            // conversion, whatever the action type.
            long expiration = System.currentTimeMillis() + TRANSACTION_INDEX_EXPIRES * 1000;    // 212 seconds
            storeAction.setSilientExpires(expiration);
        }
        else if (indexType == Index.Type.GENERIC && (actionType == IndexActionType.Add ||
                IndexActionType.Update == actionType)) {
            long expiration = action.getExpiration();
            // Long.MAX_VALUE is kept as is so that adding the delay cannot wrap it negative;
            // otherwise, with the default delay, an expiration of 1000000 becomes 1005000.
            if (Long.MAX_VALUE != expiration) {
                expiration += SAS_INDEX_KEY_DELAY_MilliSecond;  // 5 seconds by default
            }
            storeAction.setSilientExpires(expiration);
        }
        // Dialog indexes, and generic Remove or Destroy actions, reach this point with
        // silentExpires still -1.
        return storeAction;
    }

    public static StoreIndexAction[] convertActions(IndexUpdateAction[] actions) throws IOException {
        StoreIndexAction[] storeActions = new StoreIndexAction[actions.length];
        for (int i = 0; i < actions.length; i++) {
            storeActions[i] = convertAction(actions[i]);
        }

        return storeActions;
    }


    /**
     * partitionBase is non-negative, so for a positive partitionSize each id is in range. Every
     * partition gets a list, empty if no action maps to it, and actions keep their input order
     * within a list.
     */
    public static List<StoreIndexAction>[] marshalByPartition(StoreIndexAction[] deltaArray, int partitionSize) {
    	List<StoreIndexAction> deltaPartitions[] = new List[partitionSize];
    	for (int i=0; i<deltaPartitions.length; i++) {
    		deltaPartitions[i] = new ArrayList<StoreIndexAction>(1); 
    	}
    	for (StoreIndexAction delta: deltaArray) {
    		int partitionId = delta.computePartitionId(partitionSize);
    		deltaPartitions[partitionId].add(delta);
    	}
    	return deltaPartitions;
    }
}
