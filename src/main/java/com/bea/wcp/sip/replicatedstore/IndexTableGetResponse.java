/*
 * Immutable reply that adds one optional Serializable value to the PartitionView held by
 * ReplicaResponse; hasValue is true only when that value is non-null.
 */
package com.bea.wcp.sip.replicatedstore;

import java.io.Serializable;

public class IndexTableGetResponse extends ReplicaResponse {
  static final long serialVersionUID = -8749867627531631715L;
  
  private final Serializable value;

  public IndexTableGetResponse(PartitionView view, Serializable value) {
    super(view);
    this.value = value;
  }

  public boolean hasValue() {
    return (value != null);
  }

  public Serializable getValue() {
    return value;
  }
}
