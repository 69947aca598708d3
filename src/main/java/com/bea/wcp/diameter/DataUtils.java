package com.bea.wcp.diameter;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Diameter utility methods.
 */
public final class DataUtils {

    /**
     * Allocates more space in the specified byte buffer if needed.
     */
    public static ByteBuffer alloc(ByteBuffer bb, int len) {
        return (bb.remaining() < len) ? expand(bb, len) : bb;
    }

    /**
     * Allocates more space in the specified byte buffer.
     */
    public static ByteBuffer expand(ByteBuffer bb, int len) {
        int pos = bb.position();
        // Rounds pos + len up to the next multiple of 512, because + binds tighter than &. For
        // example, pos 100 and len 20 give 512, and pos 500 and len 20 give 1024.
        int size = pos + len + 0x1ff & ~0x1ff;
        byte [] array = new byte[size];
        // flip makes the copy take exactly the pos bytes written so far. It leaves the old buffer
        // at position 0, so callers must continue with the returned buffer.
        bb.flip();
        bb.get(array, 0, pos);
        return (ByteBuffer)ByteBuffer.wrap(array).position(pos);
    }

    /**
     * Pads the current position of the buffer with zero bytes to a four-byte
     * (32 bit) boundary.
     */
    public static ByteBuffer pad(ByteBuffer bb) {
        // The number of zero bytes written is 4 minus (position mod 4). For example, position 5
        // gets 3 bytes and position 8 gets none.
        switch (bb.position() & 0x3) {
            case 1: return bb.put((byte)0).put((byte)0).put((byte)0);
            case 2: return bb.put((byte)0).put((byte)0);
            case 3: return bb.put((byte)0);
        }
        return bb;
    }

    /**
     * Returns the specified value aligned to four-byte (32 bit) boundary.
     */
    public static int aligned(int value) {
        return (value + 0x3) & ~0x3;
    }

    /**
     * Aligns the position of the buffer to a four-byte (32 bit) boundary.
     *
     * @see #aligned(int)
     */
    public static Buffer align(Buffer bb) {
        // Same rounding as aligned(int). For example, position 13 becomes 16.
        return bb.position(bb.position() + 0x3 & ~0x3);
    }

    /**
     * Writes the low 24-bits an integer to the current position of the buffer.
     */
    public static ByteBuffer putInt3(ByteBuffer bb, int value) {
        return bb.put((byte)(value >> 16)).put((byte)(value >> 8)).put((byte)(value));
    }

    /**
     * Writes the low 24-bits an integer to the specified position of the buffer.
     */
    public static ByteBuffer putInt3(ByteBuffer bb, int offset, int value) {
        return bb.put(offset,
            (byte)(value >> 16)).put(offset + 1,
            (byte)(value >> 8)).put(offset + 2,
            (byte)(value));
    }

    /**
     * Reads the next three bytes from the current position of the buffer as a
     * zero-padded 32-bit integer.
     */
    public static int getInt3(ByteBuffer bb) {
        // Operands are evaluated left to right, so the three bytes are read in big-endian order.
        // For example, 01 02 03 gives 0x010203.
        return ((bb.get() & 0xff) << 16) | ((bb.get() & 0xff) << 8) | (bb.get() & 0xff);
    }

    /**
     * Reads the next three bytes from the specified position of the buffer as a
     * zero-padded 32-bit integer.
     */
    public static int getInt3(ByteBuffer bb, int offset) {
        return ((bb.get(offset) & 0xff) << 16) |
               ((bb.get(offset + 1) & 0xff) << 8) |
               (bb.get(offset + 2) & 0xff);
    }

    public static byte[] longToByteArray(Long value) {
       final int NUM_BYTES_LONG = 8;
       byte[] byteArray = new byte[NUM_BYTES_LONG];
       for (int index = 0; index < NUM_BYTES_LONG; index++) {
          // Writes big-endian: the lowest byte goes to index 7. Unboxing a null value throws
          // NullPointerException.
          byteArray[(NUM_BYTES_LONG-1)-index] = (byte) (0x00FF & (value >> index * 8));
       }
       return byteArray;
    }
}
