/*
 * Holds one chunk of 16-bit samples with its timestamp and start flag. The constructor copies the
 * array, so the caller may reuse its buffer; getData returns that copy itself.
 */
package com.nornedor.audio.rt.component.recorder.queue;

public class AudioData {
    private long timeStamp;
    private short [] data;
    private boolean start;

    public AudioData(short[] data, long timeStamp, boolean start) {
        this.timeStamp = timeStamp;
        this.data = data.clone();
        this.start = start;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isStart() {
        return start;
    }

    public short[] getData() {
        return data;
    }
}
