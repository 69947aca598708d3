package com.bea.wcp.sip.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests for identifiers such as Via branches.
 */
public final class DigestUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private DigestUtils() {
    }

    /**
     * The MD5 of the UTF-8 bytes of s as 32 lower-case hex digits.
     */
    public static String getHash(String s) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // every Java platform must provide MD5
            throw new IllegalStateException(e);
        }
        char[] out = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            out[2 * i] = HEX[(digest[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[digest[i] & 0xf];
        }
        return new String(out);
    }
}
