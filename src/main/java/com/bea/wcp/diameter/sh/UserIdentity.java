package com.bea.wcp.diameter.sh;

import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.AvpList;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Contents of the Sh User-Identity AVP: either a Public-Identity (a SIP or TEL URI) or an MSISDN.
 * The MSISDN is kept as its TBCD octets; in a selector it is written "msisdn:" followed by its
 * digits.
 */
public final class UserIdentity {
	private static final String MSISDN_PREFIX = "msisdn:";
	private static final String TBCD_DIGITS = "0123456789*#abc";

	private final String publicIdentity;
	private final byte[] msisdn;

	private UserIdentity(String publicIdentity, byte[] msisdn) {
		this.publicIdentity = publicIdentity;
		this.msisdn = msisdn;
	}

	/**
	 * Parses the identity part of a selector: "msisdn:<digits>" or a public identity.
	 */
	static UserIdentity parse(String s) {
		if (s.regionMatches(true, 0, MSISDN_PREFIX, 0, MSISDN_PREFIX.length()))
			return new UserIdentity(null, encodeTbcd(s.substring(MSISDN_PREFIX.length())));
		if (s.length() == 0)
			throw new IllegalArgumentException("Missing user identity");
		return new UserIdentity(s, null);
	}

	/**
	 * Decodes a received User-Identity AVP; it must hold a Public-Identity or an MSISDN.
	 */
	public static UserIdentity getUserIdentity(Avp avp) throws AvpException {
		AvpList avps = avp.getAvpList();
		Avp a = avps.get(Sh.PUBLIC_IDENTITY);
		if (a != null)
			return new UserIdentity(a.getString(), null);
		a = avps.get(Sh.MSISDN);
		if (a == null)
			throw AvpException.invalidAvpValue(avp);
		ByteBuffer bb = a.getBytes().duplicate();
		byte[] b = new byte[bb.remaining()];
		bb.get(b);
		return new UserIdentity(null, b);
	}

	/**
	 * Builds the grouped User-Identity AVP.
	 */
	public Avp getAvp() {
		AvpList avps = new AvpList();
		if (publicIdentity != null)
			avps.add(Sh.PUBLIC_IDENTITY, publicIdentity);
		else
			avps.add(Sh.MSISDN, msisdn.clone());
		return new Avp(Sh.USER_IDENTITY, avps);
	}

	private static byte[] encodeTbcd(String digits) {
		byte[] b = new byte[(digits.length() + 1) / 2];
		Arrays.fill(b, (byte) 0xff);
		for (int i = 0; i < digits.length(); i++) {
			int d = TBCD_DIGITS.indexOf(Character.toLowerCase(digits.charAt(i)));
			if (d < 0)
				throw new IllegalArgumentException("Invalid MSISDN digit: " + digits);
			// Two digits per octet, the first in the low nibble; an odd count leaves filler 0xf.
			b[i / 2] = (byte) ((i % 2 == 0) ? ((b[i / 2] & 0xf0) | d) : ((b[i / 2] & 0x0f) | (d << 4)));
		}
		if (b.length == 0)
			throw new IllegalArgumentException("Missing MSISDN digits");
		return b;
	}

	private static String decodeTbcd(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			for (int d : new int[] { x & 0x0f, (x >> 4) & 0x0f }) {
				if (d == 0x0f)
					return sb.toString();
				sb.append(TBCD_DIGITS.charAt(d));
			}
		}
		return sb.toString();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof UserIdentity))
			return false;
		UserIdentity uid = (UserIdentity) obj;
		return publicIdentity != null ? publicIdentity.equals(uid.publicIdentity)
				: uid.publicIdentity == null && Arrays.equals(msisdn, uid.msisdn);
	}

	public int hashCode() {
		return publicIdentity != null ? publicIdentity.hashCode() : Arrays.hashCode(msisdn);
	}

	/**
	 * The selector form: the public identity, or "msisdn:" and the digits.
	 */
	public String toString() {
		return publicIdentity != null ? publicIdentity : MSISDN_PREFIX + decodeTbcd(msisdn);
	}
}
