package com.bea.wcp.diameter.sh;

import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.transport.Connection;
import com.bea.wcp.diameter.util.ByteBufferInputStream;
import com.bea.wcp.diameter.util.XmlUtils;

import java.nio.ByteBuffer;

import org.w3c.dom.Document;

/**
 * A received Sh Push-Notification-Request: the user identity and the changed user data.
 */
public class PNR extends Request {

	public PNR(ByteBuffer bb, Connection c) {
		super(bb, c);
	}

	/**
	 * The key of the pushed data: the User-Identity, and the service indication of the repository
	 * data in User-Data. Null if the user data is not repository data.
	 */
	public AccessKey getAccessKey() throws DiameterException {
		Avp avp = getAvp(Sh.USER_IDENTITY);
		if (avp == null)
			throw AvpException.missingAvp(Sh.USER_IDENTITY);
		UserIdentity uid = UserIdentity.getUserIdentity(avp);
		RepositoryData rd;
		try {
			rd = new RepositoryData(getUserData());
		}
		catch (IllegalArgumentException ex) {
			return null;
		}
		return new AccessKey(uid, DataReference.REPOSITORY_DATA, rd.getServiceIndication());
	}

	/**
	 * Parses the User-Data AVP.
	 */
	public Document getUserData() throws DiameterException {
		Avp avp = getAvp(Sh.USER_DATA);
		if (avp == null)
			throw AvpException.missingAvp(Sh.USER_DATA);
		try {
			return XmlUtils.parse(new ByteBufferInputStream(avp.getBytes()));
		}
		catch (Exception ex) {
			throw AvpException.invalidAvpValue(avp);
		}
	}
}
