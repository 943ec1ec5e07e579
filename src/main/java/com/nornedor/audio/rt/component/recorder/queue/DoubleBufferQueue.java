package com.nornedor.audio.rt.component.recorder.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DoubleBufferQueue {
    private static final String TAG = "DoubleBufferQueue";
    private List<AudioData> readList = new ArrayList<>();
    private List<AudioData> writeList = new ArrayList<>();

    /**
     * -1 means no timestamp has been set yet.
     */
    private long lastTimeStamp = -1;

    private Lock midiLock = new ReentrantLock();

    public void push(AudioData midiData) {
        midiLock.lock();
        writeList.add(midiData);
        midiLock.unlock();
    }

    public int getWriteListSize() {
        return writeList.size();
    }

    public List<AudioData> getReadList() {
        return readList;
    }

    /**
     * Afterwards readList holds everything pushed since the previous swap. The old read list is
     * cleared and reused for writing, so its contents are gone.
     */
    public void swap() {
        midiLock.lock();
        List<AudioData> tmpList = readList;
        readList = writeList;
        writeList = tmpList;
        writeList.clear();
        midiLock.unlock();
    }

    public void reset() {
        midiLock.lock();
        readList.clear();
        writeList.clear();
        midiLock.unlock();
    }

    public long getLastTimeStamp() {
        return lastTimeStamp;
    }

    public void setLastTimeStamp(long lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
    }
}
