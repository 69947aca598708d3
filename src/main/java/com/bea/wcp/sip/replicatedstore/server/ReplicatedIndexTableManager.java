/*
 * Keeps an in-memory table from index keys to values, each with an optional expiration time held
 * in a heap-based timer queue, and passes each incoming change to the persistence manager. Changes
 * arrive through updateIndexTables, and handleExpiredTimers drops entries whose time has passed.
 * During a join, joinFinished resets the queue and starts tracking locally changed keys, so
 * mergeSponserIndexData skips sponsor entries for those keys and then stops tracking. Entries
 * received from a backup site carry that site's number and are scheduled only when activate makes
 * them local (site 0), or are removed by delete.
 */
package com.bea.wcp.sip.replicatedstore.server;

import com.bea.wcp.sip.index.KeyIndex;
import com.bea.wcp.sip.index.StoreIndexAction;
import com.bea.wcp.sip.store.PutModifiers;
import com.bea.wcp.sip.util.timer.HeapQueue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import weblogic.sip.storage.Key;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Replicated Index Table Manager. This class is not thread safe.
 */
public class ReplicatedIndexTableManager {
    private static final DebugCategory DEBUG = Debug.getCategory("wlss.ReplicatedStore");

    /**
     * Marker that tells index fetch data apart from other fetch responses; fetchIndexData sends it
     * and isIndexData checks it.
     */
    public static final int INDEX_DATA_VERSION = -1;

    private final PersistenceManager persistenceManager;

    private final Map<KeyIndex, IndexInfo> indexTable;

    /**
     * Not final because joinFinished replaces it with a fresh queue.
     */
    private HeapQueue queue;

    /**
     * Null except between joinFinished and mergeSponserIndexData; holds the keys changed in that
     * window.
     */
    private Set<KeyIndex> modifyTracker;

