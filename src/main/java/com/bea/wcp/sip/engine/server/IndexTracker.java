/*
 * Buffers index changes for one call state until they are published. Server transactions that need
 * indexing are collected on add and on removal. Generic index-key changes are merged per index and
 * per CallStateInfo so that only the net pending action remains. depositUpdateDelta turns all
 * buffers into IndexUpdateAction lists and clears them, and mergeCurrentIndexes lets a lookup see
 * pending changes that are not yet published. createIndexTracker returns the DialogIndexTracker
 * subclass when dialog indexing is configured, which also publishes dialog indexes.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.index.Index;
import com.bea.wcp.sip.index.IndexActionType;
import com.bea.wcp.sip.index.IndexUpdateAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.sip.SipSession;

import weblogic.utils.Debug;

public class IndexTracker {
	static final boolean DEBUG = Debug.getCategory("wlss.CallState")
			.isEnabled();

	/**
	 * Transactions recorded since the last deposit; depositUpdateDelta empties both lists.
	 */
	private List<ServerTransaction> addedTransactions = new ArrayList<ServerTransaction>(
			1);
	private List<ServerTransaction> removedTransactions = new ArrayList<ServerTransaction>(
			1);

	/**
	 * At most one pending action per index and CallStateInfo pair, because a later action replaces
	 * the earlier one in the inner map.
	 */
	private Map<Index, HashMap<CallStateInfo, IndexUpdateAction>> sasIndexMap = new HashMap<Index, HashMap<CallStateInfo, IndexUpdateAction>>();

	/**
	 * Edits the caller's set in place using pending actions for appName only: Add inserts the call
	 * state id and Remove deletes it, while Update and other types leave the set unchanged.
	 */
	public final void mergeCurrentIndexes(Index[] indexes, Set<String> sasIds,
			String appName) {
		if (DEBUG) {
			com.bea.wcp.sip.util.Debug.say("Index SAS ids size before merge is:" + sasIds.size());
		}
		for (Index index : indexes) {
			Map<CallStateInfo, IndexUpdateAction> csiActions = sasIndexMap
					.get(index);
			if (csiActions != null && !csiActions.isEmpty()) {
				updateSasIdsWithCurrent(sasIds, appName, csiActions);
			}
		}
		if (DEBUG) {
			com.bea.wcp.sip.util.Debug.say("Index SAS ids size after merge is:" + sasIds.size());
		}
	}

	private void updateSasIdsWithCurrent(Set<String> sasIds, String appName,
			Map<CallStateInfo, IndexUpdateAction> csiActions) {
		for (CallStateInfo csi : csiActions.keySet()) {
			if (csi.getApplicationName().equals(appName)) {
				IndexUpdateAction action = csiActions.get(csi);
				IndexActionType actType = action.getActionType();
				switch (actType) {
				case Add:
					sasIds.add(csi.getCallStateId());
					if (DEBUG) {
						com.bea.wcp.sip.util.Debug.say("Add SAS id from index tracker");
					}
					break;
				case Remove:
					sasIds.remove(csi.getCallStateId());
					if (DEBUG) {
						com.bea.wcp.sip.util.Debug.say("Remove SAS id from index tracker");
					}
					break;
				default:
					break;
				}
			}
		}
	}

	public final void indexKeyAdded(String indexKey, CallStateInfo csInfo) {
		Index index = toGenericIndex(indexKey);
		IndexUpdateAction deltaUpdate = new IndexUpdateAction(index,
				IndexActionType.Add, csInfo);
		deltaUpdate.setExpiration(csInfo.getExpirationTime());
		updateSasIndexKeys(index, csInfo, deltaUpdate);
	}

	/**
	 * A first action for an index is stored as it is. A second action for the same CallStateInfo
	 * replaces the first, except that Remove then Add becomes Update, Add then Update stays Add
	 * because the Add was never published, and Add then Remove drops both. Other pairs simply keep
	 * the newer action.
	 */
	private final void updateSasIndexKeys(Index index, CallStateInfo csInfo,
			IndexUpdateAction deltaAction) {
		HashMap<CallStateInfo, IndexUpdateAction> csiActions = sasIndexMap
				.get(index);
		if (csiActions == null) {
			csiActions = new HashMap<CallStateInfo, IndexUpdateAction>(2);
			csiActions.put(csInfo, deltaAction);
			sasIndexMap.put(index, csiActions);
		} else {
			IndexUpdateAction oldAction = csiActions.put(csInfo, deltaAction);
			// We should only have the following three scenarios that old unpublished action were found: 
			// Remove then Add => Update
			// Add then Update => Add
			// Add then Remove => remove the pending action.
			if (oldAction != null) {
				if (DEBUG) {
					com.bea.wcp.sip.util.Debug.say("The old SAS IndexKey action is found.");
				}
				if (IndexActionType.Remove == oldAction.getActionType()
						&& IndexActionType.Add == deltaAction.getActionType()) {
					deltaAction.setActionType(IndexActionType.Update);
				} else if (IndexActionType.Add == oldAction.getActionType()
						&& IndexActionType.Update == deltaAction
								.getActionType()) {
					deltaAction.setActionType(IndexActionType.Add);
				} else if (IndexActionType.Add == oldAction.getActionType()
						&& IndexActionType.Remove == deltaAction
								.getActionType()) {
					// This removes the Remove that was just put, so an Add and Remove that were
					// never published cancel out; the inner map may stay empty in sasIndexMap,
					// which adds nothing on deposit.
					csiActions.remove(csInfo);
				}
			}
		}
		if (DEBUG) {
			com.bea.wcp.sip.util.Debug.say("SAS IndexKey Update: " + deltaAction);
		}
	}

	/**
	 * Unlike add and update, a removal carries no expiration time.
	 */
	public final void indexKeyRemoved(String indexKey, CallStateInfo appInfo) {
		Index index = toGenericIndex(indexKey);
		IndexUpdateAction deltaUpdate = new IndexUpdateAction(index,
				IndexActionType.Remove, appInfo);
		updateSasIndexKeys(index, appInfo, deltaUpdate);
	}

	public final void indexKeyUpdated(String indexKey,
			CallStateInfo appSessionInfo) {
		Index index = toGenericIndex(indexKey);
		IndexUpdateAction deltaUpdate = new IndexUpdateAction(index,
				IndexActionType.Update, appSessionInfo);
		deltaUpdate.setExpiration(appSessionInfo.getExpirationTime());
		updateSasIndexKeys(index, appSessionInfo, deltaUpdate);
	}

	public final void transactionAdded(CallState cs, ServerTransaction svrTxn) {
		if (checkRecord(cs, svrTxn)) {
			if (DEBUG) {
				com.bea.wcp.sip.util.Debug.say("Record transaction " + svrTxn.getKey());
			}
			addedTransactions.add(svrTxn);
		}
	}

	/**
	 * Only transactions passing checkRecord are recorded; they are published later as Destroy
	 * actions.
	 */
	public final void trandactionRemoved(CallState cs, ServerTransaction svrTxn) {
		if (checkRecord(cs, svrTxn)) {
			if (DEBUG) {
				com.bea.wcp.sip.util.Debug.say("Record transaction removal " + svrTxn.getKey());
			}
			removedTransactions.add(svrTxn);
		}
	}

	public void sessionRemoved(String dialogId, SipSessionImpl ss) {
		// no op at this level
	}

	/**
	 * The output order is transaction Adds, transaction Destroys, then the merged index-key
	 * actions. Removed transactions carry no CallStateInfo. Each buffer is cleared after it is
	 * read, so a second call with no new changes returns an empty list.
	 */
	public List<IndexUpdateAction> depositUpdateDelta(CallState cs) {
		List<IndexUpdateAction> deltaList = new ArrayList<IndexUpdateAction>();

		// publish added transactions
		for (ServerTransaction svrTxn : addedTransactions) {
			Index index = new Index(Index.Type.TRANSACTION, svrTxn.getKey());
			String appName = svrTxn.getRequest().getARFoundServlet()
					.getContext().getApplicationName();
			IndexUpdateAction action = new IndexUpdateAction(index,
					IndexActionType.Add, new CallStateInfo(cs.getCallId(),
							appName));
			deltaList.add(action);
		}
		// reset the list
		addedTransactions.clear();

		// publish removed transactions
		for (ServerTransaction svrTxn : removedTransactions) {
			Index index = new Index(Index.Type.TRANSACTION, svrTxn.getKey());
			IndexUpdateAction action = new IndexUpdateAction(index,
					IndexActionType.Destroy, null);
			deltaList.add(action);
		}
		// reset the list
		removedTransactions.clear();

		// publish the updates resulted from SAS/CallId changes
		for (Index sasIndex : sasIndexMap.keySet()) {
			HashMap<CallStateInfo, IndexUpdateAction> csiActions = sasIndexMap
					.get(sasIndex);
			deltaList.addAll(csiActions.values());
		}
		// reset the list
		sasIndexMap.clear();

		if (DEBUG) {
			com.bea.wcp.sip.util.Debug.say("Cached index updates: " + deltaList);
		}
		return deltaList;
	}

	/**
	 * A transaction is recorded when dialog indexing is on and the request carries Join/Replaces
	 * info, or when it is an initial INVITE whose effective Call-ID differs from the call state's
	 * Call-ID.
	 */
	private boolean checkRecord(CallState cs, ServerTransaction txn) {
		SipServletRequestImpl req = txn.getRequest();
		return (ServerConfig.DIALOG_INDEX_ENABLED && req
				.getJoinReplacesHeaderInfo() != null)
				|| (req.isInitial() && txn.isInvite() && !(cs.getCallId()
						.equals(req.getEffectiveCallId())));
	}

	public static IndexTracker createIndexTracker() {
		if (ServerConfig.DIALOG_INDEX_ENABLED) {
			return new DialogIndexTracker();
		} else {
			return new IndexTracker();
		}
	}

	public static Index toGenericIndex(String key) {
		return new Index(Index.Type.GENERIC, key);
	}

	static class DialogIndexTracker extends IndexTracker {
		private List<String> removedDialogs = new ArrayList<String>();

		/**
		 * Dialog ids are queued here and published as Destroy actions on the next deposit.
		 */
		public void sessionRemoved(String dialogId, SipSessionImpl ss) {
			if (DEBUG) {
				com.bea.wcp.sip.util.Debug.say("Dialog removal tracker: remove session " + dialogId);
			}
			removedDialogs.add(dialogId);
		}

		/**
		 * After the base deltas, every UA session of each application session that is past INITIAL
		 * and INVITE based is published again on each deposit, as Destroy if terminated and
		 * otherwise as Add with its Call-ID and application name. The queued removed dialogs are
		 * then added as Destroy actions and the queue is cleared.
		 */
		public List<IndexUpdateAction> depositUpdateDelta(CallState cs) {
			List<IndexUpdateAction> deltaList = new ArrayList<IndexUpdateAction>();
			deltaList.addAll(super.depositUpdateDelta(cs));

			Iterator<SipApplicationSessionImpl> apps = cs
					.getAppSessionsIterator();
			SipApplicationSessionImpl sas = null;
			CallStateInfo info = null;
			while (apps.hasNext()) {
				sas = apps.next();
				info = new CallStateInfo(sas.getCallState().getCallId(),
						sas.getApplicationName());
				for (SipSessionImpl ss : sas.getAllSipSessions()) {
					if (checkRecord(ss)) {
						Index index = new Index(Index.Type.DIALOG,
								getDialogId(ss));
						if (ss.getState() == SipSession.State.TERMINATED) {
							deltaList.add(new IndexUpdateAction(index,
									IndexActionType.Destroy, null));
						} else {
							deltaList.add(new IndexUpdateAction(index,
									IndexActionType.Add, info));
						}
					}
				}
			}
			for (String removal : removedDialogs) {
				deltaList.add(new IndexUpdateAction(new Index(Index.Type.DIALOG,
						removal), IndexActionType.Destroy, null));
			}
			removedDialogs.clear();
			if (DEBUG) {
				com.bea.wcp.sip.util.Debug.say("Cached dialog updates: " + deltaList);
			}
			return deltaList;
		}

		private boolean checkRecord(SipSessionImpl ss) {
			return ss.isUA() && ss.getState() != SipSession.State.INITIAL
					&& ss.isInviteBaseMethod();
		}

		/**
		 * The downstream dialog id is preferred, and the upstream id is used only when the
		 * downstream one is null.
		 */
		public String getDialogId(SipSessionImpl ss) {
			return ss.getDownstreamDialogId() != null ? ss
					.getDownstreamDialogId() : ss.getUpstreamDialogId();
		}
	}
}
