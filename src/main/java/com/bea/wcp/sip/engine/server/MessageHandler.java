package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.WlssAsynchronousAction;
import com.bea.wcp.sip.diagnostics.instrumentation.DiagnosticHelper;
import com.bea.wcp.sip.engine.SipEngineException;
import com.bea.wcp.sip.engine.SipServletMessageAdapter;
import com.bea.wcp.sip.engine.SipServletRequestAdapter;
import com.bea.wcp.sip.engine.connector.transport.SidewaysTransport;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.server.ar.ContainerProcessExternalRequest;
import com.bea.wcp.sip.engine.server.ar.ContainerProcessInternalRequest;
import com.bea.wcp.sip.engine.server.ar.WlssSipTargetedRequestInfo;
import com.bea.wcp.sip.engine.server.olp.OverloadProtection;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.i18n.TransportLogger;
import com.bea.wcp.sip.store.StoreException;
import com.bea.wcp.sip.util.Debug;
import com.bea.wcp.sip.util.IDUtils;
import com.bea.wcp.sip.util.latency.Latency;
import com.bea.wcp.sip.util.latency.LatencyLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;

import weblogic.diagnostics.context.DiagnosticContext;
import weblogic.diagnostics.context.DiagnosticContextFactory;
import weblogic.diagnostics.instrumentation.DiagnosticMonitor;
import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

/**
 * MessageHandler receives all requests and responses that arrive at this server
 * and processes them as follows:
 *
 * <ol>
 * <li>Find the call state ID that the message maps to.
 * <li>Add the message to the message queue for that call state ID.
 * <li>Acquire the lock for that call state.
 * <li>Retrieve the call state for that call state ID.
 * <li>Pass the message and and the call state to TransactionManager for
 * processing.
 * <li>Replicate and release the call state.
 * <li>Release the lock for that call state.
 * </ol>
 *
 */

public final class MessageHandler {

    //-------------------------------------------------------------------------
    // MEMBER VARIABLES
    //-------------------------------------------------------------------------

    private final CanaryServer server;
    private final CallStateManager csm;
    private final TransactionManager txm;
    private final OverloadProtection overload;
    private final SipPerformanceRuntime perf;

    private final HashMap<String, MessageQueue> queues;
    private final Timer timer;
    private final WorkManager workManager;

    // Diagnostic monitor used for dye injection.
    private static DiagnosticMonitor dyeInjectionMonitor = null;

    /**
     * Initial retry delay in ms after a call state lock fails. The default is 10.
     */
    private static final int INIT_DELAY =
        Integer.getInteger("wlss.replication.retry.delay", 10);

    // The retry delay stops doubling once it reaches this value
    private static final int MAX_SLEEP_TIME =
        Integer.getInteger("wlss.callstate.lock.maxSleepTimeMillis", 50);

    // cutoff point for emitting "unable to get lock" message
    private static final int MAX_DELAY = calcMaxDelay();

    // Print debug messages.
    private static final boolean DEBUG = Boolean.getBoolean("MHDebug");

    // Print CallState debug messages.
    private static final boolean CS_DEBUG =
        weblogic.utils.Debug.getCategory("wlss.CallState").isEnabled();

    //
    // If latency logging is enabled.
    //
    private static final boolean LATENCY = LatencyLogger.isEnabled();

    //-------------------------------------------------------------------------
    // PUBLIC METHODS
    //-------------------------------------------------------------------------

    /**
     * Create a new MessageHandler
     *
     * @param server the canary server that created this message handler
     */
    MessageHandler(CanaryServer server) {
        this.server = server;

        csm = server.getCallStateManager();
        txm = server.getTransactionManager();

        overload = OverloadProtection.getInstance();
        perf     = server.getSipPerformanceRuntime();

        queues = new HashMap<String, MessageQueue>();
        // Daemon timer, so pending retries do not keep the JVM alive.
        timer = new Timer(true);

        workManager = WorkManagerFactory.getInstance().find("wlss.transport");
    }

