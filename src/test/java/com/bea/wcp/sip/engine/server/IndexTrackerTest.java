/*
 * `IndexTracker` records, for each index key, the action waiting to be published, folding later
 * actions on the same key into earlier ones. `mergeCurrentIndexes` applies the waiting adds and
 * removes to a set of session ids read from current indexes. `depositUpdateDelta` hands out the
 * merged actions and clears them.
 */
package com.bea.wcp.sip.engine.server;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.index.Index;
import com.bea.wcp.sip.index.IndexActionType;
import com.bea.wcp.sip.index.IndexUpdateAction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IndexTrackerTest {

  /**
   * Builds call-state info for the app `app` with the given expiration time.
   */
  private static CallStateInfo info(String callStateId, long expires) {
    CallStateInfo csi = new CallStateInfo(callStateId, "app");
    csi.setExpirationTime(expires);
    return csi;
  }

  @Test
  void unpublishedActionsOnOneKeyMerge() {
    IndexTracker tracker = new IndexTracker();
    tracker.indexKeyRemoved("k1", info("cs1", 0));
    tracker.indexKeyAdded("k1", info("cs1", 10));        // Remove then Add => Update
    tracker.indexKeyAdded("k2", info("cs2", 10));
    tracker.indexKeyUpdated("k2", info("cs2", 20));      // Add then Update => Add, newer expiration
    tracker.indexKeyAdded("k3", info("cs3", 10));
    tracker.indexKeyRemoved("k3", info("cs3", 0));       // Add then Remove => nothing

    // A mutable copy is needed because `mergeCurrentIndexes` changes the set in place.
    Set<String> sasIds = new HashSet<>(Set.of("cs1", "old"));
    tracker.indexKeyRemoved("k4", info("old", 0));
    tracker.mergeCurrentIndexes(new Index[] {IndexTracker.toGenericIndex("k2"), IndexTracker.toGenericIndex("k4")},
        sasIds, "app");
    // "old" leaves the set because of the waiting remove on k4, and cs2 joins it because of the
    // waiting add on k2.
    assertEquals(Set.of("cs1", "cs2"), sasIds);          // pending Add and Remove seen before the deposit

    List<IndexUpdateAction> delta = tracker.depositUpdateDelta(null);
    // Three actions remain because the add and remove on k3 cancelled each other out.
    assertEquals(3, delta.size());
    for (IndexUpdateAction a : delta) {
      switch (a.getIndex().getIndexValue()) {
        case "k1" -> assertEquals(IndexActionType.Update, a.getActionType());
        case "k2" -> {
          assertEquals(IndexActionType.Add, a.getActionType());
          assertEquals(20, a.getExpiration());
        }
        case "k4" -> assertEquals(IndexActionType.Remove, a.getActionType());
        default -> fail("unexpected " + a);
      }
    }
    assertTrue(tracker.depositUpdateDelta(null).isEmpty()); // each change is deposited once
  }
}
