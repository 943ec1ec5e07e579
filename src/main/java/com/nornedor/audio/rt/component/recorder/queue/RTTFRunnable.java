/*
 * Turns per-frame pitch probabilities from a model into note events, and can be steered by a list
 * of expected notes. For each pitch, checkPitchPeak keeps a rolling group of recent probabilities
 * in lastPitchArray. Once a group's maximum stops rising and stands far enough above its minimum,
 * the peak goes through checkPitchLimits and is then emitted with addAudioMidiEvent. The threshold
 * a peak must reach depends on expectedMidiEvents: a single expected note, a chord, no match and
 * no expectations at all each pick a different probability from the audio config. Callers add
 * expected notes with addExpectedMidiEvents and remove them with clearExpectedMidiEvents, and
 * midiLock serializes those changes with the reads and writes made while checking limits and
 * recording sent peaks.
 */
package com.nornedor.audio.rt.component.recorder.queue;

import android.text.TextUtils;
import android.util.SparseArray;

import com.nornedor.audio.rt.config.AudioRtConfig;
import com.nornedor.audio.rt.model.AudioMidiEvent;
import com.nornedor.audio.rt.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RTTFRunnable extends TFRunnable{

    private final String TAG = "RTTFRunnable";

    /**
     * One entry per expected play time, with every value stored as a string: "pitch-N" maps to N
     * (or to the deleted tag), num counts pitches ever added, delNum counts pitches cleared, chord
     * is "1" once num exceeds 1, and sentProb, sentNum and higherNum record what was sent for that
     * time. Entries are changed in place, so the copy-on-write list only covers adding and
     * removing entries; in-place changes are made while midiLock is held.
     */
    private final List<HashMap<String,String>> expectedMidiEvents;
    /**
     * A cleared pitch keeps its key with this value, so num still counts it and the entry is
     * removed only when delNum catches up with num.
     */
    private static final String PITCH_DELETED_TAG = "deleted";
    private static final String KEY_PITCH_PREFIX = "pitch-";
    private static final String KEY_PITCH_NUM = "num";
    private static final String KEY_PITCH_DEL_NUM = "delNum";
    private static final String KEY_PLAY_TIME = "playTime";
    private static final String KEY_IS_CHORD = "chord";
    private static final String KEY_SENT_NUM = "sentNum";
    private static final String KEY_HIGHER_NUM = "higherNum";
    private static final String KEY_SENT_PROB = "sentProb";
    private static final String KEY_HIT_STATUS = "status";
    private static final String KEY_PITCH_HIGHEST_PROB= "highestProb";
    private static final String KEY_PITCH_HIGHER_PROB_NUM= "higherProbPitchNum";
    /**
     * Guards every change to expectedMidiEvents and its entries; checkPitchLimits holds it across
     * the whole hit lookup, including the higherNum write in getProbInfoInPreds.
     */
    private Lock midiLock = new ReentrantLock();

    private static final String KEY_MIN_PROB = "minProb";
    private static final String KEY_MAX_PROB = "maxProb";
    private static final String KEY_COUNT = "count";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_LAST_MIN_PROB = "lastMinProb";
    private static final String KEY_LAST_MAX_PROB = "lastMaxProb";
    private static final String KEY_LAST_TIMESTAMP = "lastTimestamp";
    private static final String KEY_PREV_SENT_TIMESTAMP = "prevSentTimestamp";
    private static final String KEY_NEW_START = "newStart";
    /**
     * A group that reaches this many frames without a peak is restarted; from frame 6 onward
     * (count above half of this) the frames also form a second group that seeds the next one.
     */
    private static final int MAX_PROB_NUM = 10;

    /**
     * Set by any addExpectedMidiEvents call and cleared only by reset, so once expectations have
     * been given, an empty list makes an unmatched peak meet the high limit instead of the normal
     * one.
     */
    private boolean restrictMode = false;
    /**
     * Peak-tracking state per pitch, keyed by pitch number. It holds the current group's count,
     * min, max and the timestamp of the max; the trailing group's min, max and timestamp; a
     * new-start flag; and the timestamp of the last sent peak.
     */
    private SparseArray<Map<String,Double>> lastPitchArray = new SparseArray<>();

    /**
     * super.reset() runs first, then expectations, per-pitch peak state and restrict mode are
     * dropped, so the next frames start with empty groups and the normal limit.
     */
    @Override
    protected void reset() {
        Logger.log(TAG, "clearQueue!!!");
        super.reset();
        expectedMidiEvents.clear();
        lastPitchArray.clear();
        restrictMode = false;
    }

    public RTTFRunnable(String externalAbsPath, AudioRtConfig.AudioTfInfo audioTfInfo) {
        super(externalAbsPath,audioTfInfo);
        expectedMidiEvents = new CopyOnWriteArrayList<>();
    }

    /**
     * predictSpecIdx starts after the left padding columns, and checkPitchPeak adds the column to
     * it to time a frame. Returns false without allocating anything when there is no TF info.
     */
    @Override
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
     * A pitch counts as active only when its probability is strictly above the lowest limit; preds
     * and pitch are not consulted.
     */
    @Override
    protected boolean isActivePitch(float[][] preds, int pitch, float curr) {
        return curr > audioTfInfo.getLowestMidiProb();
    }

    @Override
    protected void processOutputProb(float[][] specOutKnCount, float[][] specOutBcCount, float[][] specOutKnDens, float[][] specOutBcDens, float[][] specOutStat) {
        super.processOutputProb( specOutKnCount, specOutBcCount, specOutKnDens, specOutBcDens, specOutStat);
    }

    /**
     * Merges the events into expectedMidiEvents by play time. For example, events (100, pitch 60)
     * and (100, pitch 64) give one entry with num 2 and chord "1", while (200, pitch 60) starts a
     * second entry with num 1.
     */
    @Override
    public void addExpectedMidiEvents(List<AudioMidiEvent> midiEvents){
        // This is set before the lock and the null check, so even a null or empty list switches on
        // restrict mode.
        restrictMode = true;
        // events with the same play time are merged into one entry
        midiLock.lock();
        try {
            if (midiEvents != null && !midiEvents.isEmpty()) {
                for (int i=0;i<midiEvents.size();i++) {
                    AudioMidiEvent midiEvent = midiEvents.get(i);
                    boolean exist = false;
                    // Linear search for an entry whose play time equals the event time; only the
                    // first such entry is used because of the break.
                    for (int j=0;j<expectedMidiEvents.size();j++) {
                        HashMap<String, String> map = expectedMidiEvents.get(j);
                        String playTimeStr = map.get(KEY_PLAY_TIME);
                        long playTime = Long.valueOf(playTimeStr);
                        if (playTime != midiEvent.time) {
                            continue;
                        }
                        String numStr = map.get(KEY_PITCH_NUM);
                        int num = Integer.valueOf(numStr);
                        String pitchStr = map.get(KEY_PITCH_PREFIX+midiEvent.pitch);
                        // A pitch already in the entry is not counted again, and neither is a
                        // pitch marked deleted, because the deleted tag is not empty; such a pitch
                        // stays deleted.
                        if (TextUtils.isEmpty(pitchStr)) {
                            map.put(KEY_PITCH_PREFIX+midiEvent.pitch, String.valueOf(midiEvent.pitch));
                            ++num;
                            map.put(KEY_PITCH_NUM, String.valueOf(num));
                            exist = true;
                        }
                        // Runs for duplicates too, so an entry with num above 1 is always marked
                        // as a chord.
                        if (num > 1) {
                            map.put(KEY_IS_CHORD, "1");
                        }
                        exist = true;
                        Logger.logd(TAG, "!SND: Add addExpectedMidiEvents: time["+midiEvent.time+"] pitch:"+midiEvent.pitch+" num["+num+"]chord["+(num > 1)+"]");
                        break;
                    }
                    // New entries start with zero sent and deleted counters; sentProb "0" and
                    // higherNum "0" are parsed later by getProbInfoInPreds.
                    if (!exist) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put(KEY_PITCH_PREFIX+midiEvent.pitch, String.valueOf(midiEvent.pitch));
                        map.put(KEY_IS_CHORD, "0");
                        map.put(KEY_PITCH_NUM, "1");
                        map.put(KEY_PITCH_DEL_NUM, "0");
                        map.put(KEY_PLAY_TIME, String.valueOf(midiEvent.time));
                        map.put(KEY_SENT_PROB, String.valueOf(0));
                        map.put(KEY_SENT_NUM, String.valueOf(0));
                        map.put(KEY_HIGHER_NUM, String.valueOf(0));

                        expectedMidiEvents.add(map);
                        Logger.logd(TAG, "!SND: Init addExpectedMidiEvents: time["+midiEvent.time+"] pitch:"+midiEvent.pitch + " size:" + expectedMidiEvents.size());
                    }
                }
            } else {
                return;
            }
        } finally {
            midiLock.unlock();
        }
    }

    /**
     * A non-empty list clears those pitches one by one; a null or empty list drops every expected
     * entry but leaves restrict mode on.
     */
    @Override
    public void clearExpectedMidiEvents(List<AudioMidiEvent> midiEvents) {

        midiLock.lock();
        try {
            if (midiEvents != null && !midiEvents.isEmpty()) {
                clearMidiEvents(midiEvents);
            } else {
                expectedMidiEvents.clear();
            }
        } finally {
            midiLock.unlock();
        }
    }

    @Override
    public void processActivePitch(float[][] preds, int pitch, int column, float curr, @org.jetbrains.annotations.Nullable List<AudioMidiEvent> labels) {
        checkPitchPeak(preds, pitch, column, curr, labels);
    }

    /**
     * Each call adds one frame's probability to the pitch's current group. When the group holds a
     * clear peak, the peak is checked against the expected-note limits, and if it passes it is
     * emitted as a note. The group then restarts at the current frame.
     */
    @Override
    protected void checkPitchPeak( float[][] preds, int pitch, int column, float curr, List<AudioMidiEvent> labels) {
        // Zero or negative probabilities leave the pitch state untouched.
        if (curr <= 0) {
            return;
        }
        Map<String,Double> noteMap = lastPitchArray.get(pitch, null);
        // The state is created lazily with all values at 0.0, so the first frame of a pitch takes
        // the count == 0 path with no trailing group.
        if (noteMap == null) {
            noteMap = new HashMap<>();
            noteMap.put(KEY_COUNT, 0.0);
            noteMap.put(KEY_MIN_PROB, 0.0);
            noteMap.put(KEY_MAX_PROB, 0.0);
            noteMap.put(KEY_TIMESTAMP, 0.0);

            noteMap.put(KEY_LAST_MIN_PROB, 0.0);
            noteMap.put(KEY_LAST_MAX_PROB, 0.0);
            noteMap.put(KEY_LAST_TIMESTAMP, 0.0);
            noteMap.put(KEY_NEW_START, 0.0);
            noteMap.put(KEY_PREV_SENT_TIMESTAMP, 0.0);

            lastPitchArray.put(pitch, noteMap);
        }
        long timestamp = 0;
        // Frames at or below the lowest limit keep timestamp 0. A group whose max comes from such
        // a frame has maxTimestamp 0 and is rejected by the validity test.
        if (curr > audioTfInfo.getLowestMidiProb()) {
            timestamp = getTimeStamp(predictSpecIdx + column);
            double minProb = noteMap.get(KEY_MIN_PROB);
            double maxProb = noteMap.get(KEY_MAX_PROB);
            double maxTimestamp = noteMap.get(KEY_TIMESTAMP);
            double lastMinProb = noteMap.get(KEY_LAST_MIN_PROB);
            double lastMaxProb = noteMap.get(KEY_LAST_MAX_PROB);
            double lastTimestamp = noteMap.get(KEY_LAST_TIMESTAMP);
            Logger.logd(TAG, "SND: pitch:" + pitch + " prob:" + curr + " timestamp:" + timestamp + " count:"+noteMap.get(KEY_COUNT) + " minProb:" + (float) minProb + " maxProb:" + (float) maxProb + " lastMinProb: " + (float) lastMinProb + " lastMaxProb:" + (float) lastMaxProb + " lastTimestamp:" + lastTimestamp + " newStart:" + noteMap.get(KEY_NEW_START));
        }
        double count = noteMap.get(KEY_COUNT);
        double minProb = 0;
        double maxProb = 0;
        double maxTimestamp = 0;
        double lastMinProb = 0;
        double lastMaxProb = 0;
        double lastTimestamp = 0;
        boolean newMax = true;
        // count is 0 on the first frame and after a group hits MAX_PROB_NUM without a peak; in the
        // second case the trailing group's min, max and timestamp carry over into the new group.
        if (count == 0) {
            count = 1;
            minProb = noteMap.get(KEY_LAST_MIN_PROB);
            maxProb = noteMap.get(KEY_LAST_MAX_PROB);
            maxTimestamp = noteMap.get(KEY_LAST_TIMESTAMP);
            // is last group continued?
            if (minProb > 0 && maxProb > 0) {
                if (curr < minProb){
                    minProb = curr;
                }
                if (curr >= maxProb) {
                    newMax = true;
                    maxProb = curr;
                    maxTimestamp = timestamp;
                } else {
                    newMax = false;
                }
                // The trailing group has been folded into the current one, so it is zeroed to keep
                // it from being reused at the next restart.
                noteMap.put(KEY_LAST_MIN_PROB, 0.0);
                noteMap.put(KEY_LAST_MAX_PROB, 0.0);
                noteMap.put(KEY_LAST_TIMESTAMP, 0.0);
            } else {
                // With min equal to max, minProb * 50 < maxProb cannot hold, so a group's first
                // frame never reports a peak by itself.
                minProb = curr;
                maxProb = curr;
                maxTimestamp = timestamp;
            }
        } else {
            double currentMaxProb = noteMap.get(KEY_MAX_PROB);
            double isNewStart = noteMap.get(KEY_NEW_START);
            // After a send, newStart is 1 and the group holds only the send frame. While each new
            // frame is below the stored max, the group restarts at that frame and returns early,
            // so a falling tail after a peak is skipped until the probability rises or holds
            // level.
            if (curr < currentMaxProb && isNewStart == 1) {
                if (curr > audioTfInfo.getLowestMidiProb()) {
                    Logger.logd(TAG, "SND: pitch:" + pitch + " remove? prob[" + curr + "] currentMaxProb["+currentMaxProb+"]");
                }
                noteMap.put(KEY_COUNT, 1.0);
                noteMap.put(KEY_MIN_PROB, (double) curr);
                noteMap.put(KEY_MAX_PROB, (double) curr);
                noteMap.put(KEY_TIMESTAMP, (double) timestamp);
                return;
            }
            // The first frame not below the stored max clears newStart, and normal accumulation
            // resumes.
            count = count+1;
            noteMap.put(KEY_NEW_START, 0.0);
            minProb = noteMap.get(KEY_MIN_PROB);
            maxProb = noteMap.get(KEY_MAX_PROB);
            maxTimestamp = noteMap.get(KEY_TIMESTAMP);
            if (curr < minProb){
                minProb = curr;
            }
            // Strictly greater here, so a frame equal to the max counts as "not rising" and can
            // end the group. The continued-group path above uses >= instead.
            if (curr > maxProb) {
                newMax = true;
                maxProb = curr;
                maxTimestamp = timestamp;
            } else {
                newMax = false;
            }
            // track the following group as well
            if (count > MAX_PROB_NUM/2) {
                // Only frames 6 to 10 of a group reach here. Their min and max form the trailing
                // group used when count is reset to 0.
                lastMinProb = noteMap.get(KEY_LAST_MIN_PROB);
                lastMaxProb = noteMap.get(KEY_LAST_MAX_PROB);
                lastTimestamp = noteMap.get(KEY_LAST_TIMESTAMP);
                if (lastMinProb > 0 && lastMaxProb > 0) {
                    if (curr < lastMinProb){
                        lastMinProb = curr;
                    }
                    if (curr >= lastMaxProb) {
                        lastMaxProb = curr;
                        lastTimestamp = timestamp;
                    }
                } else {
                    lastMinProb = curr;
                    lastMaxProb = curr;
                    lastTimestamp = timestamp;
                }
                noteMap.put(KEY_LAST_MIN_PROB, lastMinProb);
                noteMap.put(KEY_LAST_MAX_PROB, lastMaxProb);
                noteMap.put(KEY_LAST_TIMESTAMP, lastTimestamp);
            }
        }
        // The updated group is stored before the validity test, so a group that does not report
        // still keeps its new min, max and count.
        noteMap.put(KEY_COUNT, count);
        noteMap.put(KEY_MIN_PROB, minProb);
        noteMap.put(KEY_MAX_PROB, maxProb);
        noteMap.put(KEY_TIMESTAMP, maxTimestamp);


        float maxProbLimitForModel = audioTfInfo.getProbMaxForModel();
        float minProbLimitForModel = audioTfInfo.getProbMinForModel();

        // a peak is reported once the maximum stops rising (or is already high enough) and stands well above the minimum
        boolean validCondition = (!newMax || maxProb >= maxProbLimitForModel) && minProb*50 < maxProb && maxProb >= minProbLimitForModel && maxTimestamp > 0;

        // Example: min 0.01, max 0.6 with the current frame below it (newMax false): 0.01 * 50 =
        // 0.5 < 0.6, so the peak is valid if 0.6 is at least the model minimum and its timestamp
        // is positive. A still-rising max qualifies only once it reaches the model maximum.
        if (validCondition) {
            double prevSentTimestamp = noteMap.get(KEY_PREV_SENT_TIMESTAMP);
            double duration = maxTimestamp - prevSentTimestamp;

            // A peak whose timestamp is less than 57.6 after the last sent peak is dropped.
            // prevSentTimestamp is updated only on a send, so dropped peaks do not push this
            // window forward.
            if (duration < 57.6) {
                Logger.logd(TAG, "1 SND: ignore pitch:" + pitch + " maxProb:" + maxProb + " timestamp: " + (long) maxTimestamp + " prevTs: " + (long) prevSentTimestamp + " delta: " + duration);
                // skip pitch, too short duration
            } else if (checkPitchLimits(preds, pitch, maxProb)) {
                // The sent probability is credited to the matching expected entry before the event
                // is added, and the send time becomes the reference for the 57.6 gap.
                updateSentProbInExpectedMidi(pitch,maxProb);
                noteMap.put(KEY_PREV_SENT_TIMESTAMP, maxTimestamp);

                // The note start comes from the frame position, not from maxTimestamp; the end is
                // start plus NOTE_DURATION.
                int start = (int) ((predictSpecIdx + column) * FRAME_LEN_IN_MS);
                addAudioMidiEvent(pitch, start, start + NOTE_DURATION, (long) maxTimestamp, (float) maxProb, labels);
            } else {
                Logger.logd(TAG, "2 SND: ignore pitch:" + pitch + " maxProb:" + maxProb + " timestamp: " + (long) maxTimestamp + " prevTs: " + (long) prevSentTimestamp+ " delta: " + duration);
            }
            // The group restarts at the current frame whether the peak was sent or ignored, and
            // newStart triggers the falling-tail skip for the next frames.
            noteMap.put(KEY_COUNT, 1.0);
            noteMap.put(KEY_MIN_PROB, (double) curr);
            noteMap.put(KEY_MAX_PROB, (double) curr);
            noteMap.put(KEY_TIMESTAMP, (double) timestamp);
            noteMap.put(KEY_LAST_MIN_PROB, 0.0);
            noteMap.put(KEY_LAST_MAX_PROB, 0.0);
            noteMap.put(KEY_LAST_TIMESTAMP, 0.0);
            noteMap.put(KEY_NEW_START, 1.0);
        } else if (count >= MAX_PROB_NUM) {
            // Only count is reset; min and max stay, and the next call reseeds from the trailing
            // group if one was recorded.
            noteMap.put(KEY_COUNT, 0.0);
        }
    }

    @Override
    protected void sendProbResultB(float[][] preds) {
        super.sendProbResultB(preds);
    }

    @Override
    protected void sendProbResultS(float[][] preds) {
        super.sendProbResultS(preds);
    }

    @Override
    protected void sendProbResultT(float[][] preds) {
        super.sendProbResultT(preds);
    }

    @Override
    protected void sendProbResultX(float[][] preds) {
        super.sendProbResultX(preds);
    }

    /**
     * Scans all entries that hold the pitch and have not deleted it. A chord entry always wins
     * over a single-note entry. The play time comes from the last matching chord entry, or, if
     * there is none, from the last matching single-note entry. For chords, the highest probability
     * and the higher-pitch count are maxima over all matching chord entries.
     */
    private HashMap<String,String> getHitStatus(float[][] preds, int pitch) {
        HashMap<String,String> result = new HashMap<>();
        HitStatus status = HitStatus.NONE_HIT;
        double highestProb = 0.0;
        int higherProbPitchNum = 0;
        String playTime = "";

        for (int i = 0; i< expectedMidiEvents.size(); i++) {
            HashMap<String, String> map = expectedMidiEvents.get(i);
            String pitchStr =  map.get(KEY_PITCH_PREFIX+pitch);
            if (pitchStr != null && !pitchStr.equals(PITCH_DELETED_TAG)) {
                String chordStr = map.get(KEY_IS_CHORD);
                int isChord = Integer.valueOf(chordStr);
                if (isChord == 1) {
                    status = HitStatus.CHORD_HIT;
                    playTime = map.get(KEY_PLAY_TIME);

                    HashMap<String,String> probInfo = getProbInfoInPreds(preds,playTime);
                    double maxProb = Double.parseDouble(probInfo.get(KEY_PITCH_HIGHEST_PROB));
                    if (maxProb >= highestProb) {
                        highestProb = maxProb;
                    }
                    int num =  Integer.parseInt(probInfo.get(KEY_PITCH_HIGHER_PROB_NUM));
                    if (num > higherProbPitchNum) {
                        higherProbPitchNum = num;
                    }
                } else {
                    // A single-note match can set NORMAL_HIT only while no chord match has been
                    // seen.
                    if (status != HitStatus.CHORD_HIT) {
                        status = HitStatus.NORMAL_HIT;
                        playTime = map.get(KEY_PLAY_TIME);
                    }
                }
            }
        }
        // The status is stored as the enum name so checkPitchLimits can turn it back with
        // HitStatus.valueOf; with no match, playTime stays empty and both numbers are 0.
        result.put(KEY_HIT_STATUS, String.valueOf(status));
        result.put(KEY_PLAY_TIME, playTime);
        result.put(KEY_PITCH_HIGHEST_PROB, ""+highestProb);
        result.put(KEY_PITCH_HIGHER_PROB_NUM, ""+higherProbPitchNum);
        return result;
    }

    /**
     * Collects the highest probability and the number of pitches above the chord limit
     * for the expected event at the given play time.
     */
    private HashMap<String,String> getProbInfoInPreds(float[][] preds, String playTime) {
        HashMap<String,String> result = new HashMap<>();
        double highestProb = 0.0;
        double highestProbInPreds = 0.0, highestProbInSavedInfo = 0.0;
        int higherProbPitchNumInPreds = 0, higherProbPitchNumInSavedInfo = 0;
        int sentNum = 0;
        int higherNum = 0;
        HashMap<String,Integer> higherProbPitchMapInPreds = new HashMap<>();
        HashMap<String,Integer> higherProbPitchMapInSavedInfo = new HashMap<>();
        for (int i = 0; i< expectedMidiEvents.size(); i++) {
            HashMap<String, String> map = expectedMidiEvents.get(i);
            String timeStr = map.get(KEY_PLAY_TIME);
            // Only the first entry with this play time is used, because of the break at the end;
            // with no match, both results stay 0.
            if (playTime.equals(timeStr)) {
                highestProb = 0.0;
                highestProbInPreds = 0.0;
                highestProbInSavedInfo = 0.0;
                higherProbPitchNumInPreds = 0;
                higherProbPitchNumInSavedInfo = 0;
                int higherProbPitchNum = 0;
                Iterator<String> iterator = map.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Deleted pitches keep their "pitch-" keys, so they are still counted here.
                    if (key.startsWith(KEY_PITCH_PREFIX)) {
                        String pitchStr = key.replaceAll(KEY_PITCH_PREFIX,"");
                        int pitch = Integer.valueOf(pitchStr);
                        // The saved value is the pitch's current-group max from checkPitchPeak,
                        // not the last sent peak.
                        Map<String,Double> lastPitchMap = lastPitchArray.get(pitch,null);
                        if (lastPitchMap != null) {
                            double lastPitchProb = lastPitchMap.get(KEY_MAX_PROB);
                            if (highestProbInSavedInfo < lastPitchProb) {
                                highestProbInSavedInfo = lastPitchProb;
                            }
                            if (lastPitchProb > getChordInfoLimit(pitch)) {
                                String pitchKey = String.valueOf(pitch);
                                if (higherProbPitchMapInSavedInfo.get(pitchKey) == null) {
                                    ++higherProbPitchNumInSavedInfo;
                                    higherProbPitchMapInSavedInfo.put(pitchKey,pitch);
                                }
                            }
                        }

                        //check preds
                        int start = audioTfInfo.getLeftSpecPaddingColNum();
                        // Only the columns between the left and right padding are scanned, the
                        // same range the model predicts for.
                        int end = preds.length - audioTfInfo.getRightSpecPaddingColNum();

                        for (int m = start; m < end; m++) {
                            float[] blockPreds = preds[m];
                            for (int pitchIdx = 0; pitchIdx < blockPreds.length; pitchIdx++) {
                                float predictionProb = blockPreds[pitchIdx];
                                // Column index pitchIdx of a prediction row maps to pitch pitchIdx
                                // + 21.
                                int idx = pitchIdx + 21;
                                if (pitch == idx) {
                                    if (highestProbInPreds < predictionProb) {
                                        highestProbInPreds = predictionProb;
                                    }
                                    if (predictionProb > getChordInfoLimit(pitch)) {
                                        String pitchKey = String.valueOf(pitch);
                                        if (higherProbPitchMapInPreds.get(pitchKey) == null) {
                                            ++higherProbPitchNumInPreds;
                                            higherProbPitchMapInPreds.put(pitchKey,pitch);
                                        }
                                    }
                                }
                            }
                        }

                        // The preds and saved counters are not reset between pitches, so they
                        // accumulate over all pitches of the entry, and higherProbPitchNum takes
                        // the larger of the two counts rather than their sum.
                        if (highestProbInPreds > highestProb) {
                            highestProb = highestProbInPreds;
                        }
                        if (higherProbPitchNumInPreds > higherProbPitchNum) {
                            higherProbPitchNum = higherProbPitchNumInPreds;
                        }
                        if (highestProbInSavedInfo > highestProb) {
                            highestProb = highestProbInSavedInfo;
                        }
                        if (higherProbPitchNumInSavedInfo > higherProbPitchNum) {
                            higherProbPitchNum = higherProbPitchNumInSavedInfo;
                        }
                    }
                    // This runs for every key of the entry, so the entry's best sent probability
                    // is always a floor for highestProb.
                    String sentProbStr = map.get(KEY_SENT_PROB);
                    double sentProb = Double.parseDouble(sentProbStr);
                    if (sentProb > highestProb) {
                        highestProb = sentProb;
                    }
                }

                // The number of sends already credited to this time also raises the count. For
                // example, 2 sends against 1 pitch above the limit in preds gives 2.
                String sentNumStr = map.get(KEY_SENT_NUM);
                sentNum = Integer.parseInt(sentNumStr);
                if (sentNum > higherProbPitchNum) {
                    higherProbPitchNum = sentNum;
                }

                // higherNum in the entry only grows across calls, and the returned count is this
                // stored maximum rather than the fresh count.
                String higherNumStr = map.get(KEY_HIGHER_NUM);
                higherNum = Integer.parseInt(higherNumStr);
                if (higherProbPitchNum > higherNum) {
                    map.put(KEY_HIGHER_NUM, ""+higherProbPitchNum);
                    higherNum = higherProbPitchNum;
                }
                break;
            }
        }
        result.put(KEY_PITCH_HIGHEST_PROB, String.valueOf(highestProb));
        result.put(KEY_PITCH_HIGHER_PROB_NUM, String.valueOf(higherNum));
        Logger.logd(TAG, "SND: playTime["+playTime+"]highestProb["+highestProb+"]higherProbPitchNum["+higherNum+"]highestProbInSavedInfo["+highestProbInSavedInfo+"]higherProbPitchNumInSavedInfo["+higherProbPitchNumInSavedInfo+"]highestProbInPreds["+highestProbInPreds+"]higherProbPitchNumInPreds["+higherProbPitchNumInPreds+"]higherSentProbNum["+sentNum+"]");
        return result;
    }

    /**
     * A chord pitch may hit only when some note of that chord time has reached the mid
     * probability, and this pitch reaches the limit from getChordProbLimit.
     */
    private boolean processChord(HashMap<String,String> hitStatus, int pitch, double curr) {
        boolean allowHit = false;
        long timeline = Long.valueOf(hitStatus.get(KEY_PLAY_TIME));
        double highestProb = Double.valueOf(hitStatus.get(KEY_PITCH_HIGHEST_PROB));
        int higherProbPitchNum = Integer.parseInt(hitStatus.get(KEY_PITCH_HIGHER_PROB_NUM));
        float hitLimit = getChordProbLimit(timeline,higherProbPitchNum,pitch);
        float midProb = audioTfInfo.getMidMidiProb();
        if (highestProb >= midProb) {
            allowHit = curr >= hitLimit;
        }

        Logger.logd(TAG, "SND: processChord: pitch:" + pitch + " prob:" + curr + " highestProb[" + highestProb + "] limit[" + hitLimit + "] higherNum["+higherProbPitchNum+"][timeline["+timeline+"]["+((highestProb > audioTfInfo.getMidMidiProb() && curr > hitLimit) ? 1 : 0) + "]");

        return allowHit;
    }

    /**
     * num is the pitch count of the entry at this time, including cleared pitches; if no entry
     * matches, num stays 0 and the fewer-than-four branch is used.
     */
    private float getChordProbLimit(long timeline, int higherProbPitchNum, int pitch) {
        int num = 0;
        for (int i = 0; i< expectedMidiEvents.size(); i++) {
            HashMap<String, String> map = expectedMidiEvents.get(i);
            String timeStr = map.get(KEY_PLAY_TIME);
            float playTime = Float.valueOf(timeStr);
            if (timeline == playTime) {
                String numStr = map.get(KEY_PITCH_NUM);
                num = Integer.valueOf(numStr);
                break;
            }
        }
        // For chords with fewer than four notes, two or more pitches already above their chord
        // limit lower the bar to the lowest limit; otherwise the pitch-dependent special limit
        // applies. For four or more notes, the lowest limit is returned.
        if (num < 4) {
            if (higherProbPitchNum >= 2) {
                return audioTfInfo.getLowestMidiProb();
            } else {
                return getSpecialChordHitLimit(pitch, num, higherProbPitchNum);
            }
        } else {
            if (higherProbPitchNum >= 3) {
                return audioTfInfo.getLowestMidiProb();
            } else {
                return audioTfInfo.getLowestMidiProb();
            }
        }
    }

    /**
     * For each event, the first entry in list order that still holds its pitch is updated,
     * whatever its play time. For example, a two-note chord entry is removed after both pitches
     * are cleared (num 2, delNum 2).
     */
    private void clearMidiEvents(List<AudioMidiEvent> midiEvents) {
        for (AudioMidiEvent midiEvent : midiEvents) {
            for (int i=0;i<expectedMidiEvents.size();i++) {
                HashMap<String,String> map = expectedMidiEvents.get(i);
                String pitchStr = map.get(KEY_PITCH_PREFIX+midiEvent.pitch);
                if (pitchStr != null && !pitchStr.equals(PITCH_DELETED_TAG)) {
                    map.put(KEY_PITCH_PREFIX+midiEvent.pitch, PITCH_DELETED_TAG);
                    String numStr = map.get(KEY_PITCH_NUM);
                    int num = Integer.valueOf(numStr);
                    String delNumStr = map.get(KEY_PITCH_DEL_NUM);
                    int delNum = Integer.valueOf(delNumStr);
                    ++delNum;
                    map.put(KEY_PITCH_DEL_NUM, String.valueOf(delNum));
                    Logger.logd(TAG, "SND: clearMidiEvents: pitch:"+midiEvent.pitch+" num["+num+"]count["+(num-delNum)+"]chord["+map.get(KEY_IS_CHORD)+"]miss["+(midiEvent.velocity == 0)+"]expectedMidiEvents size["+expectedMidiEvents.size()+"]");

                    // The map is cleared and removed by index; the break that follows stops the
                    // loop before the shifted indices are used.
                    if (num-delNum <= 0) {
                        map.clear();
                        expectedMidiEvents.remove(i);
                    }
                    break;
                }
            }

        }
    }

    /**
     * Result of matching a peak's pitch against the expected entries.
     */
    private enum HitStatus {
        NONE_HIT, NORMAL_HIT, CHORD_HIT;
    }

    /**
     * Pitches 39 to 89 need the high limit, the rest of 21 to 108 need the lower limit, and
     * pitches outside 21 to 108 need the high limit.
     */
    private float getNormalHitLimit(int pitch) {
        if (pitch >= 21 && pitch <= 108) {
            if (pitch > 38 && pitch < 90) {
                if (pitch == 29 || pitch == 30 || pitch == 94 || pitch == 99 || pitch == 101 || pitch == 100) {
                    return audioTfInfo.getMidMidiProb();
                } else {
                    return audioTfInfo.getHighMidiProb();
                }
            } else {
                return audioTfInfo.getLowerMidiProb();
            }
        } else {
            return audioTfInfo.getHighMidiProb();
        }
    }

    /**
     * Limit above which a pitch counts toward a chord's higher-pitch count. Pitches 39 to 89 use
     * the low limit, the rest of 21 to 108 use the lower limit, and pitches outside that range use
     * the low limit.
     */
    private float getChordInfoLimit(int pitch) {
        if (pitch >= 21 && pitch <= 108) {
            if (pitch > 38 && pitch < 90) {
                if (pitch == 29 || pitch == 30 || pitch == 94 || pitch == 99 || pitch == 101 || pitch == 100) {
                    return audioTfInfo.getLowerMidiProb();
                } else {
                    return audioTfInfo.getLowMidiProb();
                }
            } else {
                return audioTfInfo.getLowerMidiProb();
            }
        } else {
            return audioTfInfo.getLowMidiProb();
        }
    }


    /**
     * For pitches 39 to 89 in a two-note chord, the low limit applies; every other case gets the
     * lower limit. preHigherNum is not used.
     */
    private float getSpecialChordHitLimit(int pitch, int chordNum, int preHigherNum) {
        if (pitch > 38 && pitch < 90) {
            if (pitch == 29 || pitch == 30 || pitch == 94 || pitch == 99 || pitch == 101 || pitch == 100) {
                return audioTfInfo.getLowerMidiProb();
            } else {
                if (chordNum == 2) {
                    return audioTfInfo.getLowMidiProb();
                } else {
                    return audioTfInfo.getLowerMidiProb();
                }
            }
        } else {
            return audioTfInfo.getLowerMidiProb();
        }
    }

    /**
     * Decides whether a peak may be sent. With expected entries, the threshold follows the hit
     * status. Without them, restrict mode picks between the high and the normal limit.
     */
    private boolean checkPitchLimits(float[][] preds, int pitch, double curr) {
        midiLock.lock();

        try {
            if (expectedMidiEvents.size() > 0) {

                HashMap<String, String> hitMap = getHitStatus(preds, pitch);
                HitStatus status = HitStatus.valueOf(hitMap.get(KEY_HIT_STATUS));
                switch (status) {
                    case NORMAL_HIT:
                        return curr >= getNormalHitLimit(pitch);
                    case CHORD_HIT:
                        return processChord(hitMap, pitch, curr);
                    case NONE_HIT:
                        return curr >= audioTfInfo.getHighMidiProb();
                }
            } else {
                // Reached when no expectations remain: after any addExpectedMidiEvents call,
                // unexpected peaks still need the high limit.
                if (restrictMode) {
                    return curr >= audioTfInfo.getHighMidiProb();
                } else {
                    return curr >= audioTfInfo.getNormalMidiProb();
                }
            }
        } finally {
            midiLock.unlock();
        }
        // Reached only if the status matches none of the switch cases.
        return false;
    }

    /**
     * The sent peak is credited to the first non-deleted entry holding this pitch, which keeps the
     * highest sent probability and counts the sends. The lock keeps the entries from changing
     * meanwhile.
     */
    private void updateSentProbInExpectedMidi(int pitch, double maxProb) {
        midiLock.lock();
        try {
            for (int i = 0; i < expectedMidiEvents.size(); i++) {
                HashMap<String, String> map = expectedMidiEvents.get(i);
                String pitchStr = map.get(KEY_PITCH_PREFIX+pitch);
                if (pitchStr != null && !pitchStr.equals(PITCH_DELETED_TAG)) {
                    String sentProbStr = map.get(KEY_SENT_PROB);
                    if (Double.parseDouble(sentProbStr) < maxProb) {
                        map.put(KEY_SENT_PROB, ""+maxProb);
                    }
                    String sentNumStr = map.get(KEY_SENT_NUM);
                    int sentNum = Integer.parseInt(sentNumStr) + 1;
                    map.put(KEY_SENT_NUM, ""+sentNum);
                    break;
                }
            }
        } finally {
            midiLock.unlock();
        }
    }

    @Override
    protected String getModelPath() {
        return "/tf_rt_file";
    }

}
