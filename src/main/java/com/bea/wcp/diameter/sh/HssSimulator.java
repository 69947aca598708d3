/*
 * Simulated Sh server that keeps repository documents and subscriber lists in memory and answers
 * three request types. Each new session routes a User-Data request to a document lookup. A
 * Profile-Update goes to a sequence-checked store followed by push notifications. A
 * Subscribe-Notifications request adds or removes the origin host, and anything else goes to the
 * base session. Both maps are guarded by synchronizing on the map itself, every handler accepts
 * only the repository-data reference, and answers are sent before notifications are queued on the
 * node's executor.
 */
package com.bea.wcp.diameter.sh;

import static com.bea.wcp.diameter.sh.Sh.*;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.util.ByteBufferInputStream;
import com.bea.wcp.diameter.util.Debug;
import com.bea.wcp.diameter.util.Launcher;
import com.bea.wcp.diameter.util.Simulator;
import com.bea.wcp.diameter.util.XmlUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HssSimulator extends Simulator {
	/**
	 * Stored repository documents per access key. A key appears only after an update that carries
	 * service data and is removed when a later update carries none.
	 */
	private final HashMap<AccessKey, Document> documents
		= new HashMap<AccessKey, Document>();
	/**
	 * Per access key, each subscribed origin host mapped to its realm. There is one entry per
	 * host, so resubscribing only overwrites the realm, and a key is dropped when its last host
	 * unsubscribes.
	 */
	private final HashMap<AccessKey, HashMap<String, String>> subscriptions
		= new HashMap<AccessKey, HashMap<String, String>>();

	public static final ApplicationId ID = Sh.APPLICATION_ID;

	/**
	 * Subs-Req-Type values accepted by getSubsReqType; any other integer is rejected as an invalid
	 * attribute value.
	 */
	private static final int SUBSCRIBE = 0;
	private static final int UNSUBSCRIBE = 1;

	public HssSimulator() {}

	public ApplicationId getId() {
		return ID;
	}

	/**
	 * The returned session compares commands by reference against the Sh constants; an unmatched
	 * command falls through to the base ServerSession handling.
	 */
	public ServerSession createSession(String id) {
		return new ServerSession(this, id) {
			public void rcvRequest(Request req) throws DiameterException, IOException {
				Command cmd = req.getCommand();
				if (cmd == UDR)
					handleUDR(req);
				else if (cmd == PUR)
					handlePUR(req);
				else if (cmd == SNR)
					handleSNR(req);
				else
					super.rcvRequest(req);
			}
		};
	}

	/**
	 * Errors are raised as MessageException rather than sent here; only the success answer is
	 * built and sent directly, carrying the document serialized into User-Data.
	 */
	private void handleUDR(Request req) throws DiameterException, IOException {
		if (Debug.isDebug())
			Debug.debug("Got UDR from host '" + req.getOriginHost() + "'");
		AccessKey key = AccessKey.getAccessKey(req, null);
		if (key.getDataReference() != DataReference.REPOSITORY_DATA)
			throw new MessageException(ERROR_OPERATION_NOT_ALLOWED);
		Document doc = get(key);
		if (doc == null) {
			// Falls back to a document built from the key's parameter, so reading a never-written
			// key still answers SUCCESS rather than an error.
			doc = emptyDocument(key);
			if (doc == null)
				throw new MessageException(USER_DATA_NOT_AVAILABLE);
		}
		Answer ans = req.createAnswer(ResultCode.SUCCESS);
		setUserData(ans, doc);
		ans.send();
	}

	private static Document emptyDocument(AccessKey key) {
		DataReference dataRef = key.getDataReference();
		if (dataRef == DataReference.REPOSITORY_DATA)
			return new RepositoryData((String) key.getParameter()).getDocument();
		else
			return null;
	}

	/**
	 * Parses the User-Data XML and keys the update by its service indication, then stores it under
	 * the sequence rule in update. On success the answer goes out before subscribers are notified;
	 * on a sequence mismatch an out-of-sync answer is returned instead.
	 */
	private void handlePUR(Request req) throws DiameterException, IOException {
		if (Debug.isDebug())
			Debug.debug("Got PUR from host '" + req.getOriginHost() + "'");
		RepositoryData rd = getRepositoryData(req);
		AccessKey key = AccessKey.getAccessKey(req, rd.getServiceIndication());
		if (key.getDataReference() != DataReference.REPOSITORY_DATA)
			throw new MessageException(ERROR_OPERATION_NOT_ALLOWED);
		if (update(key, rd)) {
			req.createAnswer(ResultCode.SUCCESS).send();
			// Pushes the request's original User-Data bytes rather than re-serializing the stored
			// document, and notify leaves out the requesting host.
			notify(key, req.getOriginHost(), req.getAvp(USER_DATA).getBytes());
		}
		else
			req.createAnswer(ERROR_TRANSPARENT_DATA_OUT_OF_SYNC).send();
	}

	/**
	 * Subscribing records host and realm. Unsubscribing an unknown host or key is accepted
	 * silently, and both cases answer SUCCESS.
	 */
	private void handleSNR(Request req) throws DiameterException, IOException {
		if (Debug.isDebug())
			Debug.debug("Got SNR from host '" + req.getOriginHost() + "'");
		AccessKey key = AccessKey.getAccessKey(req, null);
		if (key.getDataReference() != DataReference.REPOSITORY_DATA)
			throw new MessageException(ERROR_OPERATION_NOT_ALLOWED);
		int type = getSubsReqType(req);
		if (type == SUBSCRIBE)
			subscribe(key, req.getOriginHost(), req.getOriginRealm());
		else
			unsubscribe(key, req.getOriginHost());
		req.createAnswer(ResultCode.SUCCESS).send();
	}

	private static int getSubsReqType(Request req) throws DiameterException {
		Avp avp = req.getAvp(SUBS_REQ_TYPE);
		if (avp == null)
			throw AvpException.missingAvp(SUBS_REQ_TYPE);
		int type = avp.getInt();
		if (type != SUBSCRIBE && type != UNSUBSCRIBE)
			throw AvpException.invalidAvpValue(avp);
		return type;
	}

	/**
	 * Enforces a sequence-number chain: creating requires sequence 0, and each later update must
	 * carry the stored number plus one. For example, with stored sequence 4, an update with 5
	 * succeeds while 4, 6 or 0 return false. Null service data on an existing key deletes it, so
	 * the next update must again start at 0. Null service data on a new key with sequence 0
	 * returns true but stores nothing.
	 */
	private boolean update(AccessKey key, RepositoryData rd) {
		int seq = rd.getSequenceNumber();
		Element sd = rd.getServiceData();
		// Read, check and write happen under one lock, so two concurrent updates cannot both pass
		// the same sequence check.
		synchronized (documents) {
			Document doc = documents.get(key);
			if (doc == null) {
				if (seq != 0)
					return false;
				else {
					if (sd != null)
						documents.put(key, rd.getDocument());
					return true;
				}
			}
			else {
				// Re-wraps the stored document only to read its sequence number.
				RepositoryData old = new RepositoryData(doc);
				if (seq == 0 || (seq - 1) != old.getSequenceNumber())
					return false;
				else {
					if (sd == null)
						documents.remove(key);
					else
						documents.put(key, rd.getDocument());
					return true;
				}
			}
		}
	}

	private Document get(AccessKey key) {
		synchronized (documents) {
			return documents.get(key);
		}
	}

	private void subscribe(AccessKey key, String host, String realm) {
		synchronized (subscriptions) {
			HashMap<String, String> subs = subscriptions.get(key);
			if (subs == null) {
				subs = new HashMap<String, String>();
				subscriptions.put(key, subs);
			}
			subs.put(host, realm);
		}
	}

	/**
	 * Removing the key once its host map is empty lets hasSubscriptions stay a plain containsKey
	 * check.
	 */
	private void unsubscribe(AccessKey key, String host) {
		synchronized (subscriptions) {
			HashMap<String, String> subs = subscriptions.get(key);
			if (subs == null)
				return;
			subs.remove(host);
			if (subs.size() == 0)
				subscriptions.remove(key);
		}
	}

	/**
	 * Skips scheduling when nobody is subscribed. The task re-reads the map under the lock, so
	 * changes made meanwhile are honoured, and it skips the origin host so a writer is not told of
	 * its own update. Pushes are sent one at a time inside the lock, each waiting for its answer.
	 */
	private void notify(final AccessKey key, final String originHost, final ByteBuffer data) {
		if (!hasSubscriptions(key))
			return;
		getNode().execute(new Runnable() {
							  public void run() {
								  synchronized (subscriptions) {
									  HashMap<String, String> subs = subscriptions.get(key);
									  if (subs == null)
										  return;
									  for (Map.Entry<String, String> me : subs.entrySet()) {
										  String host = me.getKey();
										  String realm = me.getValue();
										  if (!host.equals(originHost))
											  sendPNR(host, realm, key.getUserIdentity(), data);
									  }
								  }
							  }
						  });
	}

	private boolean hasSubscriptions(AccessKey key) {
		synchronized (subscriptions) {
			return subscriptions.containsKey(key);
		}
	}

	/**
	 * Sends one Push-Notification over a fresh server session addressed to the subscriber's host
	 * and realm, carrying the user identity and the data. A failure answer or an IOException is
	 * only logged, and the session is terminated after the attempt.
	 */
	private void sendPNR(String host, String realm,
						 UserIdentity uid, ByteBuffer data) {
		ServerSession session = new ServerSession(this);
		if (Debug.isDebug())
			Debug.debug("Sending PNR to host '" + host + "'");
		Request req = session.createRequest(PNR);
		req.setDestinationHost(host);
		req.setDestinationRealm(realm);
		// 1 = NO_STATE_MAINTAINED
		req.addAvp(Attribute.AUTH_SESSION_STATE, Integer.valueOf(1));
		req.addAvp(uid.getAvp());
		req.addAvp(USER_DATA, data);
		try {
			Answer ans = req.sendAndWait();
			if (!ans.getResultCode().isSuccess() && Debug.isDebug())
				Debug.debug("Failed PNA from host '" + host + "': " + ans);
		}
		catch (IOException ex) {
			if (Debug.isDebug())
				Debug.debug("Could not sent PNR to host '" + host + '"', ex);
		}
		session.terminate();
	}

	/**
	 * XML that RepositoryData rejects with IllegalArgumentException maps to the
	 * user-data-not-recognized result. A missing or unparsable User-Data surfaces earlier as an
	 * AvpException from getUserData.
	 */
	private static RepositoryData getRepositoryData(Request req)
		throws DiameterException, IOException {
		try {
			return new RepositoryData(getUserData(req));
		}
		catch (IllegalArgumentException ex) {
			throw new MessageException(ERROR_USER_DATA_NOT_RECOGNIZED);
		}
	}

	/**
	 * Any parse failure is reported as an invalid User-Data value after its stack trace is
	 * printed.
	 */
	private static Document getUserData(Message msg) throws AvpException {
		Avp avp = msg.getAvp(USER_DATA);
		if (avp == null)
			throw AvpException.missingAvp(USER_DATA);
		try {
			return XmlUtils.parse(new ByteBufferInputStream(avp.getBytes()));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw AvpException.invalidAvpValue(avp);
		}
	}

	/**
	 * A serialization failure is rethrown unchecked with the cause kept.
	 */
	private static void setUserData(Message msg, Document doc) {
		try {
			msg.addAvp(USER_DATA, ByteBuffer.wrap(XmlUtils.toByteArray(doc)));
		}
		catch (TransformerException ex) {
			throw new IllegalArgumentException("Invalid document format", ex);
		}
	}

	/**
	 * Exits with status 1 when the launcher reports it could not start with the given arguments.
	 */
	public static void main(String[] args) {
		Launcher launcher = new Launcher(new HssSimulator());
		if (!launcher.start(args))
			System.exit(1);
	}
}
