/*
 * Holds one MIDI note event as a plain Gson-mapped record whose public fields are set directly and
 * printed by toString for logging.
 */
package com.nornedor.audio.rt.model;

import com.google.gson.annotations.SerializedName;

public class AudioMidiEvent {

    /**
     * pitch and velocity are Java bytes, so MIDI values 0 to 127 fit without going negative.
     */
    @SerializedName("pitch")
    public byte pitch;
    @SerializedName("velocity")
    public byte velocity;
    /**
     * JSON key isOn maps to noteStatus, an int, so Gson needs a numeric value here; a JSON true or
     * false fails to parse into this field.
     */
    @SerializedName("isOn")
    public int noteStatus;

    @SerializedName("time")
    public int time;
    @SerializedName("probability")
    public float probability;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("duration")
    public long duration;
    @SerializedName("limit")
    public long limit;

    /**
     * Every field keeps its zero default until Gson or the caller sets it.
     */
    public AudioMidiEvent() {
    }

    @Override
    public String toString() {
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
