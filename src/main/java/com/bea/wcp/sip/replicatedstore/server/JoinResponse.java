/*
 * Carries a sponsor's answer to a join request back to the novice: a result code with an optional
 * reason, plus the partition view, client map and the sizes and counts of the sponsor's timer
 * queues, data and index entries.
 */
package com.bea.wcp.sip.replicatedstore.server;

import com.bea.wcp.sip.replicatedstore.PartitionView;

import java.io.Serializable;
import java.util.Map;

/**
 * Encapsulates the state passed back from a sponsor to a novice in response to a
 * "join" request
 */
public class JoinResponse implements Serializable {

  enum ResponseType {
    CODE_OK,
    CODE_UNABLE_TO_SPONSOR,
    CODE_RETRY_LATER
  }
  /**
   * Apart from code and reason, these fields are set outside the constructors and keep Java
   * defaults (null or zero) until filled in.
   */
  PartitionView view;
  ResponseType code;
  JoinAttemptCoRelation joinCoRelationId;
  String reason;
  int heapQueueSize;
  int heapQueueInternalLength;
  int dataVersion;
  int dataInfoCount;
  int avgDataSize;
  Map clientMap;
  int indexHeapQueueInternalLength;
  int indexInfoCount;

  JoinResponse(ResponseType code, String reason) {
    this.code = code;
    this.reason = reason;
  }

  /**
   * Leaves reason null, which toString prints as the text null.
   */
  JoinResponse(ResponseType code) {
    this(code, null);
  }

  /**
   * Reports only the code, reason, data and index counts and index queue length; the view, client
   * map and other sizes are left out.
   */
  @Override
  public String toString() {
    StringBuffer sbuf = new StringBuffer();
    sbuf.append("JoinResponse( code=");
    sbuf.append(code);
    sbuf.append(" reason=");
    sbuf.append(reason);
    sbuf.append(" dataInfoCount=");
    sbuf.append(dataInfoCount);
    sbuf.append(" indexInfoCount=");
    sbuf.append(indexInfoCount);
    sbuf.append(" IndexHeapQueueInternalLength=");
    sbuf.append(indexHeapQueueInternalLength);
    sbuf.append(")");
    return sbuf.toString();
  }
}
