/*
 * Builds and parses STUN binding messages: a bare binding request with a random transaction id, a
 * success response carrying the peer's address as XOR-MAPPED-ADDRESS, and an error response.
 * StunMessage holds the header fields and the raw attribute bytes. The builder methods fill those
 * fields directly and then call toByteArray, while parseStunMessage fills them from received
 * bytes. Port and address stay in XOR form inside the object and are decoded on demand using the
 * cookie and, for IPv6, the transaction id.
 */
package com.bea.wcp.sip.engine.connector.transport.flow;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/* STUN Message structure
 * The value of STUN magic cookie is constant:
 * STUN message Bytes:
 * STUN message Header:
 * 0x00 0x01: message type
 * 0x00 0x00: message length
 * 0x21 0x12 0xa4 0x42: magic cookie
 * 0x?? 0x?? 0x?? 0x?? 0x?? 0x?? 0x?? 0x?? 0x?? 0x?? 0x?? 0x??: transaction id
 *  
 * STUN message Attribute:
 * 0x00 0x20: attribute type = XOR_MAPPED_ADDRESS 
 * 0x00 0x08: attribute length, 20 bytes for IPv6 / 8 bytes for IPv4
 * 0x00: pad
 * 0x01: IPv4/IPv6
 * 0x?? 0x??: Port in XOR format , need to xor with magic cookie: 0x2112
 * 0x?? 0x?? 0x?? 0x?? (IPv4) / 16 bytes (IPv6): Ip Address in XOR format 
 */

public final class StunMessageBuilder {
	
	/**
	 * Source of the random 12-byte transaction ids in requests.
	 */
	private static SecureRandom random = new SecureRandom();
	
	private StunMessageBuilder() {
	}
	
	/**
	 * Buffer size for toByteArray; the largest message built is 44 bytes (a 20-byte header plus 24
	 * bytes for an IPv6 attribute).
	 */
	private final static int MAX_STUN_MESSSAGE_LEN = 100;
	
	// message type, message length, magic cookie and transaction id
	private final static int STUN_HEADER_LEN = 20;
	
	// attribute type, attribute length, pad, family and port
	private final static int XOR_MAPPED_ADDRESS_FIXED_LEN = 8;
	
	/**
	 * Mutable holder for one message; the outer builder methods set its private fields directly.
	 */
	public static class StunMessage {
		/**
		 * Message type codes used by the type checks; these arrays are assigned by reference into
		 * messageType.
		 */
		private static byte[] BINDING_REQUEST_HEADER = {0x00, 0x01};
		private static byte[] BINDING_SUCCESS_RESPONSE = {0x01, 0x01};
		private static byte[] BINDING_ERROR_RESPONSE = {0x01, 0x11};
		
		//STUN message Header:
		// message type
		private byte[] messageType = null;
		// message length: By default is zero. 
		private short messageLength = 0;
		// cookie
		public byte[] cookie = {0x21, 0x12, (byte) 0xA4, 0x42};
		// 12 bytes as a transaction ID
		byte[] transactionId = new byte[12];
		
		//Attribute
		private byte[] xorMappedAddressAttributeType = null;
		private byte[] xorMappedAddressAttributeLen = null;
		private byte[] xorMappedAddressAttributePad = null;
		// IPv4, IPv6
		private byte[] xorMappedAddressAttributeFamily = null;
		// XOR'd port number
		private byte[] xorMappedAddressAttributeXport = null;
		// Ip can be IPv4: 4 bytes or IPv6: 16 bytes.
		private byte[] xorMappedAddressAttributeXaddress = null;
		
		/**
		 * On a message parsed from fewer than 20 bytes, messageType is null, so all three type
		 * checks return false.
		 */
		public final boolean isBindingRequest() {
			return Arrays.equals(messageType, BINDING_REQUEST_HEADER);
		}

		public final boolean isSuccessResponse() {
			return Arrays.equals(messageType, BINDING_SUCCESS_RESPONSE);
		}

		public final boolean isErrorRespones() {
			return Arrays.equals(messageType, BINDING_ERROR_RESPONSE);
		}

		/**
		 * Returns the port as two big-endian bytes by XORing with the first two cookie bytes; for
		 * example, 0x32 0xD6 gives back 0x13 0xC4, which is port 5060. Returns null when no
		 * attribute was parsed.
		 */
		public final byte[] getOriginalPort() {
			if (xorMappedAddressAttributeXport != null) {
				return new byte[] {
						(byte) (xorMappedAddressAttributeXport[0] ^ cookie[0]),
						(byte) (xorMappedAddressAttributeXport[1] ^ cookie[1])
				};
			}
			return null;
		}
		
