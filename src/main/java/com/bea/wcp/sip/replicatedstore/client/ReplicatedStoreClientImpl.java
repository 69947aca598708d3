/*
 * Client-side replicated store that spreads call state over a fixed number of partitions, each
 * served by a PartitionClient built on a PartitionManager. Each key chooses its partition through
 * Key.partition, and single-key operations go to that partition alone, while index actions are
 * grouped by partition and sent to each partition that has some. Aggregate operations such as
 * init, isOnline, timer polling, backups and info walk all partitions in id order. The object
 * binds itself in JNDI and also acts as the ClientManagementService, answering connect with its
 * client id and getProperty from a shared map.
 */
package com.bea.wcp.sip.replicatedstore.client;

import com.bea.wcp.sip.engine.server.CallStateBackup;
import com.bea.wcp.sip.engine.server.CallStateException;
import com.bea.wcp.sip.engine.server.setup.CommonService;
import com.bea.wcp.sip.i18n.ReplicatedStoreLogger;
import com.bea.wcp.sip.index.KeyIndex;
import com.bea.wcp.sip.index.StoreIndexAction;
import com.bea.wcp.sip.management.descriptor.beans.DataTierBean;
import com.bea.wcp.sip.management.descriptor.beans.PartitionBean;
import com.bea.wcp.sip.management.runtime.SipServerRuntimeMBean;
import com.bea.wcp.sip.replicatedstore.CallStateStatisticsImpl;
import com.bea.wcp.sip.replicatedstore.ClientManagementService;
import com.bea.wcp.sip.replicatedstore.PartitionManager;
import com.bea.wcp.sip.replicatedstore.PartitionManagerImpl;
import com.bea.wcp.sip.replicatedstore.PartitionManagerProvider;
import com.bea.wcp.sip.replicatedstore.PartitionScheme;
import com.bea.wcp.sip.replicatedstore.WeblogicRmiPartitionManagerProvider;
import com.bea.wcp.sip.replicatedstore.util.PeerMonitor;
import com.bea.wcp.sip.store.KeyCallId;
import com.bea.wcp.sip.store.KeyCallIdVerbose;
import com.bea.wcp.sip.store.PutModifiers;
import com.bea.wcp.sip.store.Store;
import com.bea.wcp.sip.store.StoreException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.jndi.Environment;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.rjvm.JVMID;
import weblogic.rmi.extensions.AsyncResult;
import weblogic.rmi.extensions.AsyncResultFactory;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.sip.storage.CallStateStatistics;
import weblogic.sip.storage.Key;
import weblogic.sip.storage.ResultData;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;
import weblogic.work.ExecuteThread;
import weblogic.work.ServerWorkManagerImpl;
import weblogic.work.WorkManager;

