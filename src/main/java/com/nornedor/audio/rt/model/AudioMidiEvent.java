package com.nornedor.audio.rt.model;

import com.google.a.a.c_2;

public class AudioMidiEvent {

    @c_2(a = "pitch")
    public byte pitch;
    @c_2(a = "velocity")
    public byte velocity;
    /**
     * The key isOn differs from the field name noteStatus, so search for both when tracing this
     * value.
     */
    @c_2(a = "isOn")
    public int noteStatus;

    @c_2(a = "time")
    public int time;
    @c_2(a = "probability")
    public float probability;
    @c_2(a = "timestamp")
    public long timestamp;
    @c_2(a = "duration")
    public long duration;
    @c_2(a = "limit")
    public long limit;

    public AudioMidiEvent() {
    }

    @Override
    public String toString() {
        // Prints probability under the label prob.
        return "AudioMidiEvent{" +
                "pitch=" + pitch +
                ", velocity=" + velocity +
                ", noteStatus=" + noteStatus +
                ", time=" + time +
                ", prob=" + probability +
                ", timestamp=" + timestamp +
                ", duration=" + duration +
                ", limit=" + limit +
                '}';
    }
}
