package com.bea.wcp.sip.store;

import com.bea.wcp.sip.engine.server.CallStateBackup;
import com.bea.wcp.sip.engine.server.CallStateException;
import com.bea.wcp.sip.index.KeyIndex;
import com.bea.wcp.sip.index.StoreIndexAction;

import java.io.Serializable;

import weblogic.sip.storage.CallStateStatistics;
import weblogic.sip.storage.Key;
import weblogic.sip.storage.ResultData;
import weblogic.sip.storage.TimerProcessor;

/**
 * Store for call-states
 */
public interface Store {

    /**
     * Interface representing the container for
     * the store.
     */
    interface StoreContainer {
        /**
         * Passed by the caller to lockAndGetTimers. Through this interface, the store can ask the
         * container only for a timer processor and a maximum timer count.
         */
        public TimerProcessor getTimerProcessor();
        public int findMaxTimerCount();
    }


    /**
     * Start store service
     */
    public void start();


    /**
     * Stop store service
     */
    public void stop();


    /*-*************************************************
     * Operation API for central storage
     *===================================================
     */

    /**
     * Create CallStateStatistics object for
     * this store.
     * @return CallStateStatistics
     */
    public CallStateStatistics createCallStateStatistics();


    /**
     * Get data usage for current store.
     * @return
     */
    public long getDataUsage();

    /**
     * Get active number of call-states added to this store.
     * @return
     */
    public long getActiveCallStates();



    /**
     * 
     * @param container
     * @return number of active timers for all stored call-states
     */
    public int lockAndGetTimers(StoreContainer container);


    /*-*************************************************
     * CallState Operations for central storage
     *===================================================
     */


    /**
     * Get ResultData for given Key.
     * @param key
     * @param lockTimeout
     * @return
     * @throws CallStateException
     */
    public ResultData lockAndGet(Key key, int lockTimeout) throws CallStateException;


    /**
     * Store given key and associate given indexes and partitions
     * @param key
     * @param partitionId
     * @param data  serialized data
     * @param version
     * @param lockId
     * @param modifiers  Various modifiers on how the data is stored
     * @param deltaArray  Array of deltas (updates to indexes)
     * @throws StoreException
     */
    public void putAndUnlock(Key key, int partitionId, byte[] data,
            int version, long lockId, PutModifiers modifiers,
            StoreIndexAction[] deltaArray, CallStateStatistics stats)
            throws StoreException;


    /**
     * Remove given key.
     * @param key
     * @param partitionId
     * @param deltaArray
     * @param modifiers
     * @throws StoreException
     */
    public void remove(Key key, int partitionId, StoreIndexAction[] deltaArray,
            PutModifiers modifiers) throws StoreException;


    /**
     * Unlock given Key
     * @param key
     * @param partitionId
     * @param lockId
     * @throws StoreException
     */
    public void unlock(Key key, int partitionId, long lockId)
            throws StoreException;


    /**
     * Get Key of the call-state backup.
     * @param keyString
     * @return
     */
    public Key getKey(String keyString);


    /**
     * Delete call-state that was stored for backup/replication
     * to a remote store.
     * @param backupId
     */
    public void deleteBackup(byte backupId);


    /**
     * Activate call-states that were stored for backup/replication
     * to a remote store.
     * @param backupId
     */
    public void activateBackup(byte backupId);


    /**
     * Store CallState backup to this store.
     * @param backup
     * @throws StoreException
     */
    public void putForBackup(CallStateBackup backup) throws StoreException;


    /**
     * Get Object containing serialized data.
     * @param keys
     * @return
     * @throws StoreException
     */
    public Serializable getCallStateInfo(KeyIndex[] keys)
            throws StoreException;

}
