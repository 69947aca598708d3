package com.bea.wcp.diameter;

import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.provider.WebLogicHelper;
import com.bea.wcp.diameter.transport.Connection;
import com.bea.wcp.diameter.util.Debug;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements a Diameter request message.
 * 
 *
 */
public class Request extends Message {

    // the origin node
    private Node node;

    // mandatory request Avps
    private Avp destHost;
    private Avp destRealm;
    private ApplicationId applicationId;

    // object state attributes
    private Transaction transaction;
    private Answer answer;
    private Session session;
    private Thread waiter;
    private boolean retrySupported = true;

    // hop-by-hop and end-to-end id counters
    private static final AtomicInteger hopByHopIdCounter = new AtomicInteger(new Random().nextInt());
    private static final AtomicInteger endToEndIdCounter = new AtomicInteger(initialEndToEndIdCounter());

    // generate initial end to end identifier.
    // The high order 12 bits are to contain the low order 12 bits of current time, 
    // and the low order 20 bits are to be a random value.
    private static int initialEndToEndIdCounter() {
        // Example: if the low 12 bits of the clock are 0xABC and the random low 20 bits are
        // 0x12345, the first id is 0xABC12345.
        int hi12 = (int)System.currentTimeMillis() & 0xfff;
        int lo20 = new Random().nextInt() & 0xfffff;
        return (hi12 << 20) | lo20;
    }

    // returns the next hop-by-hop identifier
    private static int nextHopByHopId() {
        // getAndIncrement is atomic, so concurrent requests get distinct ids; after
        // Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
        return Request.hopByHopIdCounter.getAndIncrement();
    }

    // returns the next end-to-end identifier
    private static int nextEndToEndId() {
        return Request.endToEndIdCounter.getAndIncrement();
    }

    /**
     * Constructs a request. The end-to-end identifier is taken from a
     * process-wide counter. The hop-to-hop identifier will be incremented
     * by one for each request.
     *
     * @param node the node this request originated from
     * @param cmd the diameter command code
     * @param appId the application id
     * @param sessionId the session id, if any
     */
    public Request(Node node, Command cmd, int appId, String sessionId) {
        // Every request built here takes one id from each process-wide counter.
        super(node, cmd, appId, nextHopByHopId(), nextEndToEndId(), sessionId);
        this.node = node;
    }

    /**
     * Constructs a request. The end-to-end identifier is taken from a
     * process-wide counter. The hop-to-hop identifier will be incremented
     * by one for each request.
     *
     * @param cmd the diametrer command code
     * @param app the application this request originated from
     */
    public Request(Command cmd, Application app) {
        this(cmd, app, null);
    }

    /**
     * Constructs a request. The end-to-end identifier is taken from a
     * process-wide counter. The hop-to-hop identifier will be incremented
     * by one for each request.
     *
     * @param cmd the diametrer command code
     * @param session the session this requst is associated with
     */
    public Request(Command cmd, Session session) {
        this(cmd, session.getApplication(), session.getId());
        // The session can only be stored after this(...), because Java requires the chained
        // constructor call to come first.
        this.session = session;
    }

    // constructs a request with the given parameters
    private Request(Command cmd, Application app, String sessionId) {
        this(app.getNode(), cmd, app.getId().getNum(), sessionId);
        // setApplicationId throws if an id is already set; the chained constructors never set one,
        // so this first call succeeds.
        setApplicationId(app.getId());
    }

    /**
     * Returns the node this request came from.
     *
     * @return the node the created this request
     */
    public Node getNode() { return node; }

    /**
     * Constructs a request from a byte buffer.
     *
     * @param bb the byte buffer containing the request
     * @param conn the connection the request originated from or null if created locally
     */
    public Request(ByteBuffer bb, Connection conn) {
        super(bb, conn);
        // A request built from a buffer without a connection has no node.
        this.node = conn != null ? conn.getNode() : null;
    }

