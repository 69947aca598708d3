/*
 * Converts index update actions into store actions and checks what they carry and where they go. A
 * dialog index keeps its key and partition and serialises its CallStateInfo as the value, while a
 * destroy carries no value. marshalByPartition sorts the actions into per-partition lists. The
 * second test pins the silent expiry chosen for each index type and action.
 */
package com.bea.wcp.sip.index;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.server.CallStateInfo;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class StoreIndexActionTest {

    @Test
    void dialogIndexLandsInPartitionOfItsTagAndTravelsSerialized() throws Exception {
        // A dialog id ending in an 8-hex-digit partition tag (as IDUtils.createTag writes it).
        Index dialog = new Index(Index.Type.DIALOG, "call-1|from|a9c0000001f");
        CallStateInfo info = new CallStateInfo("cs-1", "app");
        IndexUpdateAction add = new IndexUpdateAction(dialog, IndexActionType.Add, info);
        IndexUpdateAction destroy = new IndexUpdateAction(
            new Index(Index.Type.DIALOG, "call-2|from|00000002"), IndexActionType.Destroy, null);

        StoreIndexAction[] actions = StoreIndexAction.convertActions(new IndexUpdateAction[] {add, destroy});

        // The test expects partition 31 of 32 for this tag. The key equals a KeyIndex of the same
        // dialog index but not one of a transaction index with the same value, so the type is part
        // of the key.
        assertEquals(31, actions[0].getIndex().partition(32));
        assertEquals(new KeyIndex(dialog), actions[0].getIndex());
        assertNotEquals(new KeyIndex(new Index(Index.Type.TRANSACTION, dialog.getIndexValue())), actions[0].getIndex());
        // The value is the Java-serialised CallStateInfo, read back and compared by equals.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(actions[0].getValue()))) {
            assertEquals(info, in.readObject());
        }
        assertNull(actions[1].getValue());
        assertEquals(IndexActionType.Destroy, actions[1].getActionType());

        // With 4 partitions the add lands in slot 3 and the destroy, whose tag ends in 00000002,
        // in slot 2; slot 0 holds an empty list, not null.
        List<StoreIndexAction>[] byPartition = StoreIndexAction.marshalByPartition(actions, 4);
        assertEquals(List.of(actions[0]), byPartition[3]);
        assertEquals(List.of(actions[1]), byPartition[2]);
        assertTrue(byPartition[0].isEmpty());
    }

    @Test
    void silentExpiryDependsOnIndexTypeAndAction() throws Exception {
        CallStateInfo info = new CallStateInfo("cs-1", "app");
        IndexUpdateAction sasAdd = new IndexUpdateAction(new Index(Index.Type.GENERIC, "key"), IndexActionType.Add, info);
        sasAdd.setExpiration(1000);
        IndexUpdateAction sasForever = new IndexUpdateAction(new Index(Index.Type.GENERIC, "key2"), IndexActionType.Update, info);
        sasForever.setExpiration(Long.MAX_VALUE);
        IndexUpdateAction sasRemove = new IndexUpdateAction(new Index(Index.Type.GENERIC, "key"), IndexActionType.Remove, info);
        IndexUpdateAction txn = new IndexUpdateAction(new Index(Index.Type.TRANSACTION, "z9hG4bK1"), IndexActionType.Add, info);

        long before = System.currentTimeMillis();
        // An add with expiration 1000 is expected to give 6000, Long.MAX_VALUE is kept, and a
        // remove gives -1. A transaction index gets the current time plus 212000 ms, bracketed by
        // timestamps taken before and after the call.
        assertEquals(6000, StoreIndexAction.convertAction(sasAdd).getSilientExpires());
        assertEquals(Long.MAX_VALUE, StoreIndexAction.convertAction(sasForever).getSilientExpires());
        assertEquals(-1, StoreIndexAction.convertAction(sasRemove).getSilientExpires());
        long txnExpires = StoreIndexAction.convertAction(txn).getSilientExpires();
        assertTrue(txnExpires >= before + 212000 && txnExpires <= System.currentTimeMillis() + 212000);
    }
}
