/*
 * Decides from SIP headers whether a request or response sets up an outbound flow, and builds and
 * checks signed flow tokens that record a flow's transport and endpoints. The two request tests
 * need both path and outbound among the Supported values, a Contact with +sip.instance, and
 * exactly one Via value. The response tests add a success check; the REGISTER response test looks
 * at Require and Path instead. Tokens are signed with a static HMAC-SHA1 key that initCrypt
 * derives from a long, so initCrypt must run before any thread first generates or validates a
 * token.
 */
package com.bea.wcp.sip.engine.connector.transport.flow;

import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;
import com.bea.wcp.sip.engine.server.header.HeaderField;
import com.bea.wcp.sip.engine.server.header.HeaderType;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.ListIterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.URI;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;
import weblogic.utils.encoders.BASE64Decoder;
import weblogic.utils.encoders.BASE64Encoder;

public final class FlowUtility {
	private static final DebugCategory DEBUG = Debug.getCategory("wlss.Transport");
	/**
	 * Byte length of the HMAC key and of a full HMAC-SHA1 result, which hashByteArray asserts.
	 */
	private static final int CRYPT_KEY_LEN = 20;
	
	private FlowUtility() {}
	
	/**
	 * Spreads initKey over buffer, least significant byte first, and restarts from initKey
	 * whenever the shifted value reaches zero. For initKey 0x0102 a 20-byte buffer gets 02 01 02
	 * 01 and so on, while a key whose highest byte is nonzero yields the same 8 bytes repeated.
	 */
	private static void fillCryptKey(long initKey, byte[] buffer) {
		long tmpKey = initKey;
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) tmpKey;
			tmpKey >>>= 8;
			if (tmpKey == 0L) {
				tmpKey = initKey;
			}
		}
	}

	/**
	 * True only for a REGISTER whose Supported values include both path and outbound (in any
	 * case), whose Contact has both +sip.instance and reg-id, and which carries exactly one Via
	 * value, so the sender is directly connected. An unparsable Contact gives false rather than an
	 * exception.
	 */
	public final static boolean isRegisterForNewFlow(SipServletRequestImpl request) {
		if (!request.isRegister()) {
			return false;
		}
		final ListIterator<String> supported = request.getHeaders(HeaderType.SUPPORTED);
		boolean pathSupported = false;
		boolean outboundSupported = false;
		while (supported.hasNext()) {
			String s = supported.next();
			if (s.equalsIgnoreCase("path")) {
				pathSupported = true;
			} else if (s.equalsIgnoreCase("outbound")) {
				outboundSupported = true;
			}
		}
		if (pathSupported && outboundSupported) {
			Address contact;
			try {
				contact = request.getAddressHeader(HeaderType.CONTACT);
			} catch (ServletParseException e) {
				return false;
			}
			if (contact != null && contact.getParameter("+sip.instance") != null
							&& contact.getParameter("reg-id") != null) {
				final HeaderField hf = request.getHeaderFieldLN(HeaderType.VIA.getLowerName());
				if (hf != null && hf.countValues() == 1) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Tells whether the given initial request sets up a new outbound flow
	 * without a prior registration.
	 */
	public final static boolean isNoRegForNewFlow(SipServletRequestImpl request){
		if (!request.isInitial()) {
			return false;
		}
		ListIterator<String> supported = request.getHeaders(HeaderType.SUPPORTED);
		boolean pathSupported = false;
		boolean outboundSupported = false;
		while (supported.hasNext()) {
			String s = supported.next();
			if (s.equalsIgnoreCase("path")) {
				pathSupported = true;
			} else if (s.equalsIgnoreCase("outbound")) {
				outboundSupported = true;
			}
		}
		if (pathSupported && outboundSupported) {
			Address contact = null;
			try {
				contact = request.getAddressHeader(HeaderType.CONTACT);
			} catch (ServletParseException e) {
				return false;
			}
			if (contact != null && contact.getParameter("+sip.instance") != null) {
				URI uri = contact.getURI();
				// Unlike the REGISTER test, no reg-id is needed here, but the Contact URI must
				// carry the ob parameter.
				if( uri.getParameter("ob")==null ){
					return false;
				}
				HeaderField hf = request.getHeaderFieldLN(HeaderType.VIA.getLowerName());
				if( null != hf && 1 == hf.countValues() ){
					if (FlowUtility.DEBUG.isEnabled())
						com.bea.wcp.sip.util.Debug.say("found a no-prior-register Sip Outbound Flow");
					return true;
				}
			}			
		}
		return false;
	}
	
	/**
	 * True for a success response whose original request passes the request test above; the
	 * request is cast to SipServletRequestImpl, so it must be one.
	 */
	public final static boolean isNoRegForNewFlow(SipServletResponseImpl response) {
		// Condition here: success response
		if (!response.isSuccessResponse()) {
			return false;
		}
		if (!isNoRegForNewFlow((SipServletRequestImpl)response.getRequest())) { 
			return false;
		}
		return true;
	}
	
	/**
	 * For a success response to a REGISTER, the flow is confirmed when the Require value returned
	 * by getHeader contains outbound (case-insensitively, as a substring) and the Path address has
	 * a URI with the ob parameter. An unparsable Path gives false.
	 */
	public final static boolean isRegisterForNewFlow(SipServletResponseImpl response) {
		if (!((SipServletMessageImpl)response.getRequest()).isRegister()
				|| !response.isSuccessResponse()) {
			return false;
		}
		final String requireHeader = response.getHeader(HeaderType.REQUIRE);
		if (requireHeader == null || !requireHeader.toLowerCase().contains("outbound")) {
			return false;
		}
		Address path = null;
		try {
			path = response.getAddressHeader(HeaderType.PATH);
		} catch (ServletParseException e) {
			return false;
		}
		if (path != null && path.getURI().getParameter("ob") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Shared key bytes, overwritten in place by each initCrypt call.
	 */
	private static byte[] cryptoK = new byte[CRYPT_KEY_LEN];
	
	private static SecretKeySpec signingKey;
	
	/**
	 * Each thread lazily gets its own HMAC-SHA1 instance, bound to whatever signingKey holds at
	 * that thread's first hash, so a later initCrypt does not rekey instances already created. If
	 * the algorithm or key is rejected, the error is only logged.
	 */
	private static ThreadLocal<Mac> mac = new ThreadLocal<Mac>() {
		@Override
		public Mac initialValue() {
			Mac mac = null;
			try {
				mac = Mac.getInstance("HmacSHA1");
				mac.init(signingKey);
			} catch (InvalidKeyException | NoSuchAlgorithmException e) {
				com.bea.wcp.sip.util.Debug.say("Exception when initializing 'Message Authentication Code' " + e.getMessage());
			}
			return mac;
		}
	};
	
	private static BASE64Decoder decoder = new BASE64Decoder();
	
	private static BASE64Encoder encoder = new BASE64Encoder();
	
	public static void initCrypt(long initKey) {
		fillCryptKey(initKey, cryptoK);
		signingKey = new SecretKeySpec(cryptoK, "HmacSHA1");
	}
	
	// Size of the buffer the flow token content is built in
	private final static int  MAX_FLOW_TOKEN_LEN = 100;
	
	/**
	 * Builds the token for an existing flow from the binder's endpoints and transport.
	 */
	public final static String generateFlowToken(FlowBinder flow) {
		return generateFlowToken(flow.getRemoteAddress(), flow.getRemotePort(), 
					flow.getLocalAddress(), flow.getLocalPort(), flow.getTransport());
	}
	
	/* Generate a flow token
	 * byte0:    transport (0 = tcp, 1 = tls, 2 = other)
	 * then:     local address and port, remote address and port
	 * prefixed with a truncated HMAC of the above for integrity verification
	 */
	public final static String generateFlowToken(InetAddress remoteAddress, int remotePort,
					InetAddress localAddress, int localPort, final String transport) {
		
		// Fits the largest content: 1 transport byte plus two IPv6 addresses with ports is 1 + 16
		// + 2 + 16 + 2 = 37 bytes.
		ByteBuffer sbuffer = ByteBuffer.wrap(new byte[MAX_FLOW_TOKEN_LEN]);
		String token = null;
		
		// Transport is matched case-insensitively, so TCP and tcp both give 0.
		switch (transport.toLowerCase()) {
		case "tcp":
			sbuffer.put((byte)0);
			break;
		case "tls":
			sbuffer.put((byte)1);
			break;
		default:
			sbuffer.put((byte)2);
			break;			
		}
		sbuffer.put(localAddress.getAddress());
		// Ports are written as big-endian 16-bit values; for example, 5060 becomes 0x13 0xC4.
		sbuffer.putShort((short) localPort);
		
		sbuffer.put(remoteAddress.getAddress());
		sbuffer.putShort((short) remotePort);
		
		// Keeps only the bytes written. For two IPv4 endpoints that is 1 + 4 + 2 + 4 + 2 = 13
		// bytes, so with the 10-byte HMAC prefix the token holds 23 bytes.
		byte[] byteS = Arrays.copyOf(sbuffer.array(), sbuffer.position());
		byte[] hmac = hashByteArray(byteS);
		
		/*
		 * byte array token structure:
		 * half size HMAC | Hashed Information |
		 */
		byte[] byteToken = new byte[byteS.length + hmac.length];
		System.arraycopy(hmac, 0, byteToken, 0, hmac.length);
		System.arraycopy(byteS, 0, byteToken, hmac.length, byteS.length);
	
		token = encoder.encodeBuffer(byteToken);
		// '=' padding is replaced by '.' and restored when the token is validated
		token = token.replace('=', '.');
				
		return token;
	}
	
	/* Check the flow token
	 * 1. Decode the token
	 * 2. Hash the content part with the same algorithm
	 * 3. Compare the result with the first 10 bytes of the token
	 */
	public static boolean validateFlowToken(String token) { 
		try {
			// Undoes the '.' substitution before decoding; a token that fails to decode gives
			// false through the IOException handler.
			token = token.replace('.', '=');
			byte[] tokenBytes = decoder.decodeBuffer(token);
			// The first 10 bytes are the stored truncated HMAC and the rest is the signed content,
			// matching generateFlowToken's layout. A match means the content was signed with the
			// same key.
			byte[] hmac = Arrays.copyOf(tokenBytes, 10); // Half length of HMAC
			byte[] content = Arrays.copyOfRange(tokenBytes, hmac.length, tokenBytes.length);
			byte[] genHmac = hashByteArray(content);		
			if (Arrays.equals(hmac, genHmac)) {
				return true;
			}
		} catch (IOException e) {
		}
		return false;
	}
	
	/**
	 * Signs with the calling thread's own Mac, so threads never share Mac state; doFinal also
	 * resets that Mac for its next use.
	 */
	private static byte[] hashByteArray(byte[] s) {

		byte[] rawHmac = null;
		rawHmac = mac.get().doFinal(s);
		assert rawHmac.length == CRYPT_KEY_LEN;
		// only return first 10 bytes to limit the size of flow-token. 
		return Arrays.copyOf(rawHmac, 10); 
	}
	
	/**
	 * Checks only the Contact URI's ob parameter; a missing or unparsable Contact, or a null URI,
	 * gives false.
	 */
	public static boolean containsOBFlag(SipServletRequestImpl request) {
		Address contact;
		try {
			contact = request.getAddressHeader(HeaderType.CONTACT);
		} catch (ServletParseException e) {
			return false;	
		}
		if( contact == null ){
			return false;
		}
		URI uri = contact.getURI();
		if( uri!=null && uri.getParameter("ob")!=null ){
			return true;
		}
		return false;
	}
	// "first hop" here means: this server is directly connecting to the UAC.
	// If there is a proxy in between them, isFirstHop will not equal true!!
	public static boolean isFirstHop(SipServletRequestImpl request) {
        // Exactly one Via value means no proxy added its own Via; a missing Via header also gives
        // false.
        final HeaderField hf = request.getHeaderFieldLN(HeaderType.VIA.getLowerName());
        if (hf != null && hf.countValues() == 1) {
            return true;
        }
        return false;

	}
}
