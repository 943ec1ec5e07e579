/*
 * Double-buffers audio chunks between producers and a consumer. push appends to the write list
 * under the lock. swap then makes that list the read list and empties the other one, and the
 * consumer reads getReadList, which takes no lock.
 */
package com.nornedor.audio.rt.component.recorder.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DoubleBufferQueue {
    private static final String TAG = "DoubleBufferQueue";
    private List<AudioData> readList = new ArrayList<>();
    private List<AudioData> writeList = new ArrayList<>();

    private long lastTimeStamp = -1;

    private Lock lock = new ReentrantLock();

    public void push(AudioData audioData) {
        lock.lock();
        writeList.add(audioData);
        lock.unlock();
    }

    public int getWriteListSize() {
        return writeList.size();
    }

    public List<AudioData> getReadList() {
        return readList;
    }

    public void swap() {
        lock.lock();
        List<AudioData> tmpList = readList;
        readList = writeList;
        writeList = tmpList;
        // This empties the previous read list, so the consumer must be done with it before calling
        // swap again.
        writeList.clear();
        lock.unlock();
    }

    public void reset() {
        lock.lock();
        readList.clear();
        writeList.clear();
        lock.unlock();
    }

    public long getLastTimeStamp() {
        return lastTimeStamp;
    }

    public void setLastTimeStamp(long lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
    }
}
