/*
 * Reply that carries only the PartitionView passed to ReplicaResponse, with no payload of its own.
 */
package com.bea.wcp.sip.replicatedstore;

public class IndexTableUpdateResponse extends ReplicaResponse {
  static final long serialVersionUID = -8749867627531631715L;

  public IndexTableUpdateResponse(PartitionView view) {
    super(view);
  }
  
}
