package com.bea.wcp.sip.util;

/**
 * String hashes that do not depend on the JVM, so an engine and a store that hash the same text
 * get the same keys.
 */
public final class Hash {

    private Hash() {
    }

    /**
     * Bernstein's hash over the UTF-16 chars in 64 bits: h = 5381, then h = h * 33 + c.
     */
    public static long djb2(String s) {
        long h = 5381L;
        for (int i = 0; i < s.length(); i++) {
            h = (h << 5) + h + s.charAt(i);
        }
        return h;
    }

    /**
     * A 128-bit hash as two longs: djb2 in the first, and an FNV-1a lane in the second, so two
     * strings that collide in one lane rarely collide in both.
     */
    public static long[] djb128(String s) {
        long h2 = 0xcbf29ce484222325L;
        for (int i = 0; i < s.length(); i++) {
            h2 = (h2 ^ s.charAt(i)) * 0x100000001b3L;
        }
        return new long[] { djb2(s), h2 };
    }
}
