/*
 * Builds STUN binding requests, writes them to bytes and parses them back, then answers them with
 * success and error responses. `answer` turns a request into a parsed success response that
 * carries an XOR-mapped address. Each test checks byte offsets in the written response and
 * compares the mapped addresses of answers to different transactions.
 */
package com.bea.wcp.sip.engine.connector.transport.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import com.bea.wcp.sip.engine.connector.transport.flow.StunMessageBuilder.StunMessage;

class StunMessageBuilderTest {

  /**
   * Builds a success response for the given address, passing a copy of the request's transaction
   * id, and parses it back. The result is a message whose mapped address can be compared with
   * another answer.
   */
  private static StunMessage answer(StunMessage request, String ip, int port) throws Exception {
    ByteBuffer bytes = StunMessageBuilder.buildStunSuccessResponse(request.transactionId.clone(),
        new InetSocketAddress(InetAddress.getByName(ip), port));
    return StunMessageBuilder.parseStunMessage(bytes);
  }

  @Test
  void bindingRequestIsAnsweredWithTheXorMappedAddress() throws Exception {
    StunMessage request = StunMessageBuilder.buildStunRequest();
    ByteBuffer wire = request.toByteArray();
    // A request with no attributes is only the 20-byte header: 2 bytes of type, 2 of length, 4 of
    // magic cookie and 12 of transaction id.
    assertEquals(20, wire.remaining());
    StunMessage parsed = StunMessageBuilder.parseStunMessage(wire);
    assertTrue(parsed.isBindingRequest());
    assertArrayEquals(request.transactionId, parsed.transactionId);

    ByteBuffer v4 = StunMessageBuilder.buildStunSuccessResponse(request.transactionId,
        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5060));
    // 32 is the 20-byte header plus a 12-byte attribute: a 4-byte attribute header, then reserved,
    // family, a 2-byte port and a 4-byte IPv4 address. The length field at offset 2 counts only
    // the 12 bytes after the header.
    assertEquals(32, v4.remaining());
    assertEquals(12, v4.getShort(2));
    // The XOR'd port starts at offset 26: 20 header bytes, 4 attribute header bytes, then 1
    // reserved byte and 1 family byte.
    assertEquals(0x32, v4.get(26) & 0xff);             // 5060 = 0x13C4 xor 0x2112 = 0x32D6
    assertEquals(0xD6, v4.get(27) & 0xff);
    StunMessage response = StunMessageBuilder.parseStunMessage(v4);
    assertTrue(response.isSuccessResponse());
    // The parsed port comes back un-XOR'd as 0x13C4, which is 5060.
    assertArrayEquals(new byte[] {0x13, (byte) 0xC4}, response.getOriginalPort());

    StunMessage error = StunMessageBuilder.parseStunMessage(
        StunMessageBuilder.buildStunErrorResponse(request.transactionId));
    assertTrue(error.isErrorRespones());
    // An error response carries no mapped address, so no port is read from it.
    assertNull(error.getOriginalPort());
  }

  @Test
  void mappedAddressesCompareAcrossTransactions() throws Exception {
    StunMessage first = StunMessageBuilder.buildStunRequest();
    StunMessage second = StunMessageBuilder.buildStunRequest();
    // The two requests have different transaction ids, yet equal addresses and ports compare as
    // the same. A different host or a different port compares as different.
    assertTrue(answer(first, "127.0.0.1", 5060).isAttributeSame(answer(second, "127.0.0.1", 5060)));
    assertFalse(answer(first, "127.0.0.1", 5060).isAttributeSame(answer(second, "127.0.0.2", 5060)));
    assertFalse(answer(first, "127.0.0.1", 5060).isAttributeSame(answer(second, "127.0.0.1", 5061)));
    // IPv6 addresses are also XOR'd with the transaction id, which differs per request
    StunMessage v6a = answer(first, "::1", 5060);
    StunMessage v6b = answer(second, "::1", 5060);
    // For IPv6 the attribute is 4 header bytes plus 20 of value: reserved, family and port take 4
    // bytes, and the address takes 16.
    assertEquals(24, StunMessageBuilder.buildStunSuccessResponse(first.transactionId.clone(),
        new InetSocketAddress(InetAddress.getByName("::1"), 5060)).getShort(2));
    assertTrue(v6a.isAttributeSame(v6b));
    assertFalse(v6a.isAttributeSame(answer(second, "::2", 5060)));
    // a header alone, or fewer than 20 bytes, carries no address
    assertFalse(StunMessageBuilder.parseStunMessage(first.toByteArray()).isAttributeSame(v6a));
    // A 10-byte buffer is shorter than the 20-byte header. Parsing it gives a message that is not
    // a binding request rather than throwing.
    assertFalse(StunMessageBuilder.parseStunMessage(ByteBuffer.allocate(10)).isBindingRequest());
  }
}
