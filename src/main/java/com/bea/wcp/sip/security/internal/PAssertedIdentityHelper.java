package com.bea.wcp.sip.security.internal;

import com.bea.wcp.sip.engine.server.SipServletRequestImpl;

import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Set;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipURI;

/**
 * Network asserted identity (RFC 3325) on requests leaving the server. No trust domain is
 * configured here, so every destination counts as outside it.
 */
public final class PAssertedIdentityHelper {

	private static final String PPI = "P-Preferred-Identity";
	private static final String PAI = "P-Asserted-Identity";

	private PAssertedIdentityHelper() {
	}

	/**
	 * Removes the P-Preferred-Identity headers: the preference is meant for the first trusted
	 * hop only (RFC 3325 9.2) and is not passed on.
	 */
	public static void filterPPIHeader(SipServletRequestImpl req) {
		req.removeHeader(PPI);
	}

	/**
	 * Removes the P-Asserted-Identity headers when the user asked for privacy of the identity
	 * ("Privacy: id") and the destination is outside the trust domain (RFC 3325 5, 7).
	 *
	 * @return the removed identities, to put back for a send within the trust domain; null when
	 *         none were removed
	 */
	public static Set<Address> filterPAIHeaders(SipServletRequestImpl req, SipURI destination) {
		if (!privacyId(req)) {
			return null;
		}
		Set<Address> removed = new LinkedHashSet<Address>();
		try {
			for (ListIterator<Address> it = req.getAddressHeaders(PAI); it.hasNext();) {
				removed.add(it.next());
			}
		} catch (ServletParseException e) {
			// a malformed identity is dropped all the same
		}
		req.removeHeader(PAI);
		return removed.isEmpty() ? null : removed;
	}

	private static boolean privacyId(SipServletRequestImpl req) {
		for (ListIterator<String> it = req.getHeaders("Privacy"); it.hasNext();) {
			for (String value : it.next().split(";")) {
				if ("id".equalsIgnoreCase(value.trim())) {
					return true;
				}
			}
		}
		return false;
	}
}
