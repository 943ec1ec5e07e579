/*
 * Declares static native entry points into the audio-rt library through JNA direct mapping.
 * Callers pass Java arrays with explicit lengths and get results back as return values or in
 * caller-supplied output arrays.
 */
package com.nornedor.audio.rt.component.recorder.jni;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class TfSpec implements Library {
    public static final String JNA_LIBRARY_NAME = "audio-rt";

    static {
        // Runs once when the class loads, so a missing library fails on the first use of the
        // class, before any native call.
        Native.register(TfSpec.class, JNA_LIBRARY_NAME);
    }

    public static native void setFreqSilentLimit(int silentLimit);
    public static native void setFreqDetectMode(int freqDetectMode);
    public static native void initFreqParams(int sampleRate, int window, int detectMode, int more);
    public static native int scalePitch(float[] data, int len, float[] out);
    public static native float getPitchScale();
    public static native void setPitchScale(float scale);
    public static native int getSpec(float[] data, int len, float[] out, int outLen, int[] colRow);
    public static native void reset();
    public static native float getFreq(float[] data, int len);
    public static native int getPitch(float freq);
    public static native int getPitchFreqStatus(int pitch, float freq);
    public static native float getStandardFreq(int pitch);
    public static native int isFreqInited();
}
