/*
 * Answers RxRAR, either parsed from a received buffer or built from the request and a result code,
 * and adds no checks of its own.
 */
package com.bea.wcp.diameter.rx;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * Rx-RA-Answer/-Failure.
 *
 */
public class RxRAA extends Answer {
  public RxRAA(final ByteBuffer message, final Connection connection) {
    super(message, connection);
  }

  public RxRAA(RxRAR req, ResultCode resultCode) {
    super(req, resultCode);
  }
}