    /**
     * Add a SIP message to the message queue for whichever call the msg belongs
     * to.
     *
     * @param msg the message that should be processed
     */
    public void receiveMessage(SipServletMessageImpl msg)
        throws CallStateException {

        // Overload is checked before anything else, so a rejected request gets a 503 and nothing
        // further is done with it. Rejected responses are dropped, since sendErrorResponse never
        // answers a response.
        if (overload.isRejected(msg)) {
            rejectMessage(msg);
            return;
        }

        // message listeners get unchecked messages
        txm.notifyMessageListeners(msg);

        if (rejectCrossOver(msg)) {
            return;
        }

        msg.setIsIncoming(true);

        // Record the initial remote interface and popped route info on the
        // message itself.
        // This runs before the call state ID is chosen, so the initial remote interface and
        // popped route are already stored on the message when it is routed and queued.
        preprocessMessageForInitialInfo(msg);

        // process request separately for now
        SipServletRequestImpl req = msg.isRequest() ? (SipServletRequestImpl) msg : null;

        String callStateId;

        if (req != null) {
            try {
                callStateId = getCallStateId(req);
            }
            catch (SipEngineException e) {
                sendErrorResponse(msg, 500);
                EngineLogger.logErrorProcessingMessages(msg.getCallId(), e);
                return;
            }
        }
        else {
            callStateId = getCallStateId((SipServletResponseImpl) msg);
        }

        assert callStateId != null : "CallState ID should not be null";

        // RFC 5626: a first-hop request asking for an outbound flow gets one on the connection it
        // came in on, unless that connection has one already.
        if (req != null) {
            FlowManager flows = server.getFlowManager();
            if (flows.enabled() && flows.findExistingFlow(req, req.getConnection()) == null) {
                flows.createFlow(req, req.getConnection());
            }
        }

        // Queues are created on demand. Messages with the same call state ID are processed one
        // after another in arrival order, whatever thread delivered them.
        MessageQueue mq = getMessageQueue(callStateId);
        mq.addMessage(msg);
    }

    public void receiveWork(String appSessionId, String callStateId, WlssAsynchronousAction work) {
        MessageQueue mq = getMessageQueue(callStateId);
        mq.addWork(appSessionId, work);
    }

    /**
     * Queues a managed task (the future of a managed SIP executor) on the call state's queue: it
     * runs in order with the call's messages, while the call state is locked.
     */
    public void receiveTask(String callStateId, Runnable future) {
        receiveWork(null, callStateId, appSession -> future.run());
    }

    //-------------------------------------------------------------------------
    // PRIVATE METHODS
    //-------------------------------------------------------------------------

    /**
     * Returns the message queue for messages with the specified call ID. If one
     * doesn't currently exist, it will be created.
     *
     * @param callStateId the call state ID whose message queue should be retrieved
     *
     * @return the message queue
     */
    private MessageQueue getMessageQueue(String callStateId) {

        // The queue map is guarded by its own monitor. endProcessing takes this monitor before the
        // queue's own one to remove an idle queue.
        synchronized (queues) {

            MessageQueue mq = queues.get(callStateId);

            if (mq == null) {

                if (DEBUG) Debug.pd("Creating message queue: call id = " + callStateId);

                mq = new MessageQueue(callStateId);
                queues.put(callStateId, mq);
            }
            return mq;
        }
    }

    /**
     * Preprocess message, adding initial remote interface and ports to a
     * request if they have not been added yet, as well as the initial popped
     * route address and transport if it exists and has not been added before.
     *
     * @param msg the message to preprocess
     */
    private void preprocessMessageForInitialInfo(SipServletMessageImpl msg) {
        InitialInformation.processIncoming(msg);
    }

