/*
 * Output stream built from an ordered array of byte slices. Writes go to the last, writable slice,
 * while addSlice can splice in a caller's byte array as a read-only slice without copying it.
 * Four-byte placeholders can be reserved by tag and filled after the data they measure has been
 * written, so length fields can come before that data. size, toByteArray and allSlices span every
 * slice in order.
 */
package com.taobao.remoting.serialize.impl;

import com.taobao.remoting.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SliceOutputStream extends OutputStream {

    public SliceOutputStream() {
        bufArray = new SkippableBytesOutputStream[] { new SkippableBytesOutputStream() };
        currentSlice = bufArray[bufArray.length - 1];
    }

    public void write(int b) throws IOException {
        currentSlice.write(b);
    }

    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        currentSlice.write(b, off, len);
    }

    /**
     * Sums every slice, so callers can measure the bytes written between two points even across
     * added slices.
     */
    public int size() {
        int result = 0;
        for (ByteArrayOutputStream buf : bufArray) {
            result += buf.size();
        }
        return result;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            for (ByteArrayOutputStream slice : bufArray) {
                bout.write(slice.toByteArray());
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return bout.toByteArray();
    }

    /**
     * Records which slice holds the tag; that slice then writes four zero bytes and records their
     * offset. A tag already pending returns false and writes nothing.
     */
    public boolean skipInt(String tag) {
        if (skips.containsKey(tag)) {
            return false;
        } else {
            skips.put(tag, bufArray.length - 1);
        }
        return ((SkippableBytesOutputStream) currentSlice).skipInt(tag);
    }

    /**
     * Removing the tag lets each placeholder be filled only once; an unknown tag returns false.
     * The stored slice index stays valid after addSlice, because addSlice drops only an empty
     * current slice and a slice holding a placeholder has at least four bytes.
     */
    public boolean writeSkippedInt(String tag, int value) {
        Integer idx = skips.remove(tag);
        if (null == idx || idx < 0) {
            return false;
        } else {
            SkippableBytesOutputStream tmp = (SkippableBytesOutputStream) bufArray[idx];
            return tmp.writeTag(tag, value);
        }
    }

    public byte[] currentSlice() {
        return currentSlice.toByteArray();
    }

    public byte[][] allSlices() {
        byte[][] array = new byte[bufArray.length][];
        int i = 0;
        for (ByteArrayOutputStream buf : bufArray) {
            array[i++] = buf.toByteArray();
        }
        return array;
    }

    public int sliceCount() {
        return bufArray.length;
    }

    public void addSlice(byte[] slice) {
        // Example: with slices [s0] where s0 holds 5 bytes, the result is [s0, added, new]; if s0
        // were empty it is dropped, giving [added, new].
        int newLength = currentSlice.size() == 0 ? bufArray.length + 1 : bufArray.length + 2;
        ByteArrayOutputStream[] newBufArray = new ByteArrayOutputStream[newLength];
        System.arraycopy(bufArray, 0, newBufArray, 0, newLength - 2);
        newBufArray[newLength - 2] = new ByteArrayOutputStreamR(slice);
        newBufArray[newLength - 1] = currentSlice = new SkippableBytesOutputStream();
        bufArray = newBufArray;
    }

    protected ByteArrayOutputStream[] bufArray;
    private ByteArrayOutputStream currentSlice;
    protected Map<String/* tag */, Integer/* skip index */> skips = new HashMap<String, Integer>();

    /**
     * Writable slice whose tags map to byte offsets inside its own internal buffer.
     */
    static class SkippableBytesOutputStream extends ByteArrayOutputStream {
        public synchronized boolean skipInt(String tag) {
            if (skips.containsKey(tag)) {
                return false;
            } else {
                skips.put(tag, count);
            }
            write(EMPTY_4_BYTES, 0, EMPTY_4_BYTES.length);
            return true;
        }

        public synchronized boolean writeTag(String tag, int value) {
            Integer skipPos = skips.remove(tag);
            if (null == skipPos || skipPos < 0) {
                return false;
            }
            byte[] tmp = BytesUtil.int2bytes(value);
            // Overwrites the four placeholder bytes in place; the byte count is unchanged because
            // they were already written.
            System.arraycopy(tmp, 0, buf, skipPos, tmp.length);
            return true;
        }

        protected Map<String/* tag */, Integer/* skip position */> skips = new HashMap<String, Integer>();

        private static final byte[] EMPTY_4_BYTES = new byte[] { 0, 0, 0, 0 };
    }

    /**
     * Read-only slice wrapping the caller's array. toByteArray returns that same array rather than
     * a copy, and every write or reset throws.
     */
    static class ByteArrayOutputStreamR extends ByteArrayOutputStream {
        ByteArrayOutputStreamR(byte[] _buf) {
            super(0);
            buf = _buf;
            count = _buf.length;
        }

        public void write(int b) {
            throw new UnsupportedOperationException();
        }

        public void write(byte[] b, int off, int len) {
            throw new UnsupportedOperationException();
        }

        public synchronized byte[] toByteArray() {
            return buf;
        }

        public void writeTo(OutputStream out) throws IOException {
            throw new UnsupportedOperationException();
        }

        public void reset() {
            throw new UnsupportedOperationException();
        }
    }
}
