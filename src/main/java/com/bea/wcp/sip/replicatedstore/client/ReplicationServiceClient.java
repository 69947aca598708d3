/*
 * Wraps a remote ReplicationService stub so that every replica call gets the same exception
 * handling, optional call counting and, for admin clients, kernel-identity execution. Each public
 * method follows the same path: it counts entry when RMI_STATS is on, then calls the stub
 * directly, or through runAsKernel when isAdmin is set and the call carries client data. Failures
 * are sorted into rethrown RemoteExceptions, logged-and-wrapped ReplicaRuntimeExceptions, or a
 * shutdown of the engine through handleClientNotRegistered. The nested Stats object is the only
 * mutable state and is shared by all threads that use one client instance.
 */
package com.bea.wcp.sip.replicatedstore.client;

import com.bea.wcp.sip.engine.server.CallStateBackup;
import com.bea.wcp.sip.engine.server.setup.CommonService;
import com.bea.wcp.sip.i18n.ReplicatedStoreLogger;
import com.bea.wcp.sip.index.KeyIndex;
import com.bea.wcp.sip.index.StoreIndexAction;
import com.bea.wcp.sip.management.snmp.SNMPAgent;
import com.bea.wcp.sip.replicatedstore.ClientManagementService;
import com.bea.wcp.sip.replicatedstore.ClientNotRegisteredException;
import com.bea.wcp.sip.replicatedstore.PartitionView;
import com.bea.wcp.sip.replicatedstore.ReplicaInfo;
import com.bea.wcp.sip.replicatedstore.ReplicaOfflineException;
import com.bea.wcp.sip.replicatedstore.ReplicationService;
import com.bea.wcp.sip.store.PutModifiers;

import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import weblogic.kernel.Kernel;
import weblogic.management.provider.ManagementService;
import weblogic.rmi.extensions.AsyncResult;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.sip.storage.Key;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * All fields are final apart from the counters inside stats, so one instance can be shared across
 * threads; only Stats needs synchronization.
 */
public class ReplicationServiceClient
{

  /**
   * Resolved once at class load under doPrivileged; runAsKernel and handleClientNotRegistered both
   * rely on this identity.
   */
  private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

  private final static DebugCategory DEBUG = Debug.getCategory("wlss.ReplicatedStore");
  /**
   * Boolean.getBoolean is true only when the system property holds the text "true" (case ignored);
   * the value is read once when the class loads, so later property changes have no effect.
   */
  private final static boolean DEBUG_REMOTEEXCEPTION_STACKTRACE = Boolean.getBoolean("replication.debug.remote");
  /**
   * Gates every stats.enter/exit pair; when false, stats stays at zero and toString reports only
   * zeros.
   */
  private final static boolean RMI_STATS = Boolean.getBoolean("replica.rmi.stats");

  private final ReplicationService svc;
  /**
   * Used only to label debug messages in debugLogRemoteException.
   */
  private final int replicaId;
  /**
   * Passed to the replica logger and to handleClientNotRegistered, so it names the remote replica
   * in every error report.
   */
  private final String serverName;
  /**
   * When true, the per-client data calls (locks, puts, backups, index calls) run through
   * runAsKernel instead of the caller's own identity.
   */
  private final boolean isAdmin;
  /**
   * Per-instance counters; each method updates them only between its own enter and exit calls.
   */
  private final Stats stats = new Stats();

  /**
   * Used in place of the original exception text whenever a ReplicaOfflineException is converted
   * into a RemoteException.
   */
  private static final String REPLICA_OFFLINE_MSG = "Replica is running but offline";
  
  /**
   * No argument is checked here; a null svc surfaces on the first call as a NullPointerException,
   * which the catch-all turns into a ReplicaRuntimeException.
   */
  public ReplicationServiceClient(ReplicationService svc, int replicaId, String serverName, boolean isAdmin)
  {
    this.svc = svc;
    this.replicaId = replicaId;
    this.serverName = serverName;
    this.isAdmin = isAdmin;
  }
  
  /**
   * Gives the raw stub, so calls made on it skip the exception mapping, statistics and kernel
   * identity applied by this wrapper.
   */
  public ReplicationService getWrappedService()
  {
    return svc;
  }
  
  public String getReplicaName()
  {
    return serverName;
  }