    /**
     * Checks to see if this request should be processed by the AR.
     *
     * @param req the request to be checked.
     *
     * @return true if this request should be processed by the AR.
     */
    private boolean shouldConsultAR(SipServletRequestImpl req) {
        /* if request is post-dialog OR has an app session ID, don't check the AR
         * if it is an ACK (post-dialog) or a BYE, UPDATE, PRACK, CANCEL or INFO
         * resulting from a target dialog not found in the AR
        */
        if ( shouldMethodConsultAR(req) && (req.getTo().getParameter("tag") == null) ) {
            // A target address that is not a SipURI makes this cast throw ClassCastException.
            SipURI sipURI = (SipURI)req.getTargetAddress();
            if (sipURI.getParameter("sipappsessionid") == null) {
                // if request user part starts with "app-", don't check the AR.
                if ( (sipURI.getUser() != null) && ((sipURI).getUser().startsWith("app-")) ) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks to see if this method should be processed by the AR.
     *
     * @param req the request to be checked.
     *
     * @return true if this method should be processed by the AR.
     */
    public static boolean shouldMethodConsultAR(SipServletRequestImpl req) {
        // These methods never start a new call, so they are never treated as initial requests.
        if (req.isAck() || req.isBye() || req.isUpdate() || req.isPrack() ||
            req.isCancel() || req.isInfo()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the canary context that should process this request as a new
     * call.
     */
    private CanaryContext getCanaryContext(SipServletRequestImpl req)
        throws SipEngineException {

        try {

            CanaryContext canaryContext = null;

            if (req.containInternalRoute()) {
                canaryContext = ContainerProcessInternalRequest
                    .findContextForInternalRoute(server, req);
            }
            else {
                WlssSipTargetedRequestInfo requestInfo =
                    WlssSipTargetedRequestInfo.generateTargetedRequestInfo(req);

                canaryContext = ContainerProcessExternalRequest
                    .findContextForExternalRequest(server, req, requestInfo);

                // No matching context was found; let processNullContext
                // choose one.
                if (canaryContext == null) {
                    // An external request that matches no application still gets a context;
                    // processNullContext chooses it.
                    canaryContext = ContainerProcessExternalRequest.processNullContext(req);
                }
                if (DEBUG) {
                    Debug.pd("find canarycontext " + canaryContext.getApplicationName() +
                             " for external request");
                }
            }

            return canaryContext;

        }
        catch (IOException e) {
            EngineLogger.logErrorProcessingMessages(req.getCallId(), e);
            throw new SipEngineException(e);
        }
        catch (ClassNotFoundException e) {
            EngineLogger.logErrorProcessingMessages(req.getCallId(), e);
            throw new SipEngineException(e);
        }
    }

    private static void sendErrorResponse(SipServletMessageImpl msg, int statusCode) {

        // Responses are never answered, and neither are ACKs, because SIP does not allow a
        // response to an ACK.
        if (!msg.isRequest()) return;

        SipServletRequestImpl req = (SipServletRequestImpl) msg;
        if (req.isAck()) return;

        SipServletResponseImpl res =
            new SipServletResponseImpl(req, statusCode);

        try {
            req.getConnection().sendResponse(res);
        }
        catch (IOException e) {
            EngineLogger.logFailedToSendResponse(res.summary(), e);
        }
    }

    private static void rejectMessage(SipServletMessageImpl msg) {
        sendErrorResponse(msg, SipServletResponse.SC_SERVICE_UNAVAILABLE);
    }

    private static boolean rejectCrossOver(SipServletMessageImpl msg) {

        // Reject out-of-dialog requests (other than ACK, CANCEL and BYE)
        // whose target host resolves to a different address family than
        // the one the request arrived from.

        if (msg.isRequest() &&
            !msg.isInDialog() &&
            !msg.isAck() && !msg.isCancel() && !msg.isBye()) {

            SipServletRequestImpl req = (SipServletRequestImpl) msg;

            try {
                String targetHost = req.getTargetAddress().getHost();

                // A target host that matches a domain alias belongs to this server, so no DNS
                // lookup is done for it.
                if (ServerConfig.matchesDomainAliases(targetHost)) {
                    return false;
                }

                InetAddress addr = InetAddress.getByName(targetHost);

                // The address family is compared through the InetAddress subclass. For example, a
                // request from an Inet4Address whose target resolves to an Inet6Address gets a
                // 501.
                if (req.getRemote().getClass().equals(addr.getClass())) {
                    return false;
                }

                SipServletResponseImpl res =
                    new SipServletResponseImpl
                    (req,
                     SipServletResponse.SC_NOT_IMPLEMENTED,
                     "Application Layer Gateway not implemented");

                try {
                    req.getConnection().sendResponse(res);
                }
                catch (IOException e) {
                    EngineLogger.logFailedToSendResponse(res.summary(), e);
                }

                // Returning true means the request has been answered and must not be queued.
                return true;
            }
            catch (UnknownHostException e) {
                // ignore
            }
        }

        return false;
    }

    public static void enableDyeInjection(DiagnosticMonitor monitor)
        throws Exception {

        dyeInjectionMonitor = monitor;
        DiagnosticHelper.captureProperties(monitor);
    }

    /**
     * Return the call state ID that the given response should map to. If the
     * response carries an app-session parameter, use the call ID from it.
     * Otherwise use the effective call ID.
     */
    private String getCallStateId(SipServletResponseImpl resp) {

        // A response goes back to the call state named in its app-session parameter when that
        // parameter yields a call ID. Otherwise it uses the effective call ID.
        String param = resp.getAppSessionParam();
        String callStateId = null;

        if (param != null) {
            callStateId = IDUtils.getAppSessionParamCallId(param);
        }
        if (callStateId == null) {
            callStateId = resp.getEffectiveCallId();
        }

        return callStateId;
    }

    /**
     * Return the call state ID that the given request should map to. If there
     * is an app-session ID in the request, use the call ID from that ID.
     * Otherwise use the call ID of the incoming message.
     */
    private String getCallStateId(SipServletRequestImpl req)
        throws SipEngineException {

        // A request is handled as initial only if its method may start a call and its To header
        // has no tag.
        if (shouldMethodConsultAR(req) && (req.getTo().getParameter("tag") == null)) {

            // The request is marked initial before the application context lookup, so the lookup
            // sees it as an initial request.
            req.setInitial(true);

            // the message is a valid initial message
            CanaryContext context = getCanaryContext(req);

            // should never be null at this point
            assert context != null;

            // for join/replaces, targeted CallState ID should override all other
            // mechanisms for generating CallState ID
            WlssSipTargetedRequestInfo requestInfo =
                WlssSipTargetedRequestInfo.getTargetedRequestInfo(req);

            // Find CallState ID by join and replace mechanism
            if ((requestInfo != null) && requestInfo.isJoinReplacesType()) {

                // if the appplication of currently used to service the Join or Replaces
                // request is different than the application that originally established
                // the other dialog, ignore the Join | Replaces header.
                if (context.getApplicationName().equals(requestInfo.getApplicationName())) {

                    if (DEBUG) {
                        Debug.pd("Retrieved call id [" + requestInfo.getTargetedCallStateId() +
                                 "] using Join/Replaces mechanism "
                            );
                    }

                    return requestInfo.getTargetedCallStateId();
                }
                else {
                    // A Join/Replaces target that belongs to another application is discarded, so
                    // the session key and encoded URI checks below never see it.
                    WlssSipTargetedRequestInfo.removeTargetedRequestInfo(req);
                }
            }

            // Find CallState ID by Session key mechanism
            String sessionKey = getSessionKey(context, req);

            if (sessionKey != null) {

                // the sesionKey has higher priority as it was set explicitly
                // by the application.
                WlssSipTargetedRequestInfo.removeTargetedRequestInfo(req);

                if (DEBUG) {
                    Debug.pd("Retrieved call id [" + sessionKey + "] using " +
                             "Session Key mechanism ");
                }
                return sessionKey;
            }

            // Find CallState ID by SIP URI mechanism
            if ((requestInfo != null) && requestInfo.isEncodedURIType()) {

                if (DEBUG) {
                    Debug.pd("Retrieved call id [" + requestInfo.getTargetedCallStateId() +
                             "] using encode URI mechanism ");
                }
                return requestInfo.getTargetedCallStateId();
            }

            if (DEBUG) {
                Debug.pd("Retrieved call id [" + req.getEffectiveCallId() + "] using " +
                         "callId mechanism ");
            }
            return req.getEffectiveCallId();
        }

        // Non-initial requests carrying an app-session parameter go to the call state that
        // parameter names. When no call ID can be taken from it, they fall back to the effective
        // call ID.
        String appParam = req.getAppSessionParam();

        if (appParam != null) {
            String callStateId = IDUtils.getAppSessionParamCallId(appParam);

            if (callStateId == null) {
                callStateId = req.getEffectiveCallId();
            }

            return callStateId;
        }

        // special in-dialog requests
        if (req.isAck() || req.isCancel()) {
            try {
                // ACK and CANCEL may map to a call state other than their own call ID. When no
                // call state info is found, they fall back to the effective call ID.
                CallStateInfo callStateInfo = csm.getCallStateInfo(req);

                // if there is no call state, just continue
                if (callStateInfo != null) {
                    return callStateInfo.getCallStateId();
                }
            }
            catch (CallStateException e) {
                throw new SipEngineException(e);
            }
        }

        return req.getEffectiveCallId();
    }

    /**
     * Look for a session identifier.
     */
    private String getSessionKey(CanaryContext context, SipServletRequestImpl req)
        throws SipEngineException {

        String callStateId = null;
        String appIdentifier = context.getDeployedName();

        String appSessionKey = null;

        try {
            // The key comes from application code, so any Throwable it raises is logged and turned
            // into SipEngineException. The caller answers such a request with 500.
            appSessionKey = context.getApplicationSessionKey(
                SipServletRequestAdapter.wrapImpl(
                    req, SipServletMessageAdapter.MessageProperties.SESSION_KEY
                    )
                );
        }
        catch (Throwable e) {
            EngineLogger.logErrorProcessingMessages(req.getCallId(), e);
            throw new SipEngineException(e);
        }

        if (appSessionKey != null) {
            // A key that was already built from an application session key is used unchanged.
            // Other keys are combined with the deployed name and the cluster ID, so equal keys
            // from different applications do not share a call state.
            if (IDUtils.isCreatedFromAppSessionKey(appSessionKey)) {
                callStateId = appSessionKey;
            }
            else {
                callStateId = IDUtils.createIdFromAppSessionKey(
                    appIdentifier, appSessionKey,
                    server.getSipServerRuntimeMBean().getClusterIdHexString()
                    );
            }
        }

        return callStateId;
    }

    /**
     * Used as MAX_DELAY, the total retry time in ms after which the "unable to get lock" debug
     * message is printed.
     */
    public static int calcMaxDelay() {
        return 1000;
    }

    //-------------------------------------------------------------------------
    // CLASS MessageQueue
    //-------------------------------------------------------------------------

    /**
     * MessageQueue queues SIP messages that belongs to the same SIP session
     * i.e., call.
     *
     */
    private class MessageQueue implements Runnable {

        //---------------------------------------------------------------------
        // MEMBER VARIABLES
        //---------------------------------------------------------------------

        // The call ID of the messages this queue processes.
        private String callId;

        // A list of messages in SIP order.
        private LinkedList<Work> msgs;

        // Whether this queue is currently processing its messages.
        private boolean processing;

        // A timer task that kicks off retries when the CS or MQ cannot be
        // locked.
        private RetryTimerTask timerTask;

        //---------------------------------------------
        // INNER CLASSES: WORK
        //---------------------------------------------

        private abstract class Work {
            abstract void process(CallState cs);
            abstract void reject();
            abstract void forwardSideways(SidewaysTransport st, long clusterId);
        }

        // ``Asynchronous Work'' is added to a message queue as if it were a
        // received message.  The work is queued up and is not processed
        // until the appropriate call state is locked.

        private class AsynchWork extends Work implements Runnable {
            private final WlssAsynchronousAction work;
            private final String appSessionId;

            public AsynchWork(String appSessionId,
                              WlssAsynchronousAction work) {

                this.appSessionId = appSessionId;
                this.work = work;
            }

            void process(CallState cs) {

                // The action runs with its own class's loader as the context loader. The old
                // loader is always restored, because this thread goes on to process other work.
                ClassLoader oldCL =
                    Thread.currentThread().getContextClassLoader();

                ClassLoader newCL = work.getClass().getClassLoader();
                Thread.currentThread().setContextClassLoader(newCL);

                try {
                    SipApplicationSession appSession =
                        cs.getApplicationSession(appSessionId);

                    if (DEBUG) {
                        Debug.pd("processWork: processing work for appSessionId=" + appSessionId +
                                 " appSession=" + appSession);
                    }
                    work.run(appSession);
                }
                catch (Throwable t) {
                    // Failures are logged rather than thrown, so one failing action does not stop
                    // the rest of the queue from being processed.
                    EngineLogger.logErrorRunningAsyncWork(cs.getCallId(), work.toString(), t);
                }
                finally {
                    Thread.currentThread().setContextClassLoader(oldCL);
                }
            }

            /**
             * Asynchronous work is dropped when the queue is rejected or forwarded to another
             * cluster.
             */
            void reject() {
            }

            void forwardSideways(SidewaysTransport st, long clusterId) {
            }

            public void run() {
                try {
                    // Work scheduled from addWork drains the whole queue, not only this action;
                    // a call state locked elsewhere is retried as for messages.
                    checkMessages(false);
                }
                catch (Throwable e) {
                    EngineLogger.logErrorProcessingMessages(callId, e);
                }
            }
        }

        // ``Message Work'' wraps a received message in the queue.  It is not
        // processed until the appropriate call state is locked.

        private class MessageWork extends Work {
            private final SipServletMessageImpl msg;

            public MessageWork(SipServletMessageImpl msg) {
                this.msg = msg;
            }

            public void process(CallState cs) {
                if (LATENCY) updateLatency(cs, msg);
                if (DiagnosticHelper.isDyeInjectionEnabled(dyeInjectionMonitor)) {
                    inspectSIPMessageForDyeInjection(msg);
                }
                // Called only while the call state is locked.
                txm.receiveMessage(msg, cs);
                if (LATENCY) msg.getLatency().callStateUnlocked();
                perf.messageProcessed(msg);

                // The dye masks are reset after processing so dye values do not carry over to the
                // next message handled on this thread.
                if (DiagnosticHelper.isDyeInjectionEnabled(dyeInjectionMonitor)) {
                    // Reset all thread-local masks so as not to leave the
                    // dye values behind.
                    DiagnosticContext ctx = DiagnosticContextFactory.getDiagnosticContext();

                    if (ctx != null) {
                        DiagnosticHelper.resetSIPDyeMasks(ctx);
                    }
                }
            }

            void reject() {
                rejectMessage(msg);
            }

            void forwardSideways(SidewaysTransport st, long clusterId) {
                try {
                    // A false return means the other cluster did not accept the message. It is
                    // counted as rejected, just like an I/O failure.
                    if (!st.fwdSideways(clusterId, msg)) {
                        perf.messageRejected();
                    }
                } catch (IOException e) {
                    if (DEBUG) {
                        Debug.pd("I/O error while forwarding message sideways: " +
                                 "msg = " + msg                                   +
                                 ", cluster = "                                   +
                                 st.getClusterName(Long.valueOf(clusterId))       +
                                 ", error = "                                     +
                                 e);
                    }
                    perf.messageRejected();
                }
            }
        }

        //---------------------------------------------------------------------
        // CONSTRUCTOR
        //---------------------------------------------------------------------

        /**
         * Create a new message queue for storing messages having the given call
         * ID.
         */
        MessageQueue(String callId) {
            this.callId = callId;
            this.msgs = new LinkedList<Work>();
        }

        /**
         * Add a message to the message queue from which the message processor
         * thread will pull messages and process them.
         */
        void addMessage(SipServletMessageImpl msg)
            throws CallStateException {

            if (DEBUG) Debug.pd("addMessage: msg = " + msg);

            // The 100 Trying is sent by the receiving thread under the queue lock, before the
            // INVITE waits for its call state lock.
            synchronized (this) {
                msgs.add(new MessageWork(msg));

                // send the "100 Trying" response in this thread
                if (msg.isRequest() && msg.isInvite()) {
                    txm.sendInvite100Response((SipServletRequestImpl) msg);
                }
            }

            // The caller's thread processes the queue unless another thread is already doing so.
            // In that case the message waits for that thread's loop.
            checkMessages(false);
        }

        /**
         * Queue work to be executed on behalf of an application once the
         * call state is locked. If the queue is not already processing, the
         * work is scheduled on the work manager.
         */
        void addWork(String appSessionId, WlssAsynchronousAction action) {

            if (DEBUG) Debug.pd("addWork: appSessionId = " + appSessionId + ", wrk = " + action);

            AsynchWork work = new AsynchWork(appSessionId, action);

            synchronized (this) {
                msgs.add(work);
            }

            synchronized (this) {
                // When the queue is already processing, the running loop picks up the work.
                // Otherwise the work is scheduled on the work manager.
                if (processing) return;
            }

            workManager.schedule(work);
        }

        private void checkMessages(boolean isTimer)
            throws CallStateException {

            if (DEBUG) Debug.pd("checkMessages: isTimer = " + isTimer);

            // Only one thread processes a queue at a time. Later callers return at once and leave
            // their messages to the active thread.
            if (!beginProcessing()) {
                return;
            }

            if (isTimer) {
                // A timer expiry only hands processing to the work manager, so the shared timer
                // thread never waits on a call state lock.
                workManager.schedule(this);
            }
            else {
                processMessages(false);
            }
        }

        private int totalDelay = 0;

        /**
         * Process all messages in the message queue in SIP order. For each
         * message in the queue:
         *
         * <ol><li>lock call state
         * <li>process message
         * <li>replicate and release call state
         * <li>unlock call state</ol>
         */
        private void processMessages(boolean isTimer)
            throws CallStateException {

            int delay;

            // Retry backoff. A timer retry doubles the last delay while it is below
            // MAX_SLEEP_TIME. With defaults the delays are 10, 20, 40, 80, then 80 from then on,
            // so the delay can exceed MAX_SLEEP_TIME.
            if (isTimer && timerTask != null) {
                delay = timerTask.delay;
                if (delay < MAX_SLEEP_TIME) {
                    delay = delay * 2;
                }
            }
            else {
                delay = INIT_DELAY;
            }

            // totalDelay is never reset here, so it adds up over the whole life of this queue.
            totalDelay += delay;

            // A pending retry is cancelled because this run takes its place.
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }

            RetryTimerTask t = null;
            try {
                do {
                    // A false result means the lock failed. A retry task is recorded so that
                    // endProcessing ends the loop and keeps the queue in the map.
                    if (!processMessages()) {
                        if (totalDelay > MAX_DELAY) {
                            if (DEBUG) {
                                Debug.say("Unable to get lock even after "
                                          + totalDelay + " ms: " + callId
                                          + " isTimer:" + isTimer);
                            }
                        }
                        t = timerTask = new RetryTimerTask(delay);
                    }
                }
                while (!endProcessing());
            }
            catch (RuntimeException rte) {
                processing = false;
                t = timerTask = new RetryTimerTask(delay);
                t.schedule();
                throw rte;
            }
            catch (Throwable th) {
                processing = false;
                if (MessageHandler.DEBUG) {
                    Debug.say("Encountered exception " + th.getMessage() +
                              "while processing " + "messages in MQ for call-id "
                              + callId);
                }
                t = timerTask = new RetryTimerTask(delay);
            }

            // The retry is scheduled only after processing has ended. The next run then passes
            // beginProcessing.
            if (t != null) {
                t.schedule();
            }
        }

        private boolean processMessages()
            throws CallStateException {

            // Returning true for an empty queue lets endProcessing decide whether to remove the
            // queue.
            if (msgs.isEmpty()) {
                if (DEBUG) Debug.pd("processMessages: no messages to process");
                return true;
            }

            CallState cs;

            try {
                cs = csm.lockAndGetCallState(callId);
            }
            catch (LockFailedInvalidClusterException e) {
                // The call state is owned by another cluster. Everything queued is forwarded
                // there, and the queue counts as handled.
                forwardSideways(e.getOwnerClusterId());
                return true;
            }
            catch (LockException e) {
                    if (DEBUG) {
                        Debug.pd("processMessages: unable to lock call state:" +
                                 callId);
                    }
                    perf.lockFailed();
                    // Only a plain lock failure returns false, which triggers a timed retry. The
                    // other outcomes return true.
                    return false;
            }
            catch (CallStateException e) {
                // cannot reliably replicate, reject messages for now
                EngineLogger.logReplicationErrorDuringLockAndGet(e);
                // When the call state cannot be loaded reliably, all queued messages are rejected
                // with 503 instead of being processed.
                rejectMessages();
                return true;
            }

            try {
                Work msg;
                // Messages added while this loop runs are processed under the same lock.
                while ((msg = nextMessage()) != null) {
                    if (DEBUG) Debug.pd("processMessages: processing message: " + msg);
                    msg.process(cs);
                }
                if (DEBUG) {
                    Debug.pd("processMessages: end processing");
                }
            }
            finally {
                // The call state is released even when processing a message throws.
                unlockCallState(cs);
            }

            return true;
        }

        /**
         * unlock call state if no longer referenced
         */
        private void unlockCallState(CallState cs)
            throws CallStateException {

            synchronized (cs) {

                // The reference count is read and changed while holding the call state's monitor,
                // so two threads cannot both see 1 or both decrement.
                long refCount = cs.getRefCounter().get();
                assert refCount > 0;

                if (refCount == 1L) {
                    // no-one else is using this callstate
                    if (CS_DEBUG) Debug.pd("Unlocking callstate: " + cs.getCallId());

                    try {
                        // Only the last referencing thread stores and unlocks the call state.
                        csm.putAndUnlockCallState(cs);
                    }
                    catch (StoreException e) {
                        EngineLogger.logReplicationErrorDuringPutAndUnlock(e);
                        // When the call state cannot be stored, the messages still queued are
                        // rejected with 503.
                        rejectMessages(); // cannot reliably replicate, reject msg
                    }
                }
                else {
                    // Buck passes to last referencing thread
                    cs.getRefCounter().decrementAndGet();
                    if (CS_DEBUG) {
                        Debug.pd("Main thread NOT unlocking the call-state: " +
                                 cs.getCallId() + " since it is still referenced. RefCnt: " +
                                 refCount + ". This callstate will be unlocked by" +
                                 "the last referencing thread");
                    }
                }
            }
        }

        private void rejectMessages() {
            Work msg;
            while ((msg = nextMessage()) != null) {
                msg.reject();
            }
        }

        private void updateLatency(CallState cs, SipServletMessageImpl msg) {
            Latency latency = msg.getLatency();

            latency.callStateLocked();

            // A data size of -1 means unknown, and it is not recorded.
            if (cs.getDataSize() != -1) {
                latency.setDataSize(cs.getDataSize());
            }

            if (msg instanceof SipServletResponse) {
                int status = ((SipServletResponse) msg).getStatus();
                latency.setStatus(status);
            }
        }

        /**
         * Forward messages to their appropriate cluster.
         *
         */
        private void forwardSideways(long clusterId) {
            SidewaysTransport st = server.getSidewaysTransport();
            Work msg;
            while ((msg = nextMessage()) != null) {
                msg.forwardSideways(st, clusterId);
            }
        }

        private synchronized boolean beginProcessing() {

            if (processing) return false;

            processing = true;
            return true;
        }

        private boolean endProcessing() {
            // synchronized --> lock queues --> lock this --> modify
            // exclusion is required to ensure that this queue is not removed
            // from the queue map by a message addition which is resetting
            // processing to true.

            synchronized (queues) {
                synchronized (this) {

                    // A pending retry keeps the queue in the map, ends this run and clears
                    // processing, so the timer can start the next run.
                    if (timerTask == null) {
                        if (msgs.size() > 0) {
                            // Messages that arrived during the last pass keep the loop running,
                            // with processing still true.
                            return false;
                        }
                        // The queue is removed only when it is empty and no retry is pending, with
                        // both monitors held.
                        queues.remove(callId);
                    }
                    processing = false;
                    return true;
                }
            }
        }

        private synchronized Work nextMessage() {
            return msgs.size() > 0 ? msgs.removeFirst() : null;
        }

        public void run() {
            try {
                processMessages(true);
            }
            catch (Throwable e) {
                EngineLogger.logErrorProcessingMessages(callId, e);
            }
        }

        private class RetryTimerTask extends TimerTask {

            final int delay;
            boolean cancelled;

            RetryTimerTask(int delay) {
                this.delay = delay;
            }

            /**
             * The cancelled flag stops a cancelled task from being handed to the timer.
             * java.util.Timer throws IllegalStateException for a cancelled task.
             */
            synchronized boolean schedule() {
                if (cancelled) return false;
                timer.schedule(this, delay);
                return true;
            }

            public synchronized boolean cancel() {
                // Cancelling a second time does nothing and returns false.
                if (cancelled) return false;
                cancelled = true;
                return super.cancel();
            }

            public void run() {
                if (DEBUG) Debug.pd("RetryTimerTask: timer expired");
                try {
                    // If another thread is processing by now, this retry ends without doing
                    // anything and that thread's loop handles the queue.
                    checkMessages(true);
                }
                catch (Throwable e) {
                    EngineLogger.logErrorProcessingMessages(callId, e);
                }
            }
        }

        private void inspectSIPMessageForDyeInjection(SipServletMessageImpl msg) {
            try {
                Object[] args = new Object[] { msg };

                long begin = 0L;
                if (LATENCY) begin = System.nanoTime();

                DiagnosticHelper.dyeSIPMessage(msg);

                if (LATENCY) {
                    msg.getLatency().inspected(System.nanoTime() - begin);
                }
            }
            catch (Throwable ignore) {}
        }
    }

    /**
     * Schedules the message to be received again on the work manager.
     */
    void rescheduleMessage(final SipServletMessageImpl msg) {
        workManager.schedule(new Runnable() {
                public void run() {
                    try {
                        // The message goes through receiveMessage again from the start, including
                        // the overload and crossover checks.
                        receiveMessage(msg);
                    }
                    catch (CallStateException e) {
                        TransportLogger.logSocketError(e);
                    }
                }
            });
    }
}
