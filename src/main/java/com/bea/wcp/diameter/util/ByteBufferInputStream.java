package com.bea.wcp.diameter.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a buffer. It reads a duplicate, so the buffer's own position is
 * left as it is.
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer bb;

    public ByteBufferInputStream(ByteBuffer bb) {
        this.bb = bb.duplicate();
    }

    public int read() {
        return bb.hasRemaining() ? bb.get() & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        if (!bb.hasRemaining())
            return -1;
        len = Math.min(len, bb.remaining());
        bb.get(b, off, len);
        return len;
    }

    public int available() {
        return bb.remaining();
    }
}
