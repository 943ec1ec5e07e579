/*
 * Turns per-frame model probabilities into MIDI note events, one per detected probability peak for
 * each pitch. checkPitchPeak keeps a window of frames per pitch, tracking the lowest and highest
 * probability and the timestamp of the highest. When the peak has stopped rising or reaches the
 * model's upper bound, and stands well above the window minimum, an event is sent and the window
 * restarts. Peaks closer than 57.6 to the previous one sent for the same pitch are dropped, and
 * sent timestamps never go backwards across pitches. reset clears this state along with the base
 * class state.
 */
package com.nornedor.audio.rt.component.recorder.queue;

import android.util.SparseArray;

import com.nornedor.audio.rt.config.AudioRtConfig;
import com.nornedor.audio.rt.model.AudioMidiEvent;
import com.nornedor.audio.rt.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullTFRunnable extends TFRunnable {
    private static final String TAG = "FullTFRunnable";

    private static final String KEY_COUNT = "count";
    private static final String KEY_MIN_PROB = "minProb";
    private static final String KEY_MAX_PROB = "maxProb";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_LAST_MIN_PROB = "lastMinProb";
    private static final String KEY_LAST_MAX_PROB = "lastMaxProb";
    private static final String KEY_LAST_TIMESTAMP = "lastTimestamp";
    private static final String KEY_NEW_START = "newStart";
    private static final String KEY_PREV_SENT_TIMESTAMP = "prevSentTimestamp";

    /**
     * Window length in frames. Integer half of it, 5, is the count after which a backup peak is
     * also tracked.
     */
    private static final int MAX_PROB_NUM = 10;

    /**
     * Per-pitch state keyed by pitch; counts and flags are stored as doubles (newStart is 1.0 or
     * 0.0).
     */
    private SparseArray<Map<String, Double>> lastPitchArray = new SparseArray<>();
    /**
     * Latest timestamp sent for any pitch. It is shared by all pitches so their events stay in
     * non-decreasing time order, and reset sets it back to 0.
     */
    private long prevGlobalMidiEventSentTimestamp = 0;

    public FullTFRunnable(String externalAbsPath, AudioRtConfig.AudioTfInfo audioTfInfo) {
        super(externalAbsPath, audioTfInfo);
    }

    protected void processOutputProb(float[][] probs0, float[][] probs1, float[][] probs2, float[][] probs3, float[][] probs4) {
        super.processOutputProb(probs0, probs1, probs2, probs3, probs4);
    }

    /**
     * Returns false without touching any buffer when no model config is set. predictSpecIdx starts
     * at the left padding column count, so the column offsets passed to checkPitchPeak count from
     * after the padding.
     */
    protected boolean initAudioInfo() {
        if (audioTfInfo == null) {
            return false;
        }
        predictSpecIdx = audioTfInfo.getLeftSpecPaddingColNum();
        specOut = new float[audioTfInfo.getSpecTotalLen()];
        specOutLen = audioTfInfo.getSpecTotalLen();
        dummy = new float[audioTfInfo.getSpecMoveTotalLen()];

        return true;
    }

    /**
     * Only the threshold matters; probs and pitch are not used.
     */
    protected boolean isActivePitch(float [][] probs, int pitch, float prob) {
        return prob > audioTfInfo.getLowestMidiProb();
    }

    /**
     * All the peak logic lives in checkPitchPeak.
     */
    public void processActivePitch(float[][] probs, int pitch, int column, float prob, List<AudioMidiEvent> midis) {
        checkPitchPeak(probs, pitch, column, prob, midis);
    }

    /**
     * Here pitch selects the pitch state and column is the column offset added to predictSpecIdx. A
     * pitch is emitted once per peak inside a window of up to MAX_PROB_NUM frames.
     */
    protected void checkPitchPeak(float[][] probs, int pitch, int column, float prob, List<AudioMidiEvent> midis) {
        // Zero or negative probabilities leave the pitch state untouched.
        if (prob <= 0.0f) {
            return;
        }

        // timeStamp stays 0 unless prob clears the lowest MIDI threshold. A window whose maximum
        // came from such a frame therefore fails the saveTimeStamp > 0 test and is never sent.
        long timeStamp = 0;
        if (prob > audioTfInfo.getLowestMidiProb()) {
            timeStamp = getTimeStamp(predictSpecIdx + column);
            Logger.logd(TAG, "SND: pitch:" + pitch + " prob:" + prob + " timestamp:" + timeStamp + " idx:" + predictSpecIdx);
        }

        // State is created lazily with every key set to 0.0, because the later get calls unbox to
        // double and would throw on a missing key.
        Map<String, Double> pitchInfo = lastPitchArray.get(pitch, null);
        if (pitchInfo == null) {
            pitchInfo = new HashMap<>();
            pitchInfo.put(KEY_COUNT, 0.0);
            pitchInfo.put(KEY_MIN_PROB, 0.0);
            pitchInfo.put(KEY_MAX_PROB, 0.0);
            pitchInfo.put(KEY_TIMESTAMP, 0.0);
            pitchInfo.put(KEY_LAST_MIN_PROB, 0.0);
            pitchInfo.put(KEY_LAST_MAX_PROB, 0.0);
            pitchInfo.put(KEY_LAST_TIMESTAMP, 0.0);
            pitchInfo.put(KEY_NEW_START, 0.0);
            pitchInfo.put(KEY_PREV_SENT_TIMESTAMP, 0.0);
            lastPitchArray.put(pitch, pitchInfo);
        }
        double count = pitchInfo.get(KEY_COUNT);
        double min_prob;
        double max_prob;
        double saveTimeStamp;
        boolean needAdd = false;
        if (count == 0) {
            // 未开始
            double lastMinProb = pitchInfo.get(KEY_LAST_MIN_PROB);
            double lastMaxProb = pitchInfo.get(KEY_LAST_MAX_PROB);
            double lastTimeStamp = pitchInfo.get(KEY_LAST_TIMESTAMP);
            // A backup peak saved during the previous window seeds this one: the current prob is
            // merged into it and the backup is cleared. needAdd is set only if prob ties or beats
            // the saved maximum.
            if (lastMinProb > 0 && lastMaxProb > 0) {
                if (prob < lastMinProb) {
                    lastMinProb = prob;
                }
                if (prob >= lastMaxProb) {
                    lastMaxProb = prob;
                    lastTimeStamp = timeStamp;
                    needAdd = true;
                }
                pitchInfo.put(KEY_LAST_MIN_PROB, 0.0);
                pitchInfo.put(KEY_LAST_MAX_PROB, 0.0);
                pitchInfo.put(KEY_LAST_TIMESTAMP, 0.0);
                min_prob = lastMinProb;
                max_prob = lastMaxProb;
                saveTimeStamp = lastTimeStamp;
            } else {
                min_prob = prob;
                max_prob = prob;
                saveTimeStamp = timeStamp;
                needAdd = true;
            }
            count++;
        } else {
            // 进入中
            double currentMaxProb = pitchInfo.get(KEY_MAX_PROB);
            double newStart = pitchInfo.get(KEY_NEW_START);
            // Right after a send, newStart is 1.0 and the stored maximum is the frame that
            // followed the peak. A lower frame restarts the window at count 1 and returns before
            // any send check. newStart stays 1.0, so a steady decline keeps restarting the window.
            if (prob < currentMaxProb && newStart == 1.0) {
                if (prob > audioTfInfo.getLowestMidiProb()) {
                    Logger.logd(TAG, "SND: pitch:" + pitch + " remove? prob[" + prob + "] currentMaxProb[" + currentMaxProb + "]");
                }
                pitchInfo.put(KEY_COUNT, 1.0);
                pitchInfo.put(KEY_MIN_PROB, (double) prob);
                pitchInfo.put(KEY_MAX_PROB, (double) prob);
                pitchInfo.put(KEY_TIMESTAMP, 1.0 * timeStamp);

                return;
            }
            count++;
            pitchInfo.put(KEY_NEW_START, 0.0);
            min_prob = pitchInfo.get(KEY_MIN_PROB);
            max_prob = pitchInfo.get(KEY_MAX_PROB);
            saveTimeStamp = pitchInfo.get(KEY_TIMESTAMP);
            if (prob < min_prob) {
                min_prob = prob;
            }
            if (prob > max_prob) {
                max_prob = prob;
                saveTimeStamp = timeStamp;
                needAdd = true;
            }
            // From the sixth frame of a window onward, the backup fields track a second peak,
            // which seeds the next window once this one times out.
            if (count > MAX_PROB_NUM / 2) {
                // 最大值连续错过的保存一份
                double lastMaxProb = pitchInfo.get(KEY_LAST_MAX_PROB);
                double lastMinProb = pitchInfo.get(KEY_LAST_MIN_PROB);
                double lastTimeStamp = pitchInfo.get(KEY_LAST_TIMESTAMP);
                if (lastMinProb > 0 && lastMaxProb > 0) {
                    if (prob < lastMinProb) {
                        lastMinProb = prob;
                    }
                    if (prob >= lastMaxProb) {
                        lastMaxProb = prob;
                        lastTimeStamp = timeStamp;
                    }
                } else {
                    lastMinProb = prob;
                    lastMaxProb = prob;
                    lastTimeStamp = timeStamp;
                }
                pitchInfo.put(KEY_LAST_MIN_PROB, lastMinProb);
                pitchInfo.put(KEY_LAST_MAX_PROB, lastMaxProb);
                pitchInfo.put(KEY_LAST_TIMESTAMP, lastTimeStamp);
            }
        }

        // State is written back before the send check, so it persists even when no event is sent.
        pitchInfo.put(KEY_COUNT, count);
        pitchInfo.put(KEY_MIN_PROB, min_prob);
        pitchInfo.put(KEY_MAX_PROB, max_prob);
        pitchInfo.put(KEY_TIMESTAMP, saveTimeStamp);

        float probMin = audioTfInfo.getProbMinForModel();
        float probMax = audioTfInfo.getProbMaxForModel();
        // Sends when the maximum was not raised by this frame, or is at least probMax. The maximum
        // must also exceed 50 times the minimum, be at least probMin and have a positive
        // timestamp. Example: min 0.01 and max 0.6 pass the ratio test, since 0.5 < 0.6; min 0.02
        // and max 0.9 fail it, since 1.0 ≥ 0.9.
        boolean needSave = (!needAdd || max_prob >= probMax) && (min_prob * 50) < max_prob
                && (max_prob >= probMin) && saveTimeStamp > 0;
        if (needSave) {
            double prevSentTimestamp = pitchInfo.get(KEY_PREV_SENT_TIMESTAMP);
            double duration = saveTimeStamp - prevSentTimestamp;
            // A suppressed peak does not update the previous sent timestamp, but the window still
            // restarts below.
            if (duration < 57.6) {
                Logger.logd(TAG, "SND: ignore pitch:" + pitch + " maxProb:" + max_prob + " timestamp: " + (long) saveTimeStamp + " prevTs: " + (long) prevSentTimestamp + " delta: " + duration);
            } else {
                pitchInfo.put(KEY_PREV_SENT_TIMESTAMP, saveTimeStamp);
                long currentTimestamp = (long) saveTimeStamp;
                // Example: if another pitch was already sent at 1000 and this peak is at 980, the
                // event is sent at 1000 and the global value stays 1000.
                if (prevGlobalMidiEventSentTimestamp > currentTimestamp) {
                    currentTimestamp = prevGlobalMidiEventSentTimestamp;
                } else {
                    prevGlobalMidiEventSentTimestamp = currentTimestamp;
                }
                // Example: column 3, predictSpecIdx 10 gives time_start 416 and time_end 480; the
                // span is always 64.
                int time_start = (int) ((column + predictSpecIdx) * FRAME_LEN_IN_MS);
                int time_end = time_start + NOTE_DURATION;
                addAudioMidiEvent(pitch, time_start, time_end, currentTimestamp, (float) max_prob, midis);
            }
            // Whether sent or suppressed, the window restarts at this frame and the backup is
            // cleared. newStart makes the next lower frame restart the window again.
            count = 1;
            pitchInfo.put(KEY_COUNT, count);
            min_prob = prob;
            max_prob = prob;
            saveTimeStamp = timeStamp;
            pitchInfo.put(KEY_MIN_PROB, min_prob);
            pitchInfo.put(KEY_MAX_PROB, max_prob);
            pitchInfo.put(KEY_TIMESTAMP, saveTimeStamp);
            pitchInfo.put(KEY_LAST_MIN_PROB, 0.0);
            pitchInfo.put(KEY_LAST_MAX_PROB, 0.0);
            pitchInfo.put(KEY_LAST_TIMESTAMP, 0.0);
            pitchInfo.put(KEY_NEW_START, 1.0);
        } else if (count >= MAX_PROB_NUM) {
            pitchInfo.put(KEY_COUNT, 0.0);
        }
    }

    protected void sendProbResultB(float[][] probs) {
        super.sendProbResultB(probs);
    }

    protected void sendProbResultS(float[][] probs) {
        super.sendProbResultS(probs);
    }

    protected void sendProbResultT(float[][] probs) {
        super.sendProbResultT(probs);
    }

    protected void sendProbResultX(float[][] probs) {
        super.sendProbResultX(probs);
    }

    public void addExpectedMidiEvents(List<AudioMidiEvent> events) {
    }

    public void clearExpectedMidiEvents(List<AudioMidiEvent> events) {
    }

    /**
     * Clearing both the per-pitch state and the global timestamp means a new session does not
     * suppress or shift its first events because of earlier ones.
     */
    protected void reset() {
        Logger.log(TAG, "reset!!!");
        super.reset();
        lastPitchArray.clear();
        prevGlobalMidiEventSentTimestamp = 0;
    }

    protected String getModelPath() {
        return "/tf_full_file";
    }

}
