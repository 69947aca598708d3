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
 * Holds serialized call states by Key. Access is lock-then-write: lockAndGet, then putAndUnlock,
 * remove or unlock with the same key. Index actions are applied together with the write or removal
 * that carries them.
 */
public interface Store {
    /**
     * Supplied to lockAndGetTimers, which uses it to reach the timer processor.
     */
    public interface StoreContainer {
        public TimerProcessor getTimerProcessor();

        public int findMaxTimerCount();

    }

    /**
     * Fetches next set of timers, returning total number found.
     *
     * @return total number of timers added to the cache
     */

    public int lockAndGetTimers(StoreContainer container);

    /**
     * Returns the element specified by key, locks it for update.
     *
     * @param key Key of call state to retrieve
     * @return ResultData wrapping the specified call state. If
     * the specified element is not found in the store, the resultant
     * ResultData will have null byte[] call state.
     * @throws CallStateException if the store encounters a problem looking up the requested call
     */
    public ResultData lockAndGet(Key key, int timeOut) throws CallStateException;

    /**
     * Puts the specified data into the store specified by key.
     *
     * @param key        The key to put; specifies a specific
     *                   element in a specific store
     * @param data       The byte[] containing the data to be
     *                   put
     * @param indexArray UpdateAction to be applied on external indices
     * @throws StoreException If there is a problem storing the
     *                        data
     */
    public void putAndUnlock(Key key,  int lockTime, byte[] data, int dataLength, long version, PutModifiers modifiers, StoreIndexAction[] indexArray, CallStateStatistics stats) throws StoreException;

    /**
     * Creates the statistics object that is passed to putAndUnlock.
     */
    public CallStateStatistics createCallStateStatistics();



    /**
     * Remove call state from the store with its index
     * @param key the key of call state to remove
     *
     * @throws StoreException
     */
    public void remove(Key key, int lockTime, StoreIndexAction[] indexArray, PutModifiers modifiers) throws StoreException;

    /**
     * Unlock the call state from the container
     * @param key the key of call state to unlock
     *
     * @throws StoreException
     */
    public void unlock(Key key,  int lockTime, long version) throws StoreException;

    /**
     * Return the Storage key implementation from the string
     *
     * @param keyStored String version of the key as stored in the container
     * @return the Storage Key implementation
     */
    public Key getKey(String keyStored);

    /**
     * Returns the number of call states currently stored.
     *
     * @return The number of call states currently stored.
     */
    public long getActiveCallStates();

    public long getDataUsage();


    /**
     * @param cs
     * @throws StoreException
     */
    public void putForBackup(CallStateBackup cs) throws StoreException;

    /**
     * @param partitionId the partition whose backup is activated
     */
    public void activateBackup(byte partitionId);

    /**
     * @param partitionId the basic for selecting call state.
     */
    public void deleteBackup(byte partitionId);

    /**
     * @param indexKeys the indexdelta from server
     * @return result data of the gathered keyValues.
     */
    public Serializable getCallStateInfo(KeyIndex[] indexKeys) throws StoreException;

    /**
     * Start the store.
     */
    public void start();

    /**
     * Stop the store.
     */
    public void stop();
}