public class ReplicatedStoreClientImpl implements ReplicatedStoreClient, Container,
  ClientManagementService {

  /**
   * Kernel identity Logger uses to look up the local server name for its default file name.
   */
  private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

  private static final DebugCategory DEBUG =
    Debug.getCategory("wlss.ReplicatedStore");
  
  protected static final DebugCategory DEBUG_ENGINE = 
    Debug.getCategory("wlss.SipEngine");

  final static String JNDI_NAME = "com/bea/wcp/sip/replicatedstore/client/ReplicatedStoreClient";

  /**
   * Read once at class load; when true, every lock, put, remove and unlock is written to a
   * per-client file through Logger.
   */
  private final static boolean LOG_ENABLED = Boolean.getBoolean("replicated.store.client.log");
  
  /**
   * When true, createWeblogicClient gives each partition a PeerMonitor from its provider;
   * otherwise null is passed.
   */
  private static final boolean REPLICA_HOST_MONITOR_ENABLED = Boolean.getBoolean("replica.host.monitor.enabled");
  
  /**
   * Selects KeyCallIdVerbose instead of KeyCallId in getKey.
   */
  private static final boolean VERBOSE_KEY = Boolean.getBoolean("replica.key.debug");

  private final int partitionCount;
  /**
   * Index i holds the client for partition i; the factory methods fill it only after the
   * constructor returns.
   */
  private final PartitionClient partitionClients[];
  private final int[] failedTimerCounterByPartition;
  private final long clientId;
  /**
   * Null unless LOG_ENABLED is set; every logging call checks that flag before touching it.
   */
  private Logger logger;

  protected ReplicatedStoreClientImpl(long clientId, int numPartitions) {
    this.clientId = clientId;
    if (DEBUG.isEnabled())
      Debug.say("Client id: " + clientId);
    if (LOG_ENABLED) {
      Debug.say("Replicated store client logger enabled");
      logger = new Logger(clientId);
    }
    this.partitionCount = numPartitions;
    this.partitionClients = new PartitionClient[numPartitions];
    this.failedTimerCounterByPartition = DEBUG_ENGINE.isEnabled() ? new int[numPartitions] : null;

    // Binds this object in JNDI while every partitionClients entry is still null, since the
    // factories fill the array afterwards.
    publish();
  }

  public void publish() {
    Context c = null;
    try {
      c = getContext();
      // rebind replaces any object already bound under the same name instead of failing.
      c.rebind(ReplicatedStoreClientImpl.JNDI_NAME, this);
      if (DEBUG.isEnabled())
        Debug.say("Bound the ReplicatedStoreClientImpl to JNDI tree: " + this);
    } catch (NamingException e) {
      // A binding failure is fatal and becomes an AssertionError; the finally block still closes
      // the context.
      throw new AssertionError(e);
    } finally {
      if (c != null) {
        try {
          c.close();
        } catch (NamingException e) {
          // ignore
        }
      }
    }
  }
  
  /**
   * The binding is not replicated to other cluster members, and missing intermediate contexts
   * along JNDI_NAME are created.
   */
  private static Context getContext() throws NamingException {
    Environment env = new Environment();
    env.setReplicateBindings(false);
    env.setCreateIntermediateContexts(true);
    return env.getInitialContext();
  }

  /**
   * Builds one PartitionClient per configured PartitionBean, with the client id taken from this
   * JVM's transient identity and the cluster id from the runtime MBean. The new object is passed
   * as both the container and the ClientManagementService of each partition.
   */
  public static ReplicatedStoreClientImpl createWeblogicClient(DataTierBean dtb,
      SipServerRuntimeMBean ssrmb) {
    long clientId = JVMID.localID().getTransientIdentity().getIdentityAsLong();
    long clusterId = ssrmb.getClusterId();
    PartitionBean pmbs[] = dtb.getPartitions();
    ReplicatedStoreClientImpl clientImpl = new ReplicatedStoreClientImpl(clientId, pmbs.length);
    for (int partitionId=0, n=clientImpl.partitionCount; partitionId<n; ++partitionId) {
      // Each partition's configured server names become ServerMBeans, handed to a provider used by
      // that partition alone.
      ServerMBean smbs[] = toServerMBeans(pmbs[partitionId].getServerNames());
      WeblogicRmiPartitionManagerProvider provider = new WeblogicRmiPartitionManagerProvider(smbs);
      try {
        PeerMonitor peerMonitor = null;
        if (REPLICA_HOST_MONITOR_ENABLED) {
          peerMonitor =  provider.createPeerMonitor();
        }
        PartitionManager mgr = new PartitionManagerImpl(partitionId, pmbs[partitionId].getName(), provider);
        clientImpl.partitionClients[partitionId] = new PartitionClient(clientImpl, mgr, clientImpl,
            clientId, clusterId, peerMonitor);
      } catch (UnknownHostException e) {
        // An unresolvable host aborts the whole construction with an unchecked exception.
        throw new RuntimeException(e);
      }
    }
    return clientImpl;
  }
  
  /**
   * Resolves names in their given order against the servers of the current domain. A name with no
   * match fails the assertion when assertions are enabled; otherwise a null is added to the
   * result.
   */
  private static ServerMBean[] toServerMBeans(String[] serverNames) {
    ArrayList<ServerMBean> serverList = new ArrayList<ServerMBean>();
    AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject)AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
    ServerMBean[] servers = ManagementService.getRuntimeAccess(KERNEL_ID).getDomain().getServers();
    for( String serverName: serverNames ){
      ServerMBean server =  getServerByName( servers, serverName );
      assert server != null;
      serverList.add(server);
    }
    return serverList.toArray(new ServerMBean[serverList.size()]);
  }
  
  /**
   * Linear search by exact, case-sensitive name; returns null when absent.
   */
  private static ServerMBean getServerByName( ServerMBean[] servers, String serverName ){
    for( ServerMBean server: servers ){
      if( server.getName().equals(serverName) ){
        return server;
      }
    }
    return null;
  }

  /**
   * Builds a client for use outside the server container: all partitions share one provider and
   * the given ClientManagementService, are named partition-0, partition-1 and so on, get no
   * PeerMonitor and are flagged as outside the container.
   */
  public static ReplicatedStoreClientImpl createGenericClient(long clientId, long clusterId,
                                                          int numPartitions, ClientManagementService cad,
                                                          PartitionManagerProvider pmp) {
    ReplicatedStoreClientImpl clientImpl = new ReplicatedStoreClientImpl(clientId, numPartitions);
    for (int partitionId = 0; partitionId < numPartitions; partitionId++) { 
        PartitionManager mgr = new PartitionManagerImpl(partitionId, "partition-" + partitionId, pmp);
        clientImpl.partitionClients[partitionId] = new PartitionClient(clientImpl, mgr, cad,
            clientId, clusterId, null);
        clientImpl.partitionClients[partitionId].setOutsideContainer(true);
      }
    return clientImpl;
  }

  @Override
  public boolean init() {
    boolean success = true;
    try {
      for (PartitionClient partitionClient : partitionClients) {
        if (!partitionClient.init()) {
          success = false;
        }
      }
    } catch (InvalidPartitionSchemeException e) {
      handleChildException(e);
    }
    return success;
  }

  @Override
  public boolean isOnline() {
    for( PartitionClient partitionClient: partitionClients ){
      if( !partitionClient.isOnline() ){
        return false;
      }
    }
    return true;
  }

  @Override
  public int getPartitionCount() {
    return partitionCount;
  }

  @Override
  public ResultData lockAndGet(Key callId, int cachedSequence) throws CallStateException {
    ResultData retval = null;
    try {
      if (LOG_ENABLED) {
        logger.logLockAndGet(callId);
      }
      PartitionClient partition = computePartitionId(callId);
      assert partition != null;
      retval = partition.lockAndGet(callId, cachedSequence);
    } catch(InvalidPartitionSchemeException e) {
      handleChildException(e);
    }
    return retval;
  }
  
  /**
   * Logs the offending scheme, asks CommonService to shut the server down, then throws
   * AssertionError so the calling operation cannot continue.
   */
  private void handleInvalidPartitionSchemeException(InvalidPartitionSchemeException e) {
    PartitionScheme scheme = e.getPartitionScheme();
    ReplicatedStoreLogger.logInvalidPartitionScheme(String.valueOf(scheme));
    CommonService.forceShutdownServer("InvalidPartitionSchemeException '" 
        + String.valueOf(scheme) 
        + "'. Must shut down.");
    throw new AssertionError();
  }

  /**
   * Writes the value to the key's partition together with the index actions that belong there,
   * then sends the remaining actions to their own partitions with callTime as the index threshold.
   * Example with 3 partitions and a key in partition 1: grouped actions [a], [b], [] send b with
   * the put, a through partitionClients[0].updateIndexTables, and nothing to partition 2.
   */
  public void putAndUnlock(Key callId,
                           int locktoken,
                           byte[] value, int timerTableId, long callTime, PutModifiers flags,
                           StoreIndexAction[] actions, CallStateStatistics stats)
    throws StoreException {
    try {
      // A null value is rejected outright; deletions must go through remove.
      if (value == null)
        throw new AssertionError("should call remove instead");
      if (LOG_ENABLED) {
        logger.logPutAndUnlock(callId);
      }
      PartitionClient partition = computePartitionId(callId);
      // Every index up to the partition count is read as a list, so marshalByPartition must return
      // a non-null list for each partition.
      List<StoreIndexAction>[] actionsByPartition = StoreIndexAction.marshalByPartition(actions, partitionClients.length);
      StoreIndexAction[] actions4CurrentPartition = actionsByPartition[partition.getPartitionId()].toArray(new StoreIndexAction[0]); 
      partition.putAndUnlock(callId, locktoken, value, timerTableId, callTime, flags, actions4CurrentPartition);
      // The put comes first, so an exception from it skips all updates to other partitions.
      for (int i=0; i<actionsByPartition.length; i++) {
        if (i!=partition.getPartitionId() && !actionsByPartition[i].isEmpty()) {
          partitionClients[i].updateIndexTables(actionsByPartition[i].toArray(new StoreIndexAction[0]), callTime, flags);
        }
      }
    } catch (InvalidPartitionSchemeException e) {
      handleChildException(e);
    }
  }

  public CallStateStatistics createCallStateStatistics() {
    return new CallStateStatisticsImpl();
  }

  @Override
  public void remove(Key callId, int locktoken, StoreIndexAction[] indexActions, PutModifiers flags) throws StoreException {
    try {
      if (LOG_ENABLED) {
        logger.logRemoveAndUnlock(callId);
      }
      // Removes the key first, then sends index actions to each partition that has any, including
      // the key's own, because partition remove takes no actions; the threshold passed is -1.
      PartitionClient partition = computePartitionId(callId);
      partition.remove(callId, locktoken);
      List<StoreIndexAction>[] actionsByPartition = StoreIndexAction.marshalByPartition(indexActions, partitionClients.length);
      for (int i=0; i<actionsByPartition.length; i++) {
        if (!actionsByPartition[i].isEmpty()) {
          partitionClients[i].updateIndexTables(actionsByPartition[i].toArray(new StoreIndexAction[0]), -1, flags);
        }
      }
    } catch (InvalidPartitionSchemeException e) {
      handleChildException(e);
    }
  }

  @Override
  public int lockAndGetTimers(Store.StoreContainer storeContainer) {
    int delay = -1;
    int n = getPartitionCount();

    for (int partition = 0; partition < n; partition++) {
      delay = lockAndGetTimers(partition, delay, storeContainer);
    }

    return delay;
  }


  /**
   * Folds one partition's delay into the running minimum, where -1 means no value yet; a failing
   * partition leaves the running value unchanged.
   */
  private int lockAndGetTimers(
          int partition, int delay, Store.StoreContainer storeContainer) {
    try {
      int d = lockAndGetTimers(partition, storeContainer);
      if (delay == -1 || d < delay)
        delay = d;
    } catch (StoreException e) {
      // The counter array exists only if engine debugging was enabled at construction, and it is
      // read only when it exists. The message is printed on the 1st, 101st, 201st, ...
      // failure of each partition.
      if (DEBUG_ENGINE.isEnabled() && failedTimerCounterByPartition != null) {
        if (failedTimerCounterByPartition[partition]++ % 100 == 0)
          Debug.say("Replication exception on partition " + partition + ": " + e);
      }
    }

    return delay;
  }

  @Override
  public int lockAndGetTimers(int partitionId, Store.StoreContainer storeContainer) throws StoreException {
    // Delegates directly, so a StoreException reaches the caller here, unlike in the aggregate
    // form.
    return partitionClients[partitionId].lockAndGetTimers(storeContainer);
  }


  @Override
  public void unlock(Key callId, int locktoken, long callTime) throws StoreException {
    PartitionClient partition = computePartitionId(callId);
    if (LOG_ENABLED) {
      logger.logUnlock(callId);
    }
    // The partition's unlock takes an array, so the single key is wrapped in one.
    Key[] keys = new Key[]{callId};
    try {
      partition.unlock(keys, locktoken, callTime);
    } catch (InvalidPartitionSchemeException e) {
      handleChildException(e);
    }
  }

  @Override
  public Key getKey(String callId) {
    // The cast gives both branches of the conditional the type Key.
    return VERBOSE_KEY ? (Key)new KeyCallIdVerbose(callId) : new KeyCallId(callId);
  }

  @Override
  public long getActiveCallStates() {
    // Builds a fresh info snapshot from every partition on each call; getDataUsage does the same.
    return getInfo().getKeyCount();
  }

  @Override
  public long getDataUsage() {
    return getInfo().getDataSize();
  }

  @Override
  public void putForBackup(CallStateBackup csBackup) throws StoreException {
    // Routed by the backup's key, like any single-key operation.
    PartitionClient partition = computePartitionId(csBackup.getKey());
    try {
      partition.putForBackup(csBackup);
    } catch (InvalidPartitionSchemeException e) {
      handleChildException(e);
    }
  }

  @Override
  public void activateBackup(byte primaryServerDomainId) {

    // Each partition is tried in turn; a StoreException is printed and the loop continues, so one
    // failing partition does not stop the rest.
    for (PartitionClient pc : partitionClients) {
      try {
        pc.activateBackup(primaryServerDomainId);
      } catch (InvalidPartitionSchemeException e) {
        handleChildException(e);
      } catch (StoreException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void deleteBackup(byte primaryServerDomainId) {
    // Same per-partition handling as activateBackup.
    for (PartitionClient pc : partitionClients) {
      try {
        pc.deleteBackup(primaryServerDomainId);
      } catch (InvalidPartitionSchemeException e) {
        handleChildException(e);
      } catch (StoreException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public Serializable getCallStateInfo(KeyIndex[] indexKeys) throws StoreException {
    List<KeyIndex>[] IndexByPartition = KeyIndex.marshalByPartition(indexKeys, partitionClients.length);
    try {
      for (int i=0; i<partitionClients.length; i++) {
        if (!IndexByPartition[i].isEmpty()) {
          Serializable value = partitionClients[i].getValueByIndex(IndexByPartition[i].toArray(new KeyIndex[0]));
          if (value != null) return value;
        }
      }
    } catch (InvalidPartitionSchemeException e) {
      handleChildException(e);
    }
    return null;
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public ReplicatedStoreInfo getInfo() {
    // One PartitionInfo per partition, in partition id order.
    PartitionInfo[] arr = new PartitionInfo[partitionCount];
    for (int i=0; i<partitionCount; i++) {
      arr[i] = partitionClients[i].getInfo();
    }
    return new ReplicatedStoreInfo(arr);
  }

  private PartitionClient computePartitionId(Key callId) {
    // Key.partition must return a value in 0..n-1 for n partitions; otherwise this indexing throws
    // ArrayIndexOutOfBoundsException.
    return partitionClients[callId.partition(partitionClients.length)];
  }

  @Override
  public AsyncResult connect() throws RemoteException {
    if (DEBUG.isEnabled()) {
      StringBuilder sb = new StringBuilder("Replica connected");
      appendThreadInfo(sb);
      Debug.say(sb.toString());
    }
    // The result is set before the AsyncResult is returned, so the caller receives the client id
    // immediately.
    AsyncResult r = AsyncResultFactory.getAsyncResult();
    r.setResult(clientId);
    return r;
  }

  /**
   * Appends a human-readable description of the current thread and
   * its WorkManager to the given builder, and returns the builder.
   */
  private StringBuilder appendThreadInfo(StringBuilder sb) {
    Thread th = Thread.currentThread();
    sb.append("; thread=").append(th);
    // The cast through Object allows testing the thread against ExecuteThread; WorkManager details
    // are added only for such threads, and the minimum-threads constraint only for a
    // ServerWorkManagerImpl.
    if ((Object) th instanceof ExecuteThread) {
      ExecuteThread et = (ExecuteThread) (Object) th;
      WorkManager wm = et.getWorkManager();
      if (wm != null) {
        sb.append("; WorkManager=").append(wm.getName());
        if (wm instanceof ServerWorkManagerImpl) {
          sb.append("; MinThreadsConstraint=");
          sb.append(((ServerWorkManagerImpl)wm).getMinThreadsConstraint());
        }
      }
    }
    return sb;
  }

  @Override
  public String toString() {
    return "ReplicatedStoreClientImpl:" + clientId;
  }

  @Override
  public void handleChildException(Throwable t) {
    if (t instanceof InvalidPartitionSchemeException) {
      handleInvalidPartitionSchemeException((InvalidPartitionSchemeException)t);
    }
  }

  /**
   * Shared between setProperty and remote getProperty calls; every access synchronizes on the map
   * itself.
   */
  private final HashMap<String, Object> properties = new HashMap<String, Object>();

  @Override
  public AsyncResult getProperty(String name) throws RemoteException {
    Object property;
    synchronized (properties) {
      property = properties.get(name);
    }
    // An unknown name yields an AsyncResult holding null.
    AsyncResult r = AsyncResultFactory.getAsyncResult();
    r.setResult(property);
    return r;
  }

  protected void setProperty(String name, Object value) {
    synchronized (properties) {
      properties.put(name, value);
    }
  }

  /**
   * Writes one tab-separated line per store operation: time in milliseconds, padded operation
   * code, key and client id.
   */
  static class Logger {
    /**
     * Each code is space-padded to 16 characters so the code column stays aligned.
     */
    private static final String CODE_LOCKANDGET = "LOCKANDGET      ";
    private static final String CODE_PUTANDUNLOCK = "PUTANDUNLOCK    ";
    private static final String CODE_REMOVEANDUNLOCK = "REMOVEANDUNLOCK ";
    private static final String CODE_UNLOCK = "UNLOCK          ";
    private static final char TAB = '\t';
    private final long clientId;
    private final PrintWriter writer;

    Logger(long clientId) {
      this.clientId = clientId;
      String fileName = System.getProperty("replicated.store.client.log.file");
      // Without the system property, the name is built from the server name, the fixed text
      // -repstore-client- and the current time in milliseconds, ending in .log.
      if (fileName == null) {
        String sn = ManagementService.getRuntimeAccess(KERNEL_ID).getServer().getName();
        fileName = sn + "-repstore-client-" + System.currentTimeMillis() + ".log";
      }
      try {
        FileOutputStream fos = new FileOutputStream(fileName);
        writer = new PrintWriter(fos);
        writer.println("TIME" + TAB + "CODE" + TAB + "KEY" + TAB + "OWNER");
      } catch (FileNotFoundException e) {
        // A file that cannot be opened aborts the Logger, and with it the client constructor, with
        // an unchecked exception.
        throw new RuntimeException("Failed to open replica log file " + fileName, e);
      }
    }

    void logLockAndGet(Object key) {
      print(CODE_LOCKANDGET, key);
    }

    void logPutAndUnlock(Object key) {
      print(CODE_PUTANDUNLOCK, key);
    }

    void logRemoveAndUnlock(Object key) {
      print(CODE_REMOVEANDUNLOCK, key);
    }

    void logUnlock(Object key) {
      print(CODE_UNLOCK, key);
    }

    private void print(String code, Object key) {
      String time = String.valueOf(System.currentTimeMillis());
      writer.println(time + TAB + code + TAB + key + TAB + clientId);
      // Flushed after every line so each record reaches the file without waiting for close.
      writer.flush();
    }

    void close() {
      writer.flush();
      writer.close();
    }
  }
}
