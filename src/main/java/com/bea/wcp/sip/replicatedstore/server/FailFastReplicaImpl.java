/*
 * Wraps another Replica and forwards every call to it, sending unexpected runtime failures to
 * ReplicaUtil.shutdown instead of the caller. Each guarded method calls the delegate, rethrows
 * ReplicaClientIllegalArgumentException as it is, and routes any other RuntimeException or
 * OutOfMemoryError to one of two private handlers. Declared checked exceptions such as
 * RemoteException and ReplicaException pass through untouched. The diagnostic methods and plain
 * getters forward with no guard. The wrapper keeps no state besides the delegate.
 */
package com.bea.wcp.sip.replicatedstore.server;

import com.bea.wcp.sip.engine.server.CallStateBackup;
import com.bea.wcp.sip.engine.server.setup.WlssImageSource;
import com.bea.wcp.sip.index.KeyIndex;
import com.bea.wcp.sip.index.StoreIndexAction;
import com.bea.wcp.sip.replicatedstore.ClientManagementService;
import com.bea.wcp.sip.replicatedstore.PartitionView;
import com.bea.wcp.sip.replicatedstore.ReplicaClientIllegalArgumentException;
import com.bea.wcp.sip.replicatedstore.ReplicaException;
import com.bea.wcp.sip.replicatedstore.ReplicaInfo;
import com.bea.wcp.sip.replicatedstore.ReplicaOfflineException;
import com.bea.wcp.sip.store.PersistenceStoreStatistics;
import com.bea.wcp.sip.store.PutModifiers;

import java.io.PrintStream;
import java.rmi.RemoteException;

import weblogic.rmi.extensions.AsyncResult;
import weblogic.sip.storage.Key;

/**
 * a Replica impl wrapper that shutdown the server on serious problems. All
 * instances of RuntimeException (except ReplicaClientIllegalArgumentException,
 * which is rethrown) and OutOfMemoryError are caught and result in server
 * shutdown.
 */
public class FailFastReplicaImpl implements Replica {
    /**
     * The delegate that does all the real work; it is assigned only in the constructor.
     */
    private Replica wrapped;

