/*
 * Builds the call-state manager on a replicated store client created for the server's data tier,
 * and logs whether the store's init succeeded; the manager is built even when init fails. Starting
 * it runs the inherited start and then, when a backup queue receiver is available, attaches a
 * backup message consumer. When the dialog-index setting is on, the tags it creates for call
 * states encode the partition of the call's key.
 */
package com.bea.wcp.sip.replicatedstore.server;

import com.bea.wcp.sip.engine.server.CallState;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.engine.server.setup.WlssImageSource;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.management.descriptor.resource.DataTierResource;
import com.bea.wcp.sip.replicatedstore.client.ReplicatedStoreClient;
import com.bea.wcp.sip.replicatedstore.client.ReplicatedStoreClientImpl;
import com.bea.wcp.sip.util.IDUtils;

import java.io.PrintStream;

import javax.jms.JMSException;
import javax.jms.QueueReceiver;

import weblogic.sip.storage.Key;
import weblogic.utils.Debug;

/**
 * The manager of call state. It is implementation of the replicated call state manager.
 */
public final class ReplicatedCallStateManager extends PersistentCallStateManager {
    /**
     * Read once at class load from the dialog-index setting; when true, createTag embeds the key's
     * partition in the tag.
     */
    private static boolean LOCAL_TAG_ENCODE_PARTITION = ServerConfig.DIALOG_INDEX_ENABLED;

    public ReplicatedCallStateManager(CanaryServer server) {
        // createStore is static, so the store is built and its init attempted before the
        // superclass constructor receives it.
        super(server, createStore(server));
    }

    @Override
    public void start() {
        super.start();
        // Runs after super.start, so the consumer is attached only once the inherited start has
        // returned.
        initializeBackupJMSConsumer();
    }

    private void initializeBackupJMSConsumer() {
        QueueReceiver qr = CallStateBackupMessageConsumer.getBackupQueueReceiver();
        // When no receiver is available, start ends without a consumer.
        if (qr == null) {
            return;
        }
        Debug.say("Creating CallStateBackupMessageConsumer on the backup site.");
        try {
            new CallStateBackupMessageConsumer(qr);
        } catch (JMSException e) {
            e.printStackTrace();
        }
    }

    private static ReplicatedStoreClient createStore(CanaryServer server) {
        ReplicatedStoreClientImpl store = ReplicatedStoreClientImpl
                .createWeblogicClient(DataTierResource.getDataTierBean(),
                        server.getSipServerRuntimeMBean());
        // A failed init is only logged; the store is returned either way.
        if (store.init()) {
            EngineLogger.logReplicatedCallStateManagerInitialized();
        } else {
            EngineLogger.logReplicatedCallStateManagerInitializationFailure();
        }
        return store;
    }

    @Override
    public void dumpImage(PrintStream out, WlssImageSource img) {
        super.dumpImage(out, img);
    }

    private ReplicatedStoreClient getReplicatedStore() {
        // The cast relies on the constructor having handed the superclass the
        // ReplicatedStoreClient built by createStore.
        return (ReplicatedStoreClient) getCallStateStore();
    }

    public boolean isOnline() {
        return getReplicatedStore().isOnline();
    }

    public String createTag(CallState cs) {
        if (LOCAL_TAG_ENCODE_PARTITION) {
            Key key = cs.getKey();
            // A call state without a key falls back to a key the store derives from its call id.
            if (key == null) {
                key = getCallStateStore().getKey(cs.getCallId());
            }
            // Maps the key into one of the store's partitions, and that partition number goes into
            // the tag.
            int partition = key.partition(getReplicatedStore().getPartitionCount());
            return IDUtils.createTag(partition);
        }
        return IDUtils.createTag();
    }

}
