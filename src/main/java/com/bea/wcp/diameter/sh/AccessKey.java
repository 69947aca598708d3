package com.bea.wcp.diameter.sh;

import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.AvpList;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Request;

/**
 * Names one piece of a user's Sh data: the user identity, the Data-Reference and, for repository
 * data, the Service-Indication. Used as the key of stored documents and subscriptions.
 * <p>
 * The selector form is {@code sh://<identity>/<reference>[/<service-indication>]}, where the
 * identity is a public identity (e.g. {@code sip:alice@example.com}) or {@code msisdn:<digits>},
 * the reference is a Data-Reference name (e.g. {@code RepositoryData}, case ignored) and the
 * service indication is given for RepositoryData only, e.g.
 * {@code sh://sip:alice@example.com/RepositoryData/presence}.
 */
public final class AccessKey {
	private static final String SCHEME = "sh://";

	private final UserIdentity userIdentity;
	private final DataReference dataReference;
	private final Object parameter;

	/**
	 * Parses a selector; throws IllegalArgumentException if it is not well formed.
	 */
	public AccessKey(String selector) {
		if (!selector.regionMatches(true, 0, SCHEME, 0, SCHEME.length()))
			throw new IllegalArgumentException("Not an Sh selector: " + selector);
		String rest = selector.substring(SCHEME.length());
		int i = rest.lastIndexOf('/');
		if (i < 0)
			throw new IllegalArgumentException("Missing data reference: " + selector);
		DataReference dr = DataReference.forName(rest.substring(i + 1));
		int j = rest.lastIndexOf('/', i - 1);
		DataReference prev = j < 0 ? null : DataReference.forName(rest.substring(j + 1, i));
		String param = null;
		if (dr == null || dr.hasParameter() || (prev != null && prev.hasParameter())) {
			// The last part is the parameter; the reference comes before it.
			param = rest.substring(i + 1);
			dr = prev;
			if (dr == null || !dr.hasParameter() || param.length() == 0)
				throw new IllegalArgumentException("Invalid data reference or parameter: " + selector);
			i = j;
		}
		this.userIdentity = UserIdentity.parse(rest.substring(0, i));
		this.dataReference = dr;
		this.parameter = param;
	}

	public AccessKey(UserIdentity userIdentity, DataReference dataReference, Object parameter) {
		this.userIdentity = userIdentity;
		this.dataReference = dataReference;
		this.parameter = parameter;
	}

	/**
	 * Reads the key of a received request. The Service-Indication is the given one if not null,
	 * else the request's own AVP (needed for repository data only).
	 */
	public static AccessKey getAccessKey(Request req, String serviceIndication)
		throws DiameterException {
		Avp avp = req.getAvp(Sh.USER_IDENTITY);
		if (avp == null)
			throw AvpException.missingAvp(Sh.USER_IDENTITY);
		UserIdentity uid = UserIdentity.getUserIdentity(avp);
		avp = req.getAvp(Sh.DATA_REFERENCE);
		if (avp == null)
			throw AvpException.missingAvp(Sh.DATA_REFERENCE);
		DataReference dr = DataReference.valueOf(avp.getInt());
		if (dr == null)
			throw AvpException.invalidAvpValue(avp);
		String param = null;
		if (dr.hasParameter()) {
			param = serviceIndication;
			if (param == null) {
				avp = req.getAvp(Sh.SERVICE_INDICATION);
				if (avp == null)
					throw AvpException.missingAvp(Sh.SERVICE_INDICATION);
				param = avp.getString();
			}
		}
		return new AccessKey(uid, dr, param);
	}

	public UserIdentity getUserIdentity() {
		return userIdentity;
	}

	public DataReference getDataReference() {
		return dataReference;
	}

	/**
	 * The Service-Indication (a String) for repository data, else null.
	 */
	public Object getParameter() {
		return parameter;
	}

	/**
	 * Adds User-Identity, Data-Reference and, if any, Service-Indication.
	 */
	public void addAvps(AvpList avps) {
		avps.add(userIdentity.getAvp());
		avps.add(Sh.DATA_REFERENCE, dataReference.intValue());
		if (parameter != null)
			avps.add(Sh.SERVICE_INDICATION, parameter);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof AccessKey))
			return false;
		AccessKey key = (AccessKey) obj;
		return userIdentity.equals(key.userIdentity) && dataReference == key.dataReference
			&& (parameter == null ? key.parameter == null : parameter.equals(key.parameter));
	}

	public int hashCode() {
		return userIdentity.hashCode() ^ dataReference.intValue()
			^ (parameter == null ? 0 : parameter.hashCode());
	}

	/**
	 * The selector form, so that new AccessKey(key.toString()) equals key.
	 */
	public String toString() {
		return SCHEME + userIdentity + '/' + dataReference + (parameter != null ? "/" + parameter : "");
	}
}
