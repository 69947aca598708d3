/*
 * Answers RxASR, either parsed from a received buffer or built from the request and a result code,
 * and adds no checks of its own.
 */
package com.bea.wcp.diameter.rx;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * Rx-AS-Answer/-Failure.
 *
 */
public class RxASA extends Answer {
  public RxASA(final ByteBuffer message, final Connection connection) {
    super(message, connection);
  }

  public RxASA(RxASR req, ResultCode resultCode) {
    super(req, resultCode);
  }
}