    /**
     * No null check is made, so a null delegate would show up as a NullPointerException on first
     * use, which the guarded methods then treat as a runtime failure.
     */
    public FailFastReplicaImpl(Replica wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Because the client-argument catch comes before the RuntimeException catch, that subtype is
     * rethrown rather than handled; start declares no checked exceptions, so that exception type
     * must be unchecked.
     */
    @Override
    public void start() {
        try {
            wrapped.start();
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
    }

    /**
     * A failure while the delegate stops still goes to the shutdown path; this wrapper does no
     * cleanup of its own first.
     */
    @Override
    public void stop() {
        try {
            wrapped.stop();
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
    }

    /**
     * Being void, it returns the same way after a handled failure as after success.
     */
    @Override
    public void joinOrInitPartition() {
        try {
            wrapped.joinOrInitPartition();
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
    }

    /**
     * retval stays null unless the delegate returns, so when a runtime failure or out-of-memory
     * error is handled and the handler returns, the caller receives null instead of an
     * AsyncResult.
     */
    @Override
    public AsyncResult register(long clientId, long clusterId, ClientManagementService clientMgtSvc) throws RemoteException, ReplicaException {
        AsyncResult retval = null;
        try {
            retval = wrapped.register(clientId, clusterId, clientMgtSvc);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * Checked ReplicaException and RemoteException from the delegate are not caught and reach the
     * caller as declared; only unchecked failures are diverted.
     */
    @Override
    public AsyncResult lockAndGet(PartitionView clientView, long clientId, int lockId, Key key, int clientCacheVersion) throws RemoteException, ReplicaException {
        AsyncResult retval = null;
        try {
            retval = wrapped.lockAndGet(clientView, clientId, lockId, key, clientCacheVersion);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * Arguments pass through unchanged; lockId, currentTime and maxTimerCount are not checked at
     * this layer.
     */
    @Override
    public AsyncResult lockAndGetTimers(PartitionView clientView, long clientId, int lockId, long currentTime, int maxTimerCount) throws RemoteException, ReplicaException {
        AsyncResult retval = null;
        try {
            retval = wrapped.lockAndGetTimers(clientView, clientId, lockId, currentTime, maxTimerCount);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * The data array, flags and index actions reach the delegate as the same references; nothing
     * is copied here.
     */
    @Override
    public AsyncResult putAndUnlock(PartitionView clientView, long clientId, Key key, int lockId, byte[] data, int version, long time, PutModifiers flags, StoreIndexAction[] actions) throws RemoteException, ReplicaException {
        AsyncResult retval = null;
        try {
            retval = wrapped.putAndUnlock(clientView, clientId, key, lockId, data, version, time, flags, actions);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * A handled failure yields null, as in register.
     */
    @Override
    public AsyncResult remove(PartitionView clientView, long clientId, Key key, int lockId) throws RemoteException, ReplicaException {
        AsyncResult retval = null;
        try {
            retval = wrapped.remove(clientView, clientId, key, lockId);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * The whole keys array goes to the delegate in one call, so one handled failure covers the
     * entire unlock.
     */
    @Override
    public AsyncResult unlock(PartitionView clientView, long clientId, Key[] keys, int lockId, long time) throws RemoteException, ReplicaException {
        AsyncResult retval = null;
        try {
            retval = wrapped.unlock(clientView, clientId, keys, lockId, time);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    @Override
    public AsyncResult unlockTimerLocks(PartitionView clientView, long clientId, int lockId) throws RemoteException, ReplicaException {
        AsyncResult retval = null;
        try {
            retval = wrapped.unlockTimerLocks(clientView, clientId, lockId);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * Errors other than OutOfMemoryError, such as StackOverflowError, are not caught and propagate
     * to the caller.
     */
    @Override
    public AsyncResult getData(Key key) throws ReplicaException, RemoteException {
        AsyncResult retval = null;
        try {
            retval = wrapped.getData(key);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * Nothing is cached here; each call asks the delegate afresh.
     */
    @Override
    public AsyncResult getView() throws RemoteException, ReplicaException {
        AsyncResult retval = null;
        try {
            retval = wrapped.getView();
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * replicaId is passed on as given; any reaction to the death report happens in the delegate.
     */
    @Override
    public AsyncResult reportReplicaDeath(int replicaId) throws RemoteException, ReplicaException {
        AsyncResult retval = null;
        try {
            retval = wrapped.reportReplicaDeath(replicaId);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * Even the liveness probe is guarded, so an unchecked failure while answering a heartbeat also
     * reaches the shutdown handler.
     */
    @Override
    public AsyncResult heartbeat() throws RemoteException, ReplicaException {
        AsyncResult retval = null;
        try {
            retval = wrapped.heartbeat();
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * After a handled failure the null result cannot be told apart from the delegate itself
     * returning null.
     */
    @Override
    public AsyncResult updateIndexTables(PartitionView clientView, long clientId, StoreIndexAction[] deltaArray, long time, PutModifiers flags) throws ReplicaException, RemoteException {
        AsyncResult retval = null;
        try {
            retval = wrapped.updateIndexTables(clientView, clientId, deltaArray, time, flags);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    @Override
    public AsyncResult getValueByIndex(PartitionView clientView, long clientId, KeyIndex[] indexKeys) throws ReplicaException, RemoteException {
        AsyncResult retval = null;
        try {
            retval = wrapped.getValueByIndex(clientView, clientId, indexKeys);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * Returns a ReplicaInfo directly rather than an AsyncResult but uses the same guard, so it too
     * yields null after a handled failure.
     */
    @Override
    public ReplicaInfo getInfo() throws RemoteException {
        ReplicaInfo retval = null;
        try {
            retval = wrapped.getInfo();
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * This and the following diagnostic methods forward with no try block, so any runtime failure
     * or error from the delegate goes straight to the caller and never reaches the shutdown
     * handlers.
     */
    @Override
    public void dumpLockState() {
        wrapped.dumpLockState();
    }

    @Override
    public void dumpCallState(Key key) {
        wrapped.dumpCallState(key);
    }

    /**
     * Also unguarded: an exception thrown while clearing goes back to the caller.
     */
    @Override
    public void clear() {
        wrapped.clear();
    }

    /**
     * maxAgeMillis is forwarded with no range check.
     */
    @Override
    public void removeStuckItems(int maxAgeMillis) {
        wrapped.removeStuckItems(maxAgeMillis);
    }

    /**
     * The stream belongs to the caller; it is only passed through and is not closed here.
     */
    @Override
    public void dumpImage(PrintStream out, WlssImageSource imgSrc) {
        wrapped.dumpImage(out, imgSrc);
    }

    @Override
    public void dumpDiagnosticImage() {
        wrapped.dumpDiagnosticImage();
    }

    /**
     * The two join overloads are guarded the same way and differ only in whether a
     * JoinAttemptCoRelation is forwarded.
     */
    @Override
    public AsyncResult join(int noviceReplicaId, NoviceService noviceSvc) throws RemoteException {
        AsyncResult retval = null;
        try {
            retval = wrapped.join(noviceReplicaId, noviceSvc);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    @Override
    public AsyncResult join(int noviceReplicaId, JoinAttemptCoRelation joinCoRelationIdId, NoviceService noviceSvc) throws RemoteException {
        AsyncResult retval = null;
        try {
            retval = wrapped.join(noviceReplicaId, joinCoRelationIdId, noviceSvc);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * keyset goes to the delegate as is; a handled failure yields null.
     */
    @Override
    public AsyncResult fetchData(Key[] keyset) throws RemoteException, ReplicaOfflineException {
        AsyncResult retval = null;
        try {
            retval = wrapped.fetchData(keyset);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    @Override
    public AsyncResult isFullyOnline() throws RemoteException {
        AsyncResult retval = null;
        try {
            retval = wrapped.isFullyOnline();
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return retval;
    }

    /**
     * Returns straight from the try block; the closing return null is reached only when a handler
     * has run and returned, the same outcome as the retval form above.
     */
    @Override
    public AsyncResult forceOffline(int callingReplicaId) throws RemoteException {
        try {
            return wrapped.forceOffline(callingReplicaId);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return null;
    }

    @Override
    public AsyncResult notifyPersisted(Key key, int version) throws RemoteException {
        try {
            return wrapped.notifyPersisted(key, version);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return null;
    }

    /**
     * info is forwarded as a raw Comparable without inspection.
     */
    @Override
    public AsyncResult peerCheck(Comparable info) throws RemoteException {
        try {
            return wrapped.peerCheck(info);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return null;
    }

    /**
     * Callbacks are guarded too, so a failure inside the delegate's callback handling goes to the
     * shutdown handler rather than back to whoever raised the callback.
     */
    @Override
    public void onDataCatchupComplete() {
        try {
            wrapped.onDataCatchupComplete();
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
    }

    /**
     * The incoming t is only forwarded; the shutdown handler sees only throwables raised by the
     * delegate while handling it, not t itself.
     */
    @Override
    public void onDataCatchupFailed(Throwable t) {
        try {
            wrapped.onDataCatchupFailed(t);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
    }

    @Override
    public void onClientDeath(ClientInfo ci) {
        try {
            wrapped.onClientDeath(ci);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
    }

    /**
     * Geo-backup entry points use the direct-return form; a handled failure yields null.
     */
    @Override
    public AsyncResult putForBackup(PartitionView clientView, long clientId, CallStateBackup csb) throws RemoteException, ReplicaException {
        try {
            return wrapped.putForBackup(clientView, clientId, csb);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return null;
    }

    /**
     * siteId is forwarded unchecked; any rule about which sites may be activated lives in the
     * delegate.
     */
    @Override
    public AsyncResult activateBackup(PartitionView clientView, long clientId, byte siteId) throws RemoteException, ReplicaException {
        try {
            return wrapped.activateBackup(clientView, clientId, siteId);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return null;
    }

    @Override
    public AsyncResult deleteBackup(PartitionView clientView, long clientId, byte siteId) throws RemoteException, ReplicaException {
        try {
            return wrapped.deleteBackup(clientView, clientId, siteId);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return null;
    }

    /**
     * Getters from here on forward with no guard, so an exception from the delegate reaches the
     * caller unchanged.
     */
    @Override
    public int getReplicaId() {
        return wrapped.getReplicaId();
    }

    @Override
    public int getPartitionId() {
        return wrapped.getPartitionId();
    }

    @Override
    public String getPartitionName() {
        return wrapped.getPartitionName();
    }

    @Override
    public String getReplicaName() {
        return wrapped.getReplicaName();
    }

    @Override
    public String getState() {
        return wrapped.getState();
    }

    @Override
    public String[] getReplicaServersInCurrentView() {
        return wrapped.getReplicaServersInCurrentView();
    }

    @Override
    public int getCurrentViewId() {
        return wrapped.getCurrentViewId();
    }

    @Override
    public int[] getReplicasInCurrentView() {
        return wrapped.getReplicasInCurrentView();
    }

    @Override
    public PersistenceStoreStatistics getBackupStoreOutboundStatistics() {
        return wrapped.getBackupStoreOutboundStatistics();
    }

    @Override
    public PersistenceStoreStatistics getDatabaseStoreStatistics() {
        return wrapped.getDatabaseStoreStatistics();
    }

    @Override
    public ReplicaInfo[] getBackupStoreInboundStatistics() {
        return wrapped.getBackupStoreInboundStatistics();
    }

    @Override
    public int getTimerQueueSize() {
        return wrapped.getTimerQueueSize();
    }

    @Override
    public long getBytesSent() {
        return wrapped.getBytesSent();
    }

    @Override
    public long getBytesReceived() {
        return wrapped.getBytesReceived();
    }

    /**
     * Unguarded like the other dump methods.
     */
    @Override
    public void dumpState() {
        wrapped.dumpState();
    }

    @Override
    public int getKeyCount() {
        return wrapped.getKeyCount();
    }

    @Override
    public int getHighKeyCount() {
        return wrapped.getHighKeyCount();
    }

    @Override
    public int getDataItemCount() {
        return wrapped.getDataItemCount();
    }

    @Override
    public int getDataItemsToRecover() {
        return wrapped.getDataItemsToRecover();
    }

    @Override
    public long getTotalBytes() {
        return wrapped.getTotalBytes();
    }

    @Override
    public long getHighTotalBytes() {
        return wrapped.getHighTotalBytes();
    }

    /**
     * Both handlers just pass the throwable to ReplicaUtil.shutdown and return; the calling method
     * then falls through to its null or void return, so callers must cope with that null.
     */
    private void handleRuntimeException(RuntimeException re) {
        ReplicaUtil.shutdown(re);
    }

    /**
     * OutOfMemoryError is an Error, not a RuntimeException, so it needs its own handler even
     * though the body is the same.
     */
    private void handleOutOfMemoryError(OutOfMemoryError oome) {
        ReplicaUtil.shutdown(oome);
    }

    /**
     * Guarded like the others; name is forwarded unchanged and a handled failure yields null.
     */
    @Override
    public AsyncResult getProperty(String name) throws RemoteException {
        try {
            return wrapped.getProperty(name);
        } catch (ReplicaClientIllegalArgumentException rciae) {
            throw rciae;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } catch (OutOfMemoryError e) {
            handleOutOfMemoryError(e);
        }
        return null;
    }
}