    public ReplicatedIndexTableManager(PersistenceManager pMgr) {
        indexTable = new HashMap<KeyIndex, IndexInfo>();
        queue = new HeapQueue();
        persistenceManager = pMgr;
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Initialize Replicated Index Table Manager.");
        }
    }

    public void joinFinished(JoinResponse res) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Prepare for join with response :" + res);
        }
        // The backing array is sized to the length reported in the join response, with slot 0 left
        // null.
        IndexInfo[] arr = new IndexInfo[res.indexHeapQueueInternalLength];
        arr[0] = null;
        queue = new HeapQueue(arr, 0);
        modifyTracker = new HashSet<KeyIndex>();
    }

    public void updateIndexTables(StoreIndexAction[] deltaArray, long time, PutModifiers flags) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Update Index table by " + toString(deltaArray) + " call state expiration: "
                    + time + " put modifier: " + flags);
        }
        // A null array changes nothing, not even the persistence manager.
        if (deltaArray == null) {
            return;
        }
        for (StoreIndexAction action : deltaArray) {
            // Every action is persisted first, removals included.
            persistenceManager.put(action.getIndex(), action.getValue(), action
                    .getSilientExpires(), flags);
            // A null value means the index is removed.
            if (action.getValue() != null) {
                update(action, time);
            } else {
                remove(action.getIndex());
            }
            // Only during a join; the recorded keys keep their local state over sponsor data when
            // the merge runs.
            if (modifyTracker != null) {
                modifyTracker.add(action.getIndex());
            }
        }
    }

    private void update(StoreIndexAction action, long time) {
        KeyIndex index = action.getIndex();
        IndexInfo info = new IndexInfo(index, action.getValue());
        // The action's silent-expires wins when set; otherwise a negative call-state time other
        // than -1 is negated, so -5000 becomes 5000; any other time leaves the entry at -1 and
        // unscheduled.
        if (action.getSilientExpires() != -1) {
            info.setTime(action.getSilientExpires());
        } else if (time < 0 && time != -1) {
            info.setTime(-time);
        }
        IndexInfo oldInfo = indexTable.put(index, info);
        // The replaced entry's timer is cancelled, or its later expiry would remove the new entry,
        // since removal goes by key.
        if (oldInfo != null) {
            queue.cancel(oldInfo);
        }
        // Only positive times are scheduled.
        if (info.getTime() > 0) {
            queue.schedule(info);
        }
    }

    public Serializable getValueByIndex(KeyIndex index) {
        IndexInfo info = indexTable.get(index);
        if (info == null) {
            return null;
        }
        return info.value;
    }

    public void handleExpiredTimers(long time) {
        while (true) {
            // Loops until the queue reports no more expired entries, removing each one from the
            // table.
            IndexInfo info = (IndexInfo) queue.getExpired(time);
            if (info == null) {
                return;
            }
            if (DEBUG.isEnabled()) {
                com.bea.wcp.sip.util.Debug.say("Expired index info: " + info);
            }
            indexTable.remove(info.index);
        }
    }

    public int getHeapQueueInternalLength() {
        return queue.getInternalLength();
    }

    public int getIndexCount() {
        return indexTable.size();
    }

    public IndexFetchResponse fetchIndexData() {
        // Copies the entries into a new array; the entries themselves are shared with the table.
        IndexInfo[] indexArr = indexTable.values().toArray(new IndexInfo[] {});
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Fetch index data:" + indexArr.length);
        }
        return new IndexFetchResponse(indexArr, INDEX_DATA_VERSION);
    }

    private void recoverInfo(IndexInfo info) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Recover index info " + info);
        }
        // Any time other than -1, including 0, is scheduled; the slot is reset before the entry
        // enters this server's queue.
        if (info.getTime() != -1) {
            info.cleanSlot();
            queue.schedule(info);
        }
        indexTable.put(info.index, info);
    }

    public void mergeSponserIndexData(IndexFetchResponse res) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Start to merge sponser index data:" + res.getIndexInfoArray().length);
        }
        IndexInfo[] indexInfoArray = res.getIndexInfoArray();
        for (IndexInfo info : indexInfoArray) {
            // A key changed locally during the join keeps its local state; remove also drops it
            // from the tracker. modifyTracker must be set, so joinFinished has to run first.
            if (!modifyTracker.remove(info.index)) {
                recoverInfo(info);
            }
        }
        modifyTracker.clear();
        // With the tracker null, later updates stop recording keys.
        modifyTracker = null;
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Complete sponser index data merge.");
        }
    }

    public void putFromBackup(byte site, Key key, byte[] data, long time) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Receive backup index [key:" + key + ", site:" + site + ", time:" + time
                    + "]");
        }
        // The key must be a KeyIndex or the cast fails; the entry keeps its time but is not
        // scheduled until activate.
        IndexInfo backup = new IndexInfo((KeyIndex) key, data);
        backup.setTime(time);
        backup.setSite(site);
        IndexInfo oldInfo = indexTable.put((KeyIndex) key, backup);
        // Any previous entry for the key has its timer cancelled, so the backup entry is not
        // removed by that old timer.
        if (oldInfo != null) {
            queue.cancel(oldInfo);
        }
    }

    public void remove(Key indexKey) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Remove index " + indexKey);
        }
        IndexInfo info = indexTable.remove(indexKey);
        // Cancels the timer for any removed entry whose time isn't 0.
        if (info != null && info.getTime() != 0) {
            queue.cancel(info);
        }
    }

    public void activate(byte site) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Activate site " + site);
        }
        // Site 0 marks local entries, so there is nothing to activate.
        if (site == 0) {
            return;
        }
        // Each entry from the given site becomes local and, when its time is positive, is
        // scheduled.
        for (IndexInfo ii : indexTable.values()) {
            if (site == ii.getSite()) {
                ii.setSite((byte) 0);
                if (ii.getTime() > 0) {
                    queue.schedule(ii);
                }
            }
        }
    }

    public void delete(byte site) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Delete site " + site);
        }
        // Site 0 is never deleted this way, which protects local entries.
        if (site == 0) {
            return;
        }
        // Removes through the iterator so the map can be changed during the loop.
        Iterator<IndexInfo> it = indexTable.values().iterator();
        while (it.hasNext()) {
            IndexInfo di = it.next();
            if (di.getSite() == site) {
                it.remove();
            }
        }
    }

    public boolean isIndexData(int version) {
        return version == INDEX_DATA_VERSION;
    }

    public int getScheduledTimers() {
        return queue.size();
    }

    public StringBuilder dump(StringBuilder sb) {
        sb.append("indexTable=").append(indexTable.size()).append(",");
        sb.append("timerQueue=").append(queue.size()).append(",");
        // Prints null when no join is in progress.
        sb.append("modifyTracker=").append(modifyTracker).append("\n");
        return sb;
    }

    private String toString(StoreIndexAction[] actions) {
        StringBuilder sb = new StringBuilder();
        sb.append("actions:\r\n");
        if (actions == null) {
            sb.append("null\r\n");
        } else {
            for (StoreIndexAction action : actions) {
                sb.append("[").append(action).append("] \r\n");
            }
        }
        return sb.toString();
    }

    /**
     * Table entry that is also a heap element; a time of -1 means no expiration and site 0 means
     * local.
     */
    static public class IndexInfo extends HeapQueue.Element {
        KeyIndex index;

        byte[] value;

        private byte site = 0;

        public IndexInfo(KeyIndex theIndex, byte[] theValue) {
            index = theIndex;
            value = theValue;
            time = -1L;
        }

        public void setTime(long expirationTime) {
            time = expirationTime;
        }

        public void cleanSlot() {
            slot = 0;
        }

        public void setSite(byte theSite) {
            site = theSite;
        }

        public byte getSite() {
            return site;
        }

        @Override
        public void readData(DataInputStream in) throws IOException {
            // Reads the fields in the order writeData writes them: two id longs, partition base,
            // value length and bytes, site, then the heap element's own fields.
            long[] ids = new long[2];
            ids[0] = in.readLong();
            ids[1] = in.readLong();
            index = new KeyIndex(ids, in.readInt());
            int valueSize = in.readInt();
            value = new byte[valueSize];
            in.readFully(value);
            site = in.readByte();
            super.readData(in);
        }

        @Override
        public void writeData(DataOutputStream dos) throws IOException {
            long[] ids = index.getId();
            // The key id must hold exactly two longs, because readData rebuilds it from two.
            assert ids != null && ids.length == 2;
            dos.writeLong(ids[0]);
            dos.writeLong(ids[1]);
            dos.writeInt(index.getPartitionBase());
            dos.writeInt(value.length);
            dos.write(value);
            dos.writeByte(site);
            super.writeData(dos);
        }

        @Override
        public String toString() {
            return "index=" + index + " " + super.toString() + " site=" + site;
        }
    }

    static public class IndexFetchResponse extends FetchResponse {
        private IndexInfo[] indexInfoArray;

        /**
         * No key data goes to the parent; the entries travel in indexInfoArray, and the second
         * argument carries INDEX_DATA_VERSION from fetchIndexData.
         */
        public IndexFetchResponse(IndexInfo[] indexInfoArr, int keysProcessedCount) {
            super(null, keysProcessedCount);
            indexInfoArray = indexInfoArr;
        }

        public IndexInfo[] getIndexInfoArray() {
            return indexInfoArray;
        }
    }

}
