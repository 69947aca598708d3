/*
 * Answers RxAAR, either parsed from a received buffer or built from the request and a result code,
 * and adds no checks of its own.
 */
package com.bea.wcp.diameter.rx;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * Rx-AA-Answer/-Failure.
 *
 */
public class RxAAA extends Answer {
  public RxAAA(final ByteBuffer message, final Connection connection) {
    super(message, connection);
  }

  public RxAAA(RxAAR req, ResultCode resultCode) {
    super(req, resultCode);
  }
}
