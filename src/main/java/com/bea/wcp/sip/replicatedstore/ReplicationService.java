/*
 * Remote operations on a replica server, bound under JNDI_NAME: locking reads and writes of call
 * state keyed by Key, timer-table access, index-table updates and lookups, and view, heartbeat and
 * diagnostic queries. Most operations return an AsyncResult instead of a plain value and declare
 * both ReplicaException and RemoteException. Calls scoped to a partition carry the caller's
 * PartitionView and client id. The dump, clear and removeStuckItems methods declare no exceptions
 * at all.
 */
package com.bea.wcp.sip.replicatedstore;

import com.bea.wcp.sip.engine.server.setup.WlssImageSource;
import com.bea.wcp.sip.index.KeyIndex;
import com.bea.wcp.sip.index.StoreIndexAction;
import com.bea.wcp.sip.store.PutModifiers;

import java.io.PrintStream;
import java.rmi.RemoteException;

import weblogic.rmi.extensions.AsyncResult;
import weblogic.sip.storage.Key;

public interface ReplicationService extends ReplicationBackupService {

  public final static String JNDI_NAME = "weblogic/wcp/sip/replicatedstore/ReplicationService";

  /**
   * Takes the cluster id, the client id and a ClientManagementService reference;
   * ReplicatedStoreClientImpl in this document implements that interface, answering connect and
   * getProperty.
   */
  public AsyncResult register(long cluster, long client, ClientManagementService cad)
    throws ReplicaException, RemoteException;

  public AsyncResult lockAndGet(PartitionView viewId, long clientId, int p, Key callId,
                                int cachedSequence) throws ReplicaException, RemoteException;

  public AsyncResult lockAndGetTimers(PartitionView viewId, long clientId, int p,
                                      long domainId, int timerTableId) throws ReplicaException,
    RemoteException;

  /**
   * The value arrives already serialized as bytes, together with its version, a timerTableId, the
   * put flags and the index actions, all in one call.
   */
  public AsyncResult putAndUnlock(PartitionView viewId, long clientId, Key callId, int p,
                                  byte[] value, int timerTableId, long version,
                                  PutModifiers flags, StoreIndexAction[] actions)
    throws ReplicaException, RemoteException;

  public AsyncResult remove(PartitionView viewId, long clientId, Key callId, int partitionId)
    throws ReplicaException, RemoteException;

  public AsyncResult unlock(PartitionView viewId, long clientId, Key[] ia, int p,
                            long callTime) throws ReplicaException, RemoteException;

  public AsyncResult unlockTimerLocks(PartitionView viewId, long clientId, int timerTableId)
    throws RemoteException, ReplicaException;

  public AsyncResult getData(Key callId) throws ReplicaException, RemoteException;

  public AsyncResult getView() throws ReplicaException, RemoteException;

  public AsyncResult reportReplicaDeath(int serverId) throws ReplicaException, RemoteException;

  public AsyncResult heartbeat() throws ReplicaException, RemoteException;

  public AsyncResult updateIndexTables(PartitionView viewId, long clientId, StoreIndexAction[] actions, long indexThreshold, PutModifiers flags) 
      throws ReplicaException, RemoteException;
  
  public AsyncResult getValueByIndex(PartitionView viewId, long clientId, KeyIndex[] actions) 
      throws ReplicaException, RemoteException;
  
  /**
   * Unlike most calls here, returns its ReplicaInfo directly instead of through an AsyncResult.
   */
  public ReplicaInfo getInfo() throws RemoteException;

  public void dumpLockState();

  public void dumpImage(PrintStream out, WlssImageSource info);

  public void dumpDiagnosticImage();

  public void dumpCallState(Key k);

  public void clear();

  public void removeStuckItems(int minutes);
}
