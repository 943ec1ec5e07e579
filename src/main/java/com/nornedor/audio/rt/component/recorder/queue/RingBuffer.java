package com.nornedor.audio.rt.component.recorder.queue;

/**
 * Float ring of fixed capacity. A write that does not fit overwrites the oldest values.
 */
public class RingBuffer {
    private final float[] buf;
    private int readPos;
    private int size;

    public RingBuffer(int capacity) {
        buf = new float[capacity];
    }

    public synchronized void write(float[] src, int off, int len) {
        for (int i = 0; i < len; i++) {
            buf[(readPos + size) % buf.length] = src[off + i];
            if (size == buf.length) {
                readPos = (readPos + 1) % buf.length;
            } else {
                size++;
            }
        }
    }

    public synchronized int readable() {
        return size;
    }

    /**
     * Copies up to len of the oldest values without consuming them; returns how many.
     */
    public synchronized int peek(float[] dst, int off, int len) {
        int n = Math.min(len, size);
        for (int i = 0; i < n; i++) {
            dst[off + i] = buf[(readPos + i) % buf.length];
        }
        return n;
    }

    /**
     * Consumes up to len of the oldest values, copying them to dst only when copy is set;
     * returns how many.
     */
    public synchronized int read(float[] dst, int off, int len, boolean copy) {
        int n = copy ? peek(dst, off, len) : Math.min(len, size);
        readPos = (readPos + n) % buf.length;
        size -= n;
        return n;
    }

    public synchronized void clear() {
        readPos = 0;
        size = 0;
    }
}
