/*
 * Classifies each frame of spectrum values as silent or not by summing its entries against a fixed
 * threshold, as a shared singleton that carries a run length of silent frames between calls; reset
 * re-arms or disables it.
 */
package com.nornedor.audio.rt.utils;

public class PianoSilentDetector {
    private static final String TAG = "PianoSilentDetector";

    private static PianoSilentDetector instance;
    private static final int NEG_INIT_MAX_FREQ_POWER = -1 * 100000;
    private static final int FREQ_POWER_LIMIT_DELTA = 1;

    private static final int PATIENCE_COUNT = 64;
    private static final int FREQ_POWER_COUNT = 100;

    private float avFreqPower;
    private float totalFreqPower;
    private boolean enabled = true;
    private int count;
    private int idleLimit = -1000;
    private int silentCount;


    public static synchronized PianoSilentDetector getInstance() {
        if (instance == null) {
            instance = new PianoSilentDetector();
        }
        return instance;
    }

    /**
     * Sums the first numSample entries, so numSample must not exceed fftBuf.length.
     */
    public boolean isInSilent(float[] fftBuf, int numSample) {
        float maxFreqPower = NEG_INIT_MAX_FREQ_POWER;
        float curFreqPower = 0.0f;

        if (!enabled)
            return false;

        for (int j = 0; j < numSample; ++j) {
            if (fftBuf[j] > maxFreqPower) {
                maxFreqPower = fftBuf[j];
            }
            curFreqPower += fftBuf[j];
        }

        // Silence ends only when the power exceeds a fixed threshold after more than two silent frames
        if (curFreqPower > -65000.0 && silentCount > 2) {
            // Zeroing the count after a loud frame means the next three frames report silent even
            // if loud, for example loud, loud, loud, loud, loud gives false, true, true, true,
            // false.
            silentCount = 0;
        } else {
            // Quiet frames keep increasing the count without bound until a loud one arrives.
            silentCount++;
            return true;
        }

        return false;
    }

    /**
     * Zeroes silentCount, so the next three frames again report silent. With enable false the
     * detector is off and isInSilent returns false.
     */
    public void reset(boolean enable, int idleLimit) {
        Logger.log(TAG, "PianoSilentDetector-reset SND: enable: " + enable + "idleLimit: " + idleLimit
                + " avFreqPower: " + avFreqPower + " limit: " + (avFreqPower + FREQ_POWER_LIMIT_DELTA) + " count: " + count);
        avFreqPower = 0.0f;
        totalFreqPower = 0.0f;
        count = 0;
        enabled = enable;
        this.idleLimit = idleLimit;
        silentCount = 0;
    }
}