    @Override
    public void preValidate() throws MessageException {
        // Reset before validation because preValidateAvp refills these fields and rejects a second
        // occurrence of each, so a repeated preValidate would otherwise report duplicates.
        this.destHost = null;
        this.destRealm = null;
        this.applicationId = null;

        super.preValidate();

        // For non-proxiable requests preValidateAvp records nothing, so these three fields stay
        // null even when the AVPs are present.
        if (!isProxiable()) {
            return;  // nothing more to do...
        }

        if (this.destRealm == null) {
            throw AvpException.missingAvp(Attribute.DESTINATION_REALM);
        }
        if (this.applicationId == null) {
            throw AvpException.missingAvp(getExpectedAppIdAttribute());
        }
    }

    /**
     * Determines which type of Application-Id Avp is expected in this Request message,
     * based on the application registered at the node for this message's application id.
     * Defaults to Auth-Application-Id.
     */
    private Attribute getExpectedAppIdAttribute() {
        // Auth-Application-Id is reported when there is no node, the application is not
        // registered, or its id is neither auth nor accounting.
        Attribute missingAvpAttribute = Attribute.AUTH_APPLICATION_ID;
        if( this.node != null ) {
            Application app = this.node.getApplication(this.getAppId());
            if( app != null ) {
                if( app.getId().isAuthentication() ) {
                    missingAvpAttribute = Attribute.AUTH_APPLICATION_ID;
                }
                else if( app.getId().isAccounting() ) {
                    missingAvpAttribute = Attribute.ACCT_APPLICATION_ID;                    
                }
            }
        }
        return missingAvpAttribute;
    }

    @Override
    protected void preValidateAvp(Avp avp) throws AvpException {
        // note that at this level we only validate Avp's that are not vendor specific.

        if (avp.isVendorSpecific()) {
            // Returning here also skips the base class check, so vendor-specific AVPs are not
            // checked at this level at all.
            return;  // we can't validate vendor specific avps!
        }
        super.preValidateAvp(avp);

        if (!isProxiable()) {
            return;  // nothing more to do...
        }

        // Only one application id of any of the three kinds is allowed, and Destination-Host and
        // Destination-Realm may each occur once. Route-Record may repeat and is only checked.
        switch (avp.getCode()) {
        case 258: // Auth-Application-Id
        case 259: // Acct-Application-Id
        case 260: // Vendor-Specific-Application-Id
            avp.validate();
            if (this.applicationId != null) {
                throw AvpException.avpOccursTooManyTimes(avp);
            }
            this.applicationId = ApplicationId.decode(avp);
            break;
        case 282: // Route-Record
            avp.validate();
            break;
        case 293: // Destination-Host
            avp.validate();
            if (this.destHost != null) {
                throw AvpException.avpOccursTooManyTimes(avp);
            }
            this.destHost = avp;
            break;
        case 283: // Destination-Realm
            avp.validate();
            if (this.destRealm != null) {
                throw AvpException.avpOccursTooManyTimes(avp);
            }
            this.destRealm = avp;
            break;
        }   
    }


    /**
     * Creates an answer to this request.
     *
     * @param resultCode result of the answer
     * @return the created answer
     */
    public Answer createAnswer(ResultCode resultCode) {
        return createAnswer(resultCode, null);
    }

    /**
     * Creates an answer to this request.
     *
     * @param resultCode result of the answer
     * @param errorMessage of the answer
     * @return the created answer
     */
    public Answer createAnswer(ResultCode resultCode, String errorMessage) {
        Command cmd = getCommand();
        MessageFactory factory = (cmd != null ? cmd.getFactory() : null);
        // A command-specific factory builds the answer when one exists; otherwise a plain Answer
        // is created.
        Answer ans = (factory != null ? factory.createAnswer(this, resultCode) : new Answer(this, resultCode));
        if (errorMessage != null) {
            ans.addAvp(Attribute.ERROR_MESSAGE, errorMessage);
        }
        return ans;
    }

