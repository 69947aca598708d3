/*
 * Holds a call-state id and application name pair with an optional expiration time, written and
 * read by hand through Externalizable. Equality and hashing use only the id and name, so two
 * instances that differ only in expiration time compare equal.
 */
package com.bea.wcp.sip.engine.server;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CallStateInfo implements Externalizable {
  private String callStateId;
  
  private String appName;

  /**
   * -1 stays until setExpirationTime is called, and it survives the externalized round trip
   * unchanged.
   */
  private long expirationTime = -1;

  public CallStateInfo(String callState, String applicationName) {
    this.callStateId = callState;
    this.appName = applicationName;
  }

  public CallStateInfo() {
  }

  public String getCallStateId() {
    return callStateId;
  }

  public String getApplicationName() {
    return appName;
  }

  /**
   * The field order here must match readExternal exactly: id, name, then the expiration as a raw
   * long.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(callStateId);
    out.writeObject(appName);
    out.writeLong(expirationTime);
  }

  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    callStateId = (String) in.readObject();
    appName = (String) in.readObject();
    expirationTime = in.readLong();
  }

  public long getExpirationTime() {
    return expirationTime;
  }

  public void setExpirationTime(long expiration) {
    this.expirationTime = expiration;
  }

  public boolean equals(Object obj) {
    if ((obj != null) && (obj instanceof CallStateInfo)) {
      CallStateInfo o = (CallStateInfo) obj;
      if ((this.callStateId.equals(o.callStateId))
          && (this.appName.equals(o.appName)))
        return true;
    }

    return false;
  }

  public int hashCode() {
    int prime = 31;
    int result = 1;
    // Hashing string lengths stays consistent with equals, since equal strings have equal lengths;
    // ids "abc" and "xyz" with the same name hash alike.
    result = prime * result + callStateId.length();
    result = prime * result + appName.length();
    return result;
  }

  public String toString() {
    return callStateId + "," + appName;
  }
}
