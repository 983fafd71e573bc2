/*
 * Converts between an int and four big-endian bytes.
 */
package com.taobao.remoting.util;

public class BytesUtil {
    public static byte[] int2bytes(int x) {
        byte[] bb = new byte[4];
        // For example, 258 (0x00000102) becomes {0, 0, 1, 2}; the shifts keep the sign bit in the
        // first byte.
        bb[0] = (byte) (x >> 24);
        bb[1] = (byte) (x >> 16);
        bb[2] = (byte) (x >> 8);
        bb[3] = (byte) (x >> 0);
        return bb;
    }

    public static int bytes2int(byte[] bb, int idx) {
        // Masking with 0xff stops sign extension. Bytes {0, 0, 1, 2} starting at idx give 258, and
        // idx + 3 must lie inside the array.
        return ((bb[idx + 0] & 0xff) << 24) | ((bb[idx + 1] & 0xff) << 16) | ((bb[idx + 2] & 0xff) << 8) | ((bb[idx + 3] & 0xff) << 0);
    }
}