    synchronized void sendAnswer(Answer ans) throws IOException {
        assert(ans.getRequest() == this);
        Connection c = getConnection();
        if (c != null) {
            // A local answer goes back on the request's own connection and is recorded as this
            // request's answer. Any other answer is relayed through the node and is not recorded.
            if (node.isLocalAnswer(ans)) {
                c.send(ans);
                this.answer = ans;
            } else {
            	if (node.isMsgDebugLogging()) {
                	WebLogicHelper.logDiameterMessage(CoreLogger.logSendingMsgLoggable(c.toString(), ans.toLoggableString()));
            	} else if (node.isMsgDebug()) {
            		CoreLogger.logDispatchLocalAnswerRelay(ans.toLoggableString());
            	}
                node.dispatchRelay(ans);
            }
        } else {
            if (node.isMsgDebugLogging()) {
            	WebLogicHelper.logDiameterMessage(CoreLogger.logSendingMsgLoggable("Connection null", ans.toLoggableString()));
        	} else if (node.isMsgDebug()) {
        		CoreLogger.logDispatchLocalAnswer(ans.toLoggableString());
        	}
            node.dispatch(ans);
        }
    }

    /**
     * Sends the appropriate answer based on the throwable.
     */
    public void sendError(Throwable ex) throws IOException {
        // A MessageException builds an answer with its own result code. Any other throwable
        // becomes UNABLE_TO_COMPLY, with its toString() as the Error-Message.
        if (ex instanceof MessageException) {
            ((MessageException)ex).createAnswer(this).send();
        } else {
            Answer ans = createAnswer(ResultCode.UNABLE_TO_COMPLY);
            ans.addAvp(Attribute.ERROR_MESSAGE, ex.toString());
            ans.send();
        }
    }

    /**
     * Gets the destination host from this message.
     *
     * @return the destination host, null if not available
     */
    public String getDestinationHost() {
        return (this.destHost != null ? this.destHost.getString() : null);
    }

    /**
     * Returns the destination realm from this message.
     *
     * @return the destination realm, null if not available
     */
    public String getDestinationRealm() {
        return (this.destRealm != null ? this.destRealm.getString() : null);
    }

    /**
     * Gets the application id of this request.
     *
     * @return the application id, null if not available
     */
    public ApplicationId getApplicationId() {
        return this.applicationId;
    }

    /**
     * Sets the 'Destination-Host' to the message.
     *
     * @param host for which this message is dedicated
     */
    public void setDestinationHost(String host) {
        if (this.destHost != null) {
            this.destHost.setValue(host);
        } else {
            this.destHost = new Avp(Attribute.DESTINATION_HOST, host);
            addAvp(this.destHost);
        }
    }

    /**
     * Remove existing 'Destination-Host' AVP from the message.
     */
    public void unsetDestinationHost() {
        if (this.destHost != null) {
            // Removing the AVP from the list as well as the field lets a later setDestinationHost
            // add a new one.
            getAvpList().remove(this.destHost);
            this.destHost = null;
        }
    }

    /**
     * Sets the 'Destination-Realm' to the message.
     *
     * @param hostRealm for which this message is dedicated
     */
    public void setDestinationRealm(String hostRealm) {
        if (this.destRealm != null) {
            this.destRealm.setValue(hostRealm);
        } else {
            this.destRealm = new Avp(Attribute.DESTINATION_REALM, hostRealm);
            addAvp(this.destRealm);
        }
    }

    /**
     * Sets the application id.
     *
     * @param id the application id
     * @exception IllegalStateException thrown if application id was already set
     */
    public void setApplicationId(ApplicationId id) {
        // The id can be set only once. Requests built from an Application or Session already have
        // one, so calling this on them throws.
        if (this.applicationId != null) {
            throw new IllegalStateException("Application id already set");
        }
        this.applicationId = id;
        addAvp(id.getAvp());
    }

    /**
     * Associates this request with a session.
     *
     * @param session to use
     */
    public synchronized void setSession(Session session) {
        // This is checked only when assertions are enabled.
        assert session.getId().equals(getSessionId());
        this.session = session;
    }

    /**
     * This method is only used internaly. Applications should only
     * receive sessions as part of a request/reply or using a factory.
     */
    @Override
    public synchronized Session getSession() {
        return this.session;
    }

