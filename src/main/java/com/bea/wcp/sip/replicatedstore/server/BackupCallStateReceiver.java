/*
 * Receives call-state backups sent from another site and applies them to this replica's local
 * store, index tables and persistence layer. put and remove mirror single entries, activate turns
 * a site's dormant backups into live state, and delete discards a site's backups. The activated
 * set links these calls: once a site is activated, put drops its entries until delete clears the
 * mark.
 */
package com.bea.wcp.sip.replicatedstore.server;

import com.bea.wcp.sip.store.PutModifiers;
import com.bea.wcp.sip.util.timer.HeapQueue;

import java.util.HashSet;

import weblogic.sip.storage.Key;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Manages replication of a partitions call states for backup and georedundancy
 * purposes.
 * 
 * BackupCallStateReceiver implements the geo-receiver side of the BCSR
 * subsystem
 */
final class BackupCallStateReceiver {

  private static final DebugCategory DEBUG_GEO = Debug.getCategory("wlss.Geo");

  /**
   * keeps track of the list of site's for which we have already received
   * activate requests. We need to know this because the geo sender may retry
   * putForBackup after we receive an activate request.
   */
  private final HashSet<Byte> activated = new HashSet<Byte>();

  private final PersistenceManager persistenceManager;

  /**
   * Built once in the constructor with database persistence switched on, then shared by every
   * persistenceManager.put call made from put.
   */
  private final PutModifiers putModifiers;

  BackupCallStateReceiver(PersistenceManager persistenceManager) {
    this.persistenceManager = persistenceManager;
    putModifiers = new PutModifiers();
    putModifiers.setPersistDatabase(true);
  }

  void put(long clusterId, byte site, Key key, byte[] data, int version,
      long time, LocalStore store, ReplicatedIndexTableManager indexManager) {
    // The byte site is boxed for the set lookup; a retry that reaches put after activation returns
    // here and leaves the activated state untouched.
    if (activated.contains(site)) {
      if (DEBUG_GEO.isEnabled()) {
                                  Debug.
                                      say("putForBackup.put, dropping because activated: site="
            + site + " key=" + key);
      }
      return;
    }
    if (DEBUG_GEO.isEnabled()) {
      Debug.say("putForBackup.put: site=" + site + " key=" + key);
    }
    // The version value alone picks the route: index data goes only to the index manager and never
    // reaches persistenceManager, anything else is stored as a call state.
    if (indexManager.isIndexData(version)) {
      indexManager.putFromBackup(site, key, data, time);
    } else {
      DataInfo di = store.getDataInfo(key);
      // The first backup of a key creates its DataInfo stamped with the sending site and cluster;
      // later ones must match that owner (checked only with assertions enabled) and just refresh
      // the time.
      if (di == null) {
        di = new DataInfo(key);
        di.setSite(site, clusterId, time);
        store.putDataInfo(di);
      } else {
        assert site == di.getSite() && clusterId == di.getClusterId();
        di.setSite(site, clusterId, time);
      }
      persistenceManager.put(store, key, data, version, time, putModifiers);
    }
  }

  void remove(byte site, Key key, LocalStore store,
      ReplicatedIndexTableManager indexManager) {
    if (DEBUG_GEO.isEnabled()) {
      Debug.say("putForBackup.remove: site=" + site + " key=" + key);
    }
    store.remove(key);
    indexManager.remove(key);
  }

  void activate(byte siteId, HeapQueue queue, LocalStore store, ReplicatedIndexTableManager indexManager) {
    if (DEBUG_GEO.isEnabled()) {
      Debug.say("Activating dormant callstates for site:" + siteId);
    }
    // The site is marked before the store and index activate, so any put arriving for it from this
    // point on is dropped.
    activated.add(siteId);
    store.activate(Byte.valueOf(siteId), queue);
    indexManager.activate(siteId);
  }

  public void delete(byte siteId, LocalStore store,
      ReplicatedIndexTableManager indexManager) {
    if (DEBUG_GEO.isEnabled()) {
      Debug.say("Deleting callstates for site:" + siteId);
    }
    // Clearing the mark lets put accept this site's backups again.
    activated.remove(siteId);
    store.deleteSite(siteId);
    indexManager.delete(siteId);
  }
}