  /**
   * Registration always runs under the caller's identity; there is no isAdmin branch here, unlike
   * the data calls below.
   */
  public AsyncResult register(long clientId, long clusterId, ClientManagementService clientMgtSvc)
      throws RemoteException
  {
    // Entry is counted before the try so that the finally block's exit always pairs with it,
    // keeping the in-flight counter balanced even when the call throws.
    if (RMI_STATS)
      stats.enter(Stats.Types.REGISTER);
    
    try
    {
      return svc.register(clientId, clusterId, clientMgtSvc);
    }
    catch (IllegalArgumentException e)
    {
      // Caught ahead of the Throwable handler so that argument errors reach the caller unchanged
      // instead of being logged and wrapped.
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("register", e);
      throw e;
    }
    catch (ClientNotRegisteredException e)
    {
      // handleClientNotRegistered starts an engine shutdown and returns null, so the caller
      // receives a null AsyncResult rather than an exception.
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      // Converting to RemoteException lets callers handle an offline replica through the same
      // checked path as a transport failure; the original exception and its message are not
      // carried along.
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      // Anything not matched above, including Errors, is logged against this replica and rethrown
      // unchecked as ReplicaRuntimeException.
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "register", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.REGISTER);
    }
  }

  /**
   * Locks the entry for key on the replica and fetches it; cachedVersion goes to the replica
   * unchanged, and this wrapper does not interpret it.
   */
  public AsyncResult lockAndGet(final PartitionView clientView, final long clientId, final int lockId,
      final Key key, final int cachedVersion)
      throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.LOCK_AND_GET);
    
    try
    {
      // Non-admin callers invoke the stub on their own thread identity; only the admin path
      // switches to the kernel subject.
      if (!isAdmin)
        return svc.lockAndGet(clientView, clientId, lockId, key, cachedVersion);
      
      // The anonymous action can capture the parameters because they are declared final; its
      // checked exceptions come back through runAsKernel's PrivilegedActionException.
      return runAsKernel(new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
            return svc.lockAndGet(clientView, clientId, lockId, key, cachedVersion);
        }
      });
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("lockAndGet", e);
      throw e;
    }
    catch (PrivilegedActionException e)
    {
      // Only a RemoteException cause is unwrapped and rethrown as a plain RemoteException; every
      // other cause, including one of the replica's own checked exceptions, falls through to the
      // unexpected-exception log and wrap below.
      if (e.getCause() instanceof RemoteException)
      {
       // If there is a hardware/. problem with server, just rethrow it
        debugLogRemoteException("lockAndGet", (RemoteException) e.getCause());
        throw (RemoteException) e.getCause();
      }
      
      // The PrivilegedActionException itself is logged and wrapped, so its cause remains reachable
      // through the wrapper's cause chain.
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "lockAndGet", e);
      throw new ReplicaRuntimeException(e);
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "lockAndGet", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.LOCK_AND_GET);
    }
  }

  /**
   * Same wrapping as lockAndGet but for timer entries; currentTime and maxTimerCount go to the
   * replica unchanged.
   */
  public AsyncResult lockAndGetTimers(final PartitionView clientView, final long clientId,
      final int lockId, final long currentTime, final int maxTimerCount)
      throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.LOCK_AND_GET_TIMERS);
    
    try
    {
      // Direct stub call for non-admin clients; admin clients take the kernel-identity branch
      // below.
      if (!isAdmin)
        return svc.lockAndGetTimers(clientView, clientId, lockId, currentTime, maxTimerCount);
      
      return runAsKernel(new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
            return svc.lockAndGetTimers(clientView, clientId, lockId,
                currentTime, maxTimerCount);
        }
      });
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("lockAndGetTimers", e);
      throw e;
    }
    catch (PrivilegedActionException e)
    {
      // Same unwrapping rule as lockAndGet: a RemoteException cause is rethrown, any other cause
      // is logged and wrapped.
      if (e.getCause() instanceof RemoteException)
      {
       // If there is a hardware/. problem with server, just rethrow it
        debugLogRemoteException("lockAndGetTimers", (RemoteException) e.getCause());
        throw (RemoteException) e.getCause();
      }
      
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "lockAndGetTimers", e);
      throw new ReplicaRuntimeException(e);
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "lockAndGetTimers", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.LOCK_AND_GET_TIMERS);
    }
  }

  /**
   * Writes data for key and releases lock lockId in one remote call; the byte array, flags and
   * index actions are handed over as given, and this wrapper neither copies nor checks them.
   */
  public AsyncResult putAndUnlock(final PartitionView clientView, final long clientId, final Key key,
      final int lockId, final byte[] data, final int version,
      final long cachedTime, final PutModifiers flags, final StoreIndexAction[] actions)
      throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.PUT_AND_UNLOCK);
    
    try
    {
      // Non-admin path; the admin path wraps the same nine arguments in a
      // PrivilegedExceptionAction.
      if (!isAdmin)
        return svc.putAndUnlock(clientView, clientId, key, lockId, data, version, cachedTime, flags, actions);
      
      return runAsKernel(new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
            return svc.putAndUnlock(clientView, clientId, key, lockId, data,
                version, cachedTime, flags, actions);
        }
      }); 
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("putAndUnlock", e);
      throw e;
    }
    catch (PrivilegedActionException e)
    {
      // Only a RemoteException cause keeps its checked type; anything else becomes
      // ReplicaRuntimeException after logging.
      if (e.getCause() instanceof RemoteException)
      {
       // If there is a hardware/. problem with server, just rethrow it
        debugLogRemoteException("putAndUnlock", (RemoteException) e.getCause());
        throw (RemoteException) e.getCause();
      }
      
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "putAndUnlock", e);
      throw new ReplicaRuntimeException(e);
    }
    catch (ClientNotRegisteredException e)
    {
      // As in the other methods, a ClientNotRegisteredException here triggers engine shutdown and
      // yields a null result instead of an error.
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable e)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "putAndUnlock", e);
      throw new ReplicaRuntimeException(e);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.PUT_AND_UNLOCK);
    }
  }

  /**
   * Deletes key on the replica under lock lockId; it counts as a lock release in Stats' NetLocked
   * figure.
   */
  public AsyncResult remove(final PartitionView clientView, final long clientId, final Key key,
      final int lockId) throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.REMOVE);
    
    try
    {
      // Non-admin clients call the stub directly; admin clients go through runAsKernel.
      if (!isAdmin)
        return svc.remove(clientView, clientId, key, lockId);
      return runAsKernel(new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
            return svc.remove(clientView, clientId, key, lockId);
        }
      });
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("remove", e);
      throw e;
    }
    catch (PrivilegedActionException e)
    {
      // A RemoteException cause from the admin path is logged at debug level and rethrown
      // unwrapped.
      if (e.getCause() instanceof RemoteException)
      {
       // If there is a hardware/. problem with server, just rethrow it
        debugLogRemoteException("remove", (RemoteException) e.getCause());
        throw (RemoteException) e.getCause();
      }
      
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "remove", e);
      throw new ReplicaRuntimeException(e);
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "remove", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.REMOVE);
    }
  }

  /**
   * Sends a call-state backup to the replica; the backup object is passed as is.
   */
  public AsyncResult putForBackup(final PartitionView clientView, final long clientId, final CallStateBackup csBackup)
      throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.PUT_FOR_BACKUP);
    
    try
    {
      // Direct call for non-admin clients.
      if (!isAdmin)
        return svc.putForBackup(clientView, clientId, csBackup);
      
      return runAsKernel(new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
            return svc.putForBackup(clientView, clientId,
                csBackup);
        }
      });
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("putForBackup", e);
      throw e;
    }
    catch (PrivilegedActionException e)
    {
      // Unwraps a RemoteException cause; any other cause is treated as unexpected.
      if (e.getCause() instanceof RemoteException)
      {
       // If there is a hardware/. problem with server, just rethrow it
        debugLogRemoteException("putForBackup", (RemoteException) e.getCause());
        throw (RemoteException) e.getCause();
      }
      
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "putForBackup", e);
      throw new ReplicaRuntimeException(e);
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "putForBackup", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.PUT_FOR_BACKUP);
    }
  }
  
  /**
   * Asks the replica to activate a backup for the given site byte; the byte is passed through
   * uninterpreted.
   */
  public AsyncResult activateBackup(final PartitionView clientView, final long clientId, final byte site)
    throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.ACTIVATE_BACKUP);
    
    try
    {
      // Direct call for non-admin clients.
      if (!isAdmin)
        return svc.activateBackup(clientView, clientId, site);
      
      return runAsKernel(new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
            return svc.activateBackup(clientView, clientId, site);
        }
      });
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("activateBackup", e);
      throw e;
    }
    catch (PrivilegedActionException e)
    {
      // Same unwrapping rule as the other kernel-identity calls.
      if (e.getCause() instanceof RemoteException)
      {
       // If there is a hardware/. problem with server, just rethrow it
        debugLogRemoteException("activateBackup", (RemoteException) e.getCause());
        throw (RemoteException) e.getCause();
      }
      
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "activateBackup", e);
      throw new ReplicaRuntimeException(e);
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "activateBackup", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.ACTIVATE_BACKUP);
    }
  }
  
  /**
   * Counterpart of activateBackup that removes the site's backup on the replica; the exception
   * mapping is identical.
   */
  public AsyncResult deleteBackup(final PartitionView clientView, final long clientId, final byte site)
    throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.DELETE_BACKUP);
    
    try
    {
      // Direct call for non-admin clients.
      if (!isAdmin)
        return svc.deleteBackup(clientView, clientId, site);
      
      return runAsKernel(new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
            return svc.deleteBackup(clientView, clientId, site);
        }
      });
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("deleteBackup", e);
      throw e;
    }
    catch (PrivilegedActionException e)
    {
      // RemoteException causes are rethrown; others are logged and wrapped.
      if (e.getCause() instanceof RemoteException)
      {
       // If there is a hardware/. problem with server, just rethrow it
        debugLogRemoteException("deleteBackup", (RemoteException) e.getCause());
        throw (RemoteException) e.getCause();
      }
      
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "deleteBackup", e);
      throw new ReplicaRuntimeException(e);
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "deleteBackup", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.DELETE_BACKUP);
    }
  }

  /**
   * Releases lock lockId on every key in the array in one call; ttlExpiresThreshold goes to the
   * replica unchanged.
   */
  public AsyncResult unlock(final PartitionView clientView, final long clientId, final Key[] keys,
      final int lockId, final long ttlExpiresThreshold)
      throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.UNLOCK);
    
    try
    {
      // Direct call for non-admin clients.
      if (!isAdmin)
        return svc.unlock(clientView, clientId, keys, lockId, ttlExpiresThreshold);
      
      return runAsKernel(new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
            return svc.unlock(clientView, clientId, keys, lockId, ttlExpiresThreshold);
        }
      });
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("unlock", e);
      throw e;
    }
    catch (PrivilegedActionException e)
    {
      // Only a RemoteException cause is rethrown as such.
      if (e.getCause() instanceof RemoteException)
      {
       // If there is a hardware/. problem with server, just rethrow it
        debugLogRemoteException("unlock", (RemoteException) e.getCause());
        throw (RemoteException) e.getCause();
      }
      
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "unlock", e);
      throw new ReplicaRuntimeException(e);
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "unlock", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.UNLOCK);
    }
  }

  /**
   * Releases the timer locks held under lockId, pairing with lockAndGetTimers.
   */
  public AsyncResult unlockTimerLocks(final PartitionView clientView, final long clientId,
      final int lockId) throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.UNLOCK_TIMER_LOCKS);
    
    try
    {
      // Direct call for non-admin clients.
      if (!isAdmin)
        return svc.unlockTimerLocks(clientView, clientId, lockId);
      
      return runAsKernel(new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
            return svc.unlockTimerLocks(clientView, clientId, lockId);
        }
      });
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("unlockTimerLocks", e);
      throw e;
    }
    catch (PrivilegedActionException e)
    {
      // Same unwrapping rule as the other kernel-identity calls.
      if (e.getCause() instanceof RemoteException)
      {
       // If there is a hardware/. problem with server, just rethrow it
        debugLogRemoteException("unlockTimerLocks", (RemoteException) e.getCause());
        throw (RemoteException) e.getCause();
      }
      
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "unlockTimerLocks", e);
      throw new ReplicaRuntimeException(e);
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "unlockTimerLocks", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.UNLOCK_TIMER_LOCKS);
    }
  }
  /**
   * Fetches the replica's partition view; like register, it has no kernel-identity branch whatever
   * isAdmin is.
   */
  public AsyncResult getView() throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.GET_VIEW);
    
    try
    {
      // A null or failed result from the stub is passed straight through; this wrapper adds only
      // the exception mapping.
      return svc.getView();
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("getView", e);
      throw e;
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "getView", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.GET_VIEW);
    }
  }

  /**
   * Reports another replica as dead; deadReplicaId goes to the replica as given and is not checked
   * against this client's replicaId.
   */
  public AsyncResult reportReplicaDeath(int deadReplicaId) throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.REPORT_REPLICA_DEATH);
    
    try
    {
      // Runs under the caller's identity even when isAdmin is set.
      return svc.reportReplicaDeath(deadReplicaId);
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("reportReplicaDeath", e);
      throw e;
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "reportReplicaDeath", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.REPORT_REPLICA_DEATH);
    }
  }

  /**
   * Reads data by key without taking a lock; there is no PartitionView or clientId argument,
   * unlike lockAndGet.
   */
  public AsyncResult getData(Key key) throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.GET_DATA);
    
    try
    {
      return svc.getData(key);
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("getData", e);
      throw e;
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "getData", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.GET_DATA);
    }
  }

  /**
   * Liveness probe; a RemoteException here reaches the caller after debug logging, just as in the
   * data calls.
   */
  public AsyncResult heartbeat() throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.HEART_BEAT);
    
    try
    {
      // Runs under the caller's identity regardless of isAdmin.
      return svc.heartbeat();
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("heartbeat", e);
      throw e;
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "heartbeat", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.HEART_BEAT);
    }
  }

  /**
   * Unlike the AsyncResult methods, this has no handlers for ClientNotRegisteredException or
   * ReplicaOfflineException, so those end in the catch-all and come out as ReplicaRuntimeException
   * rather than shutdown or RemoteException.
   */
  public ReplicaInfo getInfo() throws RemoteException
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.GET_INFO);
    
    try
    {
      // Returns the replica's info object directly instead of an AsyncResult.
      return svc.getInfo();
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("getInfo", e);
      throw e;
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "getInfo", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.GET_INFO);
    }
  }

  /**
   * Declares no checked exceptions, so every failure, whatever its type, is logged and rethrown as
   * ReplicaRuntimeException.
   */
  public void dumpLockState()
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.DUMP_LOCK_STATE);
    
    try
    {
      // Any failure of the stub call goes to the single Throwable handler below.
      svc.dumpLockState();
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "dumpLockState", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.DUMP_LOCK_STATE);
    }
  }

  /**
   * Same pattern as dumpLockState: a single Throwable handler wraps every failure after logging
   * it.
   */
  public void clear()
  {
    if (RMI_STATS)
      stats.enter(Stats.Types.CLEAR);
    
    try
    {
      svc.clear();
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "clear", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.CLEAR);
    }
  }
  
  
  /**
   * Applies index actions on the replica without a put; expiresAt and flags are passed through
   * unchanged.
   */
  public AsyncResult updateIndexTables(final PartitionView clientView, final long clientId, final StoreIndexAction[] actions, 
      final long expiresAt, final PutModifiers flags)  throws RemoteException {
    if (RMI_STATS)
      stats.enter(Stats.Types.UPDATE_INDEX_TABLES);
    
    try
    {
      // Direct call for non-admin clients.
      if (!isAdmin)
        return svc.updateIndexTables(clientView, clientId, actions, expiresAt, flags);
      
      return runAsKernel(new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
            return svc.updateIndexTables(clientView, clientId, actions, expiresAt, flags);
        }
      });
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("updateIndexTables", e);
      throw e;
    }
    catch (PrivilegedActionException e)
    {
      // Same unwrapping rule: only a RemoteException cause keeps its type.
      if (e.getCause() instanceof RemoteException)
      {
       // If there is a hardware/. problem with server, just rethrow it
        debugLogRemoteException("updateIndexTables", (RemoteException) e.getCause());
        throw (RemoteException) e.getCause();
      }
      
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "updateIndexTables", e);
      throw new ReplicaRuntimeException(e);
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "updateIndexTables", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.UPDATE_INDEX_TABLES);
    }
  }
  
  
  /**
   * Looks up values through index keys; the array is passed as is.
   */
  public AsyncResult getValueByIndex(final PartitionView clientView, final long clientId,
      final KeyIndex[] keys)  throws RemoteException {
    if (RMI_STATS)
      stats.enter(Stats.Types.GET_VALUE_BY_INDEX);
    
    try
    {
      // Direct call for non-admin clients.
      if (!isAdmin)
        return svc.getValueByIndex(clientView, clientId, keys);
      
      return runAsKernel(new PrivilegedExceptionAction() {
        public Object run() throws Exception
        {
            return svc.getValueByIndex(clientView, clientId, keys);
        }
      });
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
     // If there is a hardware/. problem with server, just rethrow it
      debugLogRemoteException("getValueByIndex", e);
      throw e;
    }
    catch (PrivilegedActionException e)
    {
      // RemoteException causes are rethrown after debug logging; others are wrapped.
      if (e.getCause() instanceof RemoteException)
      {
       // If there is a hardware/. problem with server, just rethrow it
        debugLogRemoteException("getValueByIndex", (RemoteException) e.getCause());
        throw (RemoteException) e.getCause();
      }
      
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "getValueByIndex", e);
      throw new ReplicaRuntimeException(e);
    }
    catch (ClientNotRegisteredException e)
    {
      return handleClientNotRegistered(serverName);
    }
    catch (ReplicaOfflineException e)
    {
      throw new RemoteException(REPLICA_OFFLINE_MSG);
    }
    catch (Throwable t)
    {
      ReplicatedStoreLogger.logUnexpectedExceptionFromReplica(serverName, "getValueByIndex", t);
      throw new ReplicaRuntimeException(t);
    }
    finally
    {
      if (RMI_STATS)
        stats.exit(Stats.Types.GET_VALUE_BY_INDEX);
    }
  }
  
  
  
  /**
   * The client's string form is its call statistics only; it does not include serverName or
   * replicaId.
   */
  @Override
  public String toString()
  {
    return stats.toString();
  }

  /**
   * Writes a debug line only when the DEBUG category is enabled; the system property then decides
   * whether the full stack trace or only the exception's toString text is printed.
   */
  private void debugLogRemoteException(String action, RemoteException e)
  {
    if (DEBUG.isEnabled())
    {
      // The message names the numeric replicaId, while the replica logger elsewhere uses
      // serverName.
      String msg = "RemoteException during " + action + " on replica " + replicaId;

      if (DEBUG_REMOTEEXCEPTION_STACKTRACE)
      {
        // Passing the exception object makes the debug utility print its stack trace.
        com.bea.wcp.sip.util.Debug.pd(msg, e); 
      }
      else
      {
       // Include exception but prevent full stack trace
        com.bea.wcp.sip.util.Debug.pd(msg + ": " + e); 
      }
    }
  }

  /**
   * Static, so it serializes not-registered handling across every client instance, not just within
   * one.
   */
  private static final Object shutdownLock = new Object();
  
  /**
   * Public and static so other code can use the same reaction; it logs the rejection, sends an
   * SNMP trap and starts engine shutdown, all while holding shutdownLock.
   */
  public static AsyncResult handleClientNotRegistered(String serverName)
  {
    // Holding the lock keeps concurrent callers from interleaving their log, trap and shutdown
    // steps; a second caller waits and then repeats the same three steps.
    synchronized (shutdownLock)
    {
      ReplicatedStoreLogger.logClientNotRegistered(serverName);
      // The local server name is looked up through the kernel identity because ManagementService's
      // runtime access requires it.
      String engineName = ManagementService.getRuntimeAccess(KERNEL_ID).getServer().getName();
      snmpTrapRegistrationRemoved(engineName, serverName);

      String errMsg = "Replica [" + serverName + "] claims that engine" +
                      "[" + engineName + "] is not registered";
      // The Throwable is created only to carry the reason into startShuttingDown; it is never
      // thrown.
      Throwable t = new Throwable(errMsg);
      // Shutdown is only started here; this method returns without waiting for it to finish.
      CommonService.startShuttingDown(1, false, t);
    }          

    // Callers pass this null straight back as their AsyncResult, so the code that receives it must
    // handle a null result after a not-registered response.
    return null;
  }

  /**
   * Sends the trap only in a server process that has an SNMP agent; otherwise it does nothing.
   */
  private static void snmpTrapRegistrationRemoved(String engineName, String replicaName)
  {
    // Outside a server kernel there is no CommonService agent to ask, so the trap is skipped.
    if (Kernel.isServer())
    {
      SNMPAgent agent = CommonService.theOne().getSNMPAgent();
      if (agent != null)
      {
        agent.sendReplicaRemovedEnginesRegistration(engineName, replicaName);
      }
    }
  }

  /**
   * Per-client RMI call counters, updated only when RMI_STATS is on; all reads and writes of the
   * arrays happen under the object's monitor.
   */
  private static class Stats
  {
    /**
     * Each constant's ordinal indexes both counter arrays, so adding or reordering constants
     * changes the array positions but stays consistent, since the arrays are sized from
     * Types.values().
     */
    enum Types
    {
      REGISTER, LOCK_AND_GET, LOCK_AND_GET_TIMERS, PUT_AND_UNLOCK, REMOVE,
      PUT_FOR_BACKUP, ACTIVATE_BACKUP, DELETE_BACKUP, UNLOCK, UNLOCK_TIMER_LOCKS,
      GET_VIEW, REPORT_REPLICA_DEATH, GET_DATA, HEART_BEAT,
      GET_INFO, DUMP_LOCK_STATE, CLEAR, GET_VALUE_BY_INDEX, UPDATE_INDEX_TABLES
    }

    /**
     * Calls currently in progress for each type: raised by enter and lowered by exit.
     */
    int[] counters = new int[Types.values().length];
    /**
     * Total calls ever started for each type; it is never decremented.
     */
    long[] countersCum = new long[Types.values().length];

    /**
     * Called once at the start of each wrapped call; both counters rise together, so for example
     * three concurrent lockAndGet calls show 3 in progress and 3 cumulative.
     */
    public void enter(Types t)
    {
      int index = t.ordinal();
      synchronized (this)
      {
        counters[index]++;
        countersCum[index]++;
      }
    }

    /**
     * Called from each method's finally block, so the in-progress count drops even when the call
     * throws; the cumulative count is left unchanged.
     */
    public void exit(Types t)
    {
      int index = t.ordinal();
      synchronized (this)
      {
        counters[index]--;
      }
    }

    /**
     * Reports only the five lock-related call types, then a net lock figure and totals over those
     * five.
     */
    @Override
    public synchronized String toString()
    {
      int count = 0;
      int countCum = 0;
      StringBuilder sb = new StringBuilder();

      // Only these five types are summed, so the Total at the end covers them alone, not every
      // counted call.
      for (Types t : new Types[] { Types.LOCK_AND_GET,
                                   Types.PUT_AND_UNLOCK, 
                                   Types.UNLOCK, 
                                   Types.REMOVE,
                                   Types.UNLOCK_TIMER_LOCKS} )
      {
        int index = t.ordinal();
        count += counters[index];
        countCum += countersCum[index];
        sb.append(t).append("=").append(counters[index]);
        sb.append("|").append(countersCum[index]);
        sb.append(" ");
      }

      // Starts minus releases: for example 10 lockAndGet, 6 putAndUnlock, 2 unlock and 1 remove
      // give NetLocked=3; timer locks are not part of this figure.
      long delta = countersCum[Types.LOCK_AND_GET.ordinal()] - countersCum[Types.PUT_AND_UNLOCK.ordinal()] -
        countersCum[Types.UNLOCK.ordinal()] - countersCum[Types.REMOVE.ordinal()];

      sb.append("NetLocked=").append(delta);

      // Printed as in-progress total, then cumulative total, separated by "|", the same layout as
      // each per-type entry.
      sb.append("|||Total=").append(count);
      sb.append("|").append(countCum);

      return sb.toString();
    }

    /**
     * Dumps the counters of all call types.
     */
    public synchronized String toString1()
    {
      int count = 0;
      int countCum = 0;
      StringBuilder sb = new StringBuilder();

      // Walks every type in ordinal order, so the output lists all types, including those never
      // called, with their in-progress and cumulative counts.
      for (int i = 0; i < counters.length; i++)
      {
        count += counters[i];
        countCum += countersCum[i];
        sb.append(Types.values()[i]).append("=").append(counters[i]);
        sb.append("|").append(countersCum[i]);
        sb.append(" ");
      }
      sb.append("|||Total=").append(count);
      sb.append("|").append(countCum);
      return sb.toString();
    }
  }

  /**
   * Runs the action as the kernel subject for both the user and the caller identity; the cast
   * assumes every action passed here returns an AsyncResult, which holds for each data call above.
   */
  private AsyncResult runAsKernel(PrivilegedExceptionAction r) throws PrivilegedActionException
  {
      return (AsyncResult) SecurityServiceManager.runAs(KERNEL_ID, KERNEL_ID, r);
  }

}