    @Override
    public void commit() throws IOException {
        // The transaction exists only after send has created it, so commit must not be called
        // before send.
        this.transaction.start();
    }

    @Override
    public synchronized boolean isCommitted() {
        return (this.transaction != null);
    }

    public synchronized void send(long timeout) throws IOException {
        send(timeout, true);
    }

    /**
     * Sends a request.
     * 
     * @param scheduleTimeoutTimer if true then schedule a transaction timeout
     * @exception IOException thrown on failure to send the request
     */
    private synchronized void send(boolean scheduleTimeoutTimer) throws IOException {
        send(0, scheduleTimeoutTimer);
    }

    /**
     * Sends a request.
     * 
     * @param timeout the timeout value in milliseconds (or 0 for default)
     * @param scheduleTimer if true then schedule a transaction timeout
     * @exception IOException thrown on failure to send the request
     */
    private synchronized void send(long timeout, boolean scheduleTimer) throws IOException {
        send(timeout, scheduleTimer, 0);
    }

    /**
     * Create transaction and sends a request.
     *
     * @param timeout the timeout value in milliseconds (or 0 for default)
     * @param scheduleTimer if true then schedule a transaction timeout
     * @param maxAttempts the maximum number of attempts passed to the transaction
     * @exception IOException thrown on failure to send the request
     */
    private synchronized void send(long timeout, boolean scheduleTimer, int maxAttempts) throws IOException {
        // A request can be sent only once. A failed send clears the transaction, so it can be sent
        // again.
        if (this.transaction != null) {
            throw new IllegalStateException("Request has already been sent");
        }
        if (scheduleTimer) {
            this.transaction = new Transaction(this, timeout, maxAttempts);
        } else {
            this.transaction = new Transaction(this);
        }
        try {
            if (this.session != null) { // session results in commit
                this.session.sndMessage(this);
            } else {
                commit();
            }
        } catch (IOException e) {
            // Clearing the transaction makes isCommitted false again and allows a retry.
            this.transaction = null;
            throw e;
        }
    }

    /**
     * Send message using the peer table's request timeout.
     *
     * @throws IOException thrown on failure to send the request
     */
    @Override
    public void send() throws IOException {
        send(getNode().getPeerTable().getRequestTimeout());
    }

    /**
     * Sends the request and waits for the matching answer.
     *
     * @param timeout the request timeout
     * @return the matching answer
     * @exception IOException thrown on failure to send, or as InterruptedIOException
     *            if interrupted or no answer was received within the timeout period
     */
    public synchronized Answer sendAndWait(long timeout) throws IOException {
        // The waiter is set before sending so that isThreadWaiting is already true when an answer
        // comes in. setAnswer needs this monitor and can only run once wait releases it, so no
        // notification is lost between the check and the wait.
        this.waiter = Thread.currentThread();
        try {
            send(false); // no timer since we track wait time
        } catch (IOException e) {
            this.waiter = null;
            throw e;
        }
        if (this.answer == null) {
            try {
                // wait(0) waits with no time limit, so a zero timeout blocks until an answer or an
                // interrupt arrives.
                wait(timeout);
                if (this.answer == null) {
                    this.transaction.cancel();
                    wait(500); // give it some extra to avoid race condition with Transaction timeout
                }
            } catch (InterruptedException e) {
                this.waiter = null;
                this.transaction.cancel();
                InterruptedIOException IO = new InterruptedIOException(
                    "Got interrupted when handling request: " + toLoggableString());
                IO.initCause(e);
                throw IO;
            }
        }
        this.waiter = null;
        if (this.answer == null) {
            throw new InterruptedIOException(
                "We gave up waiting for a response for request: " + toLoggableString());
        }
        // The node dispatches the answer as a thread answer before it is returned to the caller.
        this.node.dispatchThreadAnswer(this, this.answer);
        return this.answer;
    }

    /**
     * Sends the request and waits for the matching answer, using the peer table's request timeout.
     * @return the matching answer
     * @exception IOException thrown on failure to send or if no answer was received in time
     */
    public Answer sendAndWait() throws IOException {
        return sendAndWait(getNode().getPeerTable().getRequestTimeout());
    }

