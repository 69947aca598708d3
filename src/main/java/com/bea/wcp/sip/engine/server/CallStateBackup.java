package com.bea.wcp.sip.engine.server;

import java.io.Serializable;

import weblogic.sip.storage.Key;

/**
 * A serialized call state sent to a backup store under its store key.
 */
public class CallStateBackup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Key key;
    private final byte[] data;

    /**
     * @param data the serialized call state; null stands for its removal
     */
    public CallStateBackup(Key key, byte[] data) {
        this.key = key;
        this.data = data;
    }

    public Key getKey() {
        return key;
    }

    public byte[] getData() {
        return data;
    }
}