		/**
		 * Requires both messages to have an address, and requires type, family, length and XOR
		 * port to match. IPv4 addresses are compared in XOR form. IPv6 addresses are decoded
		 * first, because their XOR form also depends on each message's transaction id. For any
		 * other family the address is not compared.
		 */
		public final boolean isAttributeSame(StunMessage other) {
			if (xorMappedAddressAttributeXaddress == null
					|| other.xorMappedAddressAttributeXaddress == null) {
				return false;
			}
			if (!Arrays.equals(xorMappedAddressAttributeType, other.xorMappedAddressAttributeType)
					|| !Arrays.equals(xorMappedAddressAttributeFamily, other.xorMappedAddressAttributeFamily)
					|| !Arrays.equals(xorMappedAddressAttributeLen, other.xorMappedAddressAttributeLen)
					|| !Arrays.equals(xorMappedAddressAttributeXport, other.xorMappedAddressAttributeXport)) {	
				return false;
			}
			if (xorMappedAddressAttributeFamily[0] == 0x01) {
				if (!Arrays.equals(xorMappedAddressAttributeXaddress, other.xorMappedAddressAttributeXaddress)) {
					return false;
				}
			} else if (xorMappedAddressAttributeFamily[0] == 0x02) {
				byte[] addr1 = getOriginalIpAddr();
				byte[] addr2 = other.getOriginalIpAddr();
				if (!Arrays.equals(addr1, addr2)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * IPv4 XORs all 4 bytes with the cookie; IPv6 XORs the first 4 with the cookie and the
		 * other 12 with the transaction id. Returns null when there is no address or the family is
		 * unknown.
		 */
		private byte[] getOriginalIpAddr() {
			if (xorMappedAddressAttributeXaddress != null) {
				if (xorMappedAddressAttributeFamily[0] == 0x01) {
					return new byte[] {
							(byte) (xorMappedAddressAttributeXaddress[0] ^ cookie[0]),
							(byte) (xorMappedAddressAttributeXaddress[1] ^ cookie[1]),
							(byte) (xorMappedAddressAttributeXaddress[2] ^ cookie[2]),
							(byte) (xorMappedAddressAttributeXaddress[3] ^ cookie[3])
					};
				} else if (xorMappedAddressAttributeFamily[0] == 0x02) {
					return new byte[] {
							(byte) (xorMappedAddressAttributeXaddress[0] ^ cookie[0]),
							(byte) (xorMappedAddressAttributeXaddress[1] ^ cookie[1]),
							(byte) (xorMappedAddressAttributeXaddress[2] ^ cookie[2]),
							(byte) (xorMappedAddressAttributeXaddress[3] ^ cookie[3]),
							(byte) (xorMappedAddressAttributeXaddress[4] ^ transactionId[0]),
							(byte) (xorMappedAddressAttributeXaddress[5] ^ transactionId[1]),
							(byte) (xorMappedAddressAttributeXaddress[6] ^ transactionId[2]),
							(byte) (xorMappedAddressAttributeXaddress[7] ^ transactionId[3]),
							(byte) (xorMappedAddressAttributeXaddress[8] ^ transactionId[4]),
							(byte) (xorMappedAddressAttributeXaddress[9] ^ transactionId[5]),
							(byte) (xorMappedAddressAttributeXaddress[10] ^ transactionId[6]),
							(byte) (xorMappedAddressAttributeXaddress[11] ^ transactionId[7]),
							(byte) (xorMappedAddressAttributeXaddress[12] ^ transactionId[8]),
							(byte) (xorMappedAddressAttributeXaddress[13] ^ transactionId[9]),
							(byte) (xorMappedAddressAttributeXaddress[14] ^ transactionId[10]),
							(byte) (xorMappedAddressAttributeXaddress[15] ^ transactionId[11]),
					};
				}
			}
			return null;
		}
		
		/**
		 * Writes the header and then, if present, the attribute. flip leaves position 0 and limit
		 * at the bytes written: 20 for a request or error response, 32 for an IPv4 success
		 * response. messageType must already be set.
		 */
		public final ByteBuffer toByteArray() {
			ByteBuffer buffer = ByteBuffer.allocate(MAX_STUN_MESSSAGE_LEN);
			buffer.put(messageType);
			buffer.putShort(messageLength);
			buffer.put(cookie);
			buffer.put(transactionId);
			if (xorMappedAddressAttributeType != null) {
				buffer.put(xorMappedAddressAttributeType);
				buffer.put(xorMappedAddressAttributeLen);
				buffer.put(xorMappedAddressAttributePad);
				buffer.put(xorMappedAddressAttributeFamily);
				buffer.put(xorMappedAddressAttributeXport);
				buffer.put(xorMappedAddressAttributeXaddress);
			}
			buffer.flip();
			return buffer;
		}
	}
	
	/**
	 * There is no attribute, so messageLength stays 0 and the encoded request is the 20-byte
	 * header alone.
	 */
	public static StunMessage buildStunRequest() {
		StunMessage request = new StunMessage();
		request.messageType = StunMessage.BINDING_REQUEST_HEADER;
		request.messageLength = 0;
		random.nextBytes(request.transactionId);
		return request;
	}
	
	/**
	 * tranId is stored by reference and echoed back; it must be 12 bytes, since the IPv6 branch
	 * XORs it into address bytes 4 to 15.
	 */
	public static ByteBuffer buildStunSuccessResponse(byte[] tranId, InetSocketAddress remoteAddr) {
		StunMessage response = new StunMessage();
		response.messageType = StunMessage.BINDING_SUCCESS_RESPONSE;
		response.transactionId = tranId;
		response.xorMappedAddressAttributeType = new byte[] {0x00, 0x20};
		response.xorMappedAddressAttributePad = new byte[] {0x00};
		
		// Family is 0x01 for IPv4 and 0x02 for IPv6, the only values parseStunMessage decodes an
		// address for.
		byte family = 0;
		if (remoteAddr.getAddress() instanceof Inet4Address) {
			family = 0x01;
		} else if (remoteAddr.getAddress() instanceof Inet6Address) {
			family = 0x02;
		}
		response.xorMappedAddressAttributeFamily = new byte[] {family};
		
		int port = remoteAddr.getPort();
		// Port 5060 (0x13C4) becomes 0x13^0x21 = 0x32 and 0xC4^0x12 = 0xD6.
		response.xorMappedAddressAttributeXport = new byte[] {
				(byte) ((byte)(port >> 8) ^ response.cookie[0]),
				(byte) ((byte)port ^ response.cookie[1])
		};
		
		short len = 0;
		if (remoteAddr.getAddress() instanceof Inet4Address) {
			byte[] xor1 = remoteAddr.getAddress().getAddress();
			byte[] xor2 = response.cookie;
			for (int i = 0; i < xor1.length; ++i) {
				xor1[i] ^= xor2[i];
			}
			response.xorMappedAddressAttributeXaddress = xor1;
			len = 8;
		} else if (remoteAddr.getAddress() instanceof Inet6Address) {
			byte[] xor1 = remoteAddr.getAddress().getAddress();
			byte[] xor2 = response.cookie;
			byte[] xor3 = response.transactionId;
			for (int i = 0; i < xor2.length; ++i) {
				xor1[i] ^= xor2[i];
			}
			for (int j = 0; j < xor3.length; ++j) {
				xor1[xor2.length + j] ^= xor3[j];
			}
			response.xorMappedAddressAttributeXaddress = xor1;
			len = 20;
		}
		// len counts pad, family, port and address (1+1+2+4 = 8 or 1+1+2+16 = 20); messageLength
		// adds the 4-byte attribute type and length, giving 12 or 24.
		response.xorMappedAddressAttributeLen = new byte[] {(byte)(len >>> 8), (byte)len};
		response.messageLength = (short) (len + 4);
		
		return response.toByteArray();
	}

	/**
	 * Error response with no attribute, echoing the caller's transaction id.
	 */
	public static ByteBuffer buildStunErrorResponse(byte[] tranId) {
		StunMessage response = new StunMessage();
		response.messageType = StunMessageBuilder.StunMessage.BINDING_ERROR_RESPONSE;
		response.transactionId = tranId;
		response.messageLength = 0;
		return response.toByteArray();
	}
	
	/**
	 * Reads from the buffer's current position and advances it. With fewer than 20 bytes
	 * remaining, it returns an empty message whose type checks all fail.
	 */
	public static StunMessage parseStunMessage(ByteBuffer buffer) {
		
		StunMessage message = new StunMessage();
		
		if (buffer.remaining() < STUN_HEADER_LEN) {
			return message;
		}
		message.messageType = new byte[2];
		buffer.get(message.messageType);
		message.messageLength = buffer.getShort();
		// The cookie is overwritten with the received bytes, so later decoding uses what the peer
		// sent.
		buffer.get(message.cookie);
		buffer.get(message.transactionId);
		// The attribute is read only when the header declares a body and at least 8 bytes remain;
		// its type and length are stored without being checked.
		if (message.messageLength > 0 && buffer.remaining() >= XOR_MAPPED_ADDRESS_FIXED_LEN) {
			message.xorMappedAddressAttributeType = new byte[2];
			buffer.get(message.xorMappedAddressAttributeType);
			message.xorMappedAddressAttributeLen = new byte[2];
			buffer.get(message.xorMappedAddressAttributeLen); //EXPECT length: 8 / 20
			message.xorMappedAddressAttributePad = new byte[1];
			buffer.get(message.xorMappedAddressAttributePad);
			message.xorMappedAddressAttributeFamily = new byte[1]; // IPv4/IPv6
			buffer.get(message.xorMappedAddressAttributeFamily);
			message.xorMappedAddressAttributeXport = new byte[2]; 
			buffer.get(message.xorMappedAddressAttributeXport);
			int addressLen = 0;
			if (message.xorMappedAddressAttributeFamily[0] == 0x01) {
				addressLen = 4;
			} else if (message.xorMappedAddressAttributeFamily[0] == 0x02) {
				addressLen = 16;
			}
			// The address is kept only for family 0x01 or 0x02 with enough bytes left; otherwise
			// it stays null and isAttributeSame returns false.
			if (addressLen > 0 && buffer.remaining() >= addressLen) {
				message.xorMappedAddressAttributeXaddress = new byte[addressLen];
				buffer.get(message.xorMappedAddressAttributeXaddress);
			}
		}
		
		return message;
	}
}