    /**
     * Attempt failover of this request to another peer.
     *
     * @return true if the failover was successful, false otherwise
     */
    public synchronized boolean attemptFailover() {
        // Failover needs a sent request whose transaction permits a retry. The old answer is
        // cleared because setAnswer ignores any answer after the first one.
        if (this.transaction != null && this.transaction.canRetry()) {
            this.answer = null;
            return this.transaction.failover();
        }
        return false;
    }

    /**
     * Gets the state of this request when it comes to retry support.
     * Default is true but can be changed by the application by explicitly
     * calling setRetrySupported(false).
     *
     * @return true if retry is supported
     */
    public synchronized boolean getRetrySupported() {
        return this.retrySupported;
    }

    /**
     * Sets the state of the retry support.
     * Default is true.
     *
     * @param canRetry true if request can be retried
     */
    public synchronized void setRetrySupported(boolean canRetry) {
        this.retrySupported = canRetry;
    }

    /**
     * Flags indicating if this request has a waiter or not. This might be used by external threads to determine if application
     * is synchronously waiting for the answer or not.
     *
     * @return true if there is a thread waiting for this answer, false otherwise
     */
    public synchronized boolean isThreadWaiting() {
        return (this.waiter != null);
    }

    /**
     * Sets the answer.
     *
     * @param ans an answer to the current message
     */
    public synchronized void setAnswer(Answer ans) {
        Debug.debug("Setting request to have an answer");
        // The first answer wins and later ones are dropped.
        if (this.answer != null) {
            return;  // already got answer
        }
        this.answer = ans;
        notifyAll();
    }

    /**
     * Gets an answer to this message if available.
     *
     * @return the answer or null
     */
    public synchronized Answer getAnswer() {
        return this.answer;
    }

    /**
     * Checks if this message has an answer.
     *
     * @return true if we have an answer for this request
     */
    public boolean isAnswered() {
        return this.answer != null;
    }

    /**
     * Cancels a request.
     */
    public synchronized void cancel() {
        Debug.debug("Cancelling request");
        if (this.transaction != null) {
            this.transaction.cancel();
        }
    }

    /**
     * Gets the list of potential destination peers for this message.
     *
     * @return a list of peers
     * @exception IOException thrown on failure to get destination peers
     */
    public Peer[] getDestinationPeers() throws IOException {
        return this.node.getRouteTable().getDestinationPeers(this);
    }

    /**
     * Pushes a proxy info avp to this message. This will implicitly create a new hop-by-hop.
     */
    public void pushProxyInfo() {
        // The original hop-by-hop id is kept in Proxy-State so it can be recovered, and the
        // request takes a fresh id from the shared counter.
        int origHopByHopId = getHopByHopId();
        setHopByHopId(nextHopByHopId());
        AvpList pi = createProxyInfo(origHopByHopId);
        addAvp(Attribute.PROXY_INFO, pi);
    }

    private AvpList createProxyInfo(int origHopByHopId) {
        AvpList pi = new AvpList();
        pi.add(Attribute.PROXY_HOST, this.node.getHost());
        // ByteBuffer is big-endian by default, so 0x01020304 is stored as bytes 01 02 03 04.
        // rewind() resets the position to 0 so all four bytes are readable.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(origHopByHopId);
        pi.add(Attribute.PROXY_STATE, bb.rewind());
        return pi;
    }

    /**
     * Sets the "T" (potential retransmit) bit in a byte buffer. The caller is responsible for ensuring that the message is actually
     * potentially retransmitted.
     */
    public static void setIsPotentiallyRetransmitted(ByteBuffer bb) {
        // Byte 4 of the Diameter header is the command-flags byte, after the 1-byte version and
        // 3-byte length, and 0x10 is the T bit. For example, 0x80 becomes 0x90. Absolute get and
        // put leave the buffer position unchanged.
        bb.put(4, (byte) (bb.get(4) | 0x10));
    }

}
