/*
 * Carries per-put persistence flags as bits in one byte. The first setter call for each bit fixes
 * that bit, and later calls for the same bit are ignored.
 */
package com.bea.wcp.sip.store;

import java.io.Serializable;

public class PutModifiers implements Serializable {

    public static final byte PUT_MASK_DATABASE = 0x01;

    public static final byte PUT_MASK_GEO_REDUNDANCY = 0x02;
    
    public PutModifiers() { }
    
    public PutModifiers(byte flag) {
       this.flag = flag;
    }
    
    private byte flag = 0;
    
    /**
     * Transient, so a deserialized copy starts with no bits locked, and each setter works once
     * more.
     */
    private transient byte guard = 0;

    public void setPersistDatabase(boolean value) {
        setPersistMask(PUT_MASK_DATABASE, value);
    }
    
    public void setPersistGeo(boolean value) {
        setPersistMask(PUT_MASK_GEO_REDUNDANCY, value);
    }
    
    public boolean isPersistGeo() {
        return getPersistMask(PUT_MASK_GEO_REDUNDANCY);
    }
    
    public boolean isPersistDatabase() {
        return getPersistMask(PUT_MASK_DATABASE);
    }
    
    public int getFlag() {
       return this.flag; 
    }

    private void setPersistMask(int mask, boolean value) {
        // For example, setPersistDatabase(true) followed by setPersistDatabase(false) leaves flag
        // at 0x01, because the first call already set bit 0x01 in guard.
        if ((guard & mask) != 0) {
            return;
        }

        if (value) {
            flag |= mask;
        } else {
            flag &= ~mask;
        }

        guard |= mask;
    }
    
    public boolean getPersistMask(int mask) {
       return (flag & mask) != 0;
    }
    
    public String toString() {
        return "{database=" + isPersistDatabase() +
                ",geo=" + isPersistGeo() + "}";
    }
}
