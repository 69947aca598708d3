/*
 * Client side of Sh: each get, put, subscribe or unsubscribe opens a new session, sends one
 * request and waits up to the configured timeout for the answer. Any non-success result becomes a
 * MessageException. Reads parse the User-Data XML into a DOM document, and writes serialize it
 * back. Incoming push notifications are acknowledged with SUCCESS first and then handed to
 * rcvPush, which subclasses can override; other requests go to the base client.
 */
package com.bea.wcp.diameter.sh;

import static com.bea.wcp.diameter.sh.Sh.*;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.ClientApplication;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.util.ByteBufferInputStream;
import com.bea.wcp.diameter.util.XmlUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ShApplication extends ClientApplication {
	/**
	 * Wait limit passed to every sendAndWait; it stays 0 unless set by the timeout parameter in
	 * init or by setTimeout.
	 */
	private long timeout;

	public static final ApplicationId ID = Sh.APPLICATION_ID;

	/**
	 * Read once at class load. When true, a successful answer lacking User-Data raises missingAvp
	 * instead of returning null.
	 */
	private static final boolean errorOnGetNotFound =
		"true".equalsIgnoreCase(System.getProperty("diameter.error.on.get.not.found"));

	public ShApplication() {}

	public void init() throws DiameterException {
		super.init();
		String param = getParameter("timeout");
		// A non-numeric timeout parameter makes init throw NumberFormatException.
		if (param != null)
			timeout = Long.parseLong(param);
		CoreLogger.logShApplicationDestRealm(getDestinationRealm());
		String host = getDestinationHost();
		if (host != null)
			CoreLogger.logShApplicationDestHost(host);
	}

	public ApplicationId getId() {
		return ID;
	}

	public RepositoryData getRepositoryData(AccessKey key)
		throws DiameterException, IOException {
		// Non-repository keys are rejected before any request is sent.
		if (key.getDataReference() != DataReference.REPOSITORY_DATA)
			throw new IllegalArgumentException("Not a repository data access key");
		return new RepositoryData(getDocument(key));
	}

	public void putRepositoryData(AccessKey key, RepositoryData rd)
		throws DiameterException, IOException {
		putDocument(key, rd.getDocument());
	}

	public Document getDocument(AccessKey key)
		throws DiameterException, IOException {
		ShSession session = createSession();
		Answer ans = session.createUDR(key).sendAndWait(timeout);
		ResultCode rc = ans.getResultCode();
		// For a repository key, USER_DATA_NOT_AVAILABLE becomes an empty document built from the
		// key's parameter. Any other failure, or that code for other references, throws
		// MessageException with the result code.
		if (!rc.isSuccess()) {
			if (rc == USER_DATA_NOT_AVAILABLE) {
				Document doc = emptyDocument(key);
				if (doc != null)
					return doc;
			}
			throw new MessageException(rc);
		}
		Avp avp = ans.getAvp(USER_DATA);
		if (avp == null) {
			if (errorOnGetNotFound)
				throw AvpException.missingAvp(USER_DATA);
			else
				return null;
		}
		return parseUserData(avp);
	}

	private static Document emptyDocument(AccessKey key) {
		DataReference dataRef = key.getDataReference();
		if (dataRef == DataReference.REPOSITORY_DATA)
			return new RepositoryData((String) key.getParameter()).getDocument();
		else
			return null;
	}

	public void putDocument(AccessKey key, Document doc)
		throws DiameterException, IOException {
		ShSession session = createSession();
		try {
			// Serializes the document before sending; the answer's result code is checked in send.
			send(session.createPUR(key, ByteBuffer.wrap(XmlUtils.toByteArray(doc))));
		}
		catch (TransformerException ex) {
			throw new IllegalArgumentException("Invalid document format");
		}
	}

	public void subscribe(AccessKey key)
		throws DiameterException, IOException {
		ShSession session = createSession();
		// The flag is true here and false in unsubscribe, which is the only difference between the
		// two.
		send(session.createSNR(key, true));
	}

	public void unsubscribe(AccessKey key)
		throws DiameterException, IOException {
		ShSession session = createSession();
		send(session.createSNR(key, false));
	}

	/**
	 * Only the result code is checked; the content of a successful answer is ignored.
	 */
	private void send(Request req) throws IOException, MessageException {
		Answer ans = req.sendAndWait(timeout);
		ResultCode rc = ans.getResultCode();
		if (!rc.isSuccess())
			throw new MessageException(rc);
	}

	public ShSession createSession() {
		return new ShSession(this);
	}

	public ShSession createSession(String id, Object parent) {
		return new ShSession(this, id, parent);
	}

	public void setTimeout(long msec) {
		timeout = msec;
	}

	public long getTimeout() {
		return timeout;
	}

	protected void rcvRequest(Request req) throws DiameterException, IOException {
		if (req.getCommand() != PNR) {
			super.rcvRequest(req);
			return;
		}
		// The cast relies on the Sh factory building PNR objects for the PNR command code.
		PNR pnr = (PNR) req;
		// The answer goes out before the key is examined, so a push with unrecognized user data is
		// still acknowledged as successful and only logged.
		pnr.createAnswer(ResultCode.SUCCESS).send();
		AccessKey key = pnr.getAccessKey();
		if (key != null)
			rcvPush(key, pnr.getUserData());
		else {
			log("Disregarding Sh-Notif request with unrecognized user data");
		}
	}

	/**
	 * The default only logs the key and ignores the document.
	 */
	protected void rcvPush(AccessKey key, Document doc) {
		log("rcvPush: key = " + key);
	}

	/**
	 * Reading from an in-memory buffer is treated as unable to raise IOException, while malformed
	 * XML becomes an invalid User-Data value.
	 */
	private static Document parseUserData(Avp avp) throws AvpException {
		try {
			return XmlUtils.parse(new ByteBufferInputStream(avp.getBytes()));
		}
		catch (IOException ioex) {
			throw new AssertionError();
		}
		catch (SAXException saex) {
			throw AvpException.invalidAvpValue(avp);
		}
	}
}
