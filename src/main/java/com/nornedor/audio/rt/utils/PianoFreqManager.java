/*
 * Listens to recorded audio buffers for a piano note, turns each buffer into a live frequency and
 * pitch through TfSpec, and reports per-frame readings and final results to a single
 * PianoFreqListener. startFreqAction first applies the params map. It then either starts a
 * PianoAudioRecorder that feeds onBufAvailable, or applies a pitch scale to TfSpec (adjust mode).
 * Detect mode records at 44.1 kHz and keeps producing results; verify mode records at 16 kHz and
 * stops after its first result. Readings are grouped per pitch into ok, low and high lists, and
 * the first list to reach its count target is reduced to one frequency and a scale. The
 * singleton's fields carry this state between calls.
 */
package com.nornedor.audio.rt.utils;

import android.text.TextUtils;
import android.util.Log;

import com.nornedor.audio.rt.component.recorder.jni.TfSpec;
import com.nornedor.audio.rt.recorder.AudioBufListener;
import com.nornedor.audio.rt.recorder.PianoAudioRecorder;
import com.nornedor.audio.rt.recorder.Recorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered on the recorder by initRecorder, so each recorded buffer arrives through
 * onBufAvailable.
 */
public class PianoFreqManager implements AudioBufListener {
    private static final String TAG = "PianoFreqManager";
    private static PianoFreqManager instance;

    private static final int SAMPLE_RATE_44K = 44100;
    private static final int SAMPLE_RATE_16K = 16000;
    /**
     * Pitches at or above 100 finish after one matching reading, and pitches 96 to 99 after three;
     * these targets override maxCount in processAudioData.
     */
    private static final int HIGH_PITCH_LIMIT = 96;
    private static final int HIGHER_PITCH_LIMIT = 100;
    private static final int MAX_DETECT_COUNT_FOR_HIGH_PITCH = 3;
    private static final int MAX_DETECT_COUNT_FOR_HIGHER_PITCH = 1;
    private static final int MAX_VERIFY_COUNT = 15;
    /**
     * A padding of 0 makes getAvgFreq average every reading without trimming.
     */
    private static final int MAX_VERIFY_PADDING_COUNT = 0;
    /**
     * Default maxCount when the params omit KEY_MAX_COUNT.
     */
    static final int MAX_DETECT_COUNT =  15;
    /**
     * In detect mode the three lowest and three highest readings are dropped once more than six
     * are collected; of 15 readings, the middle 9 are averaged.
     */
    static final int MAX_DETECT_PADDING_COUNT =  3;

    private PianoAudioRecorder audioRecorder;
    private PianoFreqListener listener;
    private FreqMode mode;
    /**
     * Maps a pitch number to its ok, too-low and too-large lists of LiveFreq; cleared by reset and
     * after each repeating result.
     */
    private Map<Integer, Map<String, List>> detectedPitchInfo;

    /**
     * Public keys serve both as input names read by setFreqParams and as keys of the maps sent to
     * the listener.
     */
    public static final String KEY_FREQ = "freq";
    public static final String KEY_DETECT_MODE = "detectMode";
    public static final String KEY_SCALE = "scale";
    public static final String KEY_PITCH_TYPE = "pitchType";
    public static final String KEY_PITCH = "pitch";
    /**
     * Filled by onRecordOutputFile with the recorded file path when that path is non-empty.
     */
    public static final String KEY_FREQ_FILE = "audioURL";
    public static final String KEY_MAX_COUNT = "maxCount";
    public static final String KEY_FREQ_CALC_METHOD = "freqCalcMethod";
    public static final String KEY_SILENT_LIMIT = "silentLimit";
    public static final String KEY_IS_RECORD_FILE = "isRecordFile";
    public static final String KEY_PASS_THROUGH_MODE = "passThroughMode";
    public static final String KEY_PITCH_STATUS = "status";
    public static final String KEY_PROGRESS = "progress";
    /**
     * The private keys name the standard frequency in results and the three per-pitch lists in
     * detectedPitchInfo.
     */
    private static final String KEY_STAND_FREQ = "standFreq";
    private static final String KEY_OK_LIST = "okList";
    private static final String KEY_TOO_LARGE_LIST = "tooLargeList";
    private static final String KEY_TOO_LOW_LIST = "tooLowList";

    /**
     * The value is passed to TfSpec.setFreqDetectMode and TfSpec.initFreqParams; setFreqParams
     * defaults to DetectSimple.
     */
    public enum DetectMode {
        DetectSimple(0x0),
        DetectMore(0x1);
        int value;
        public int value() {
            return value;
        }
        DetectMode(int value) {
            this.value = value;
        }
    };

    /**
     * Chooses the reducer in getCalcFreq; any value other than 0 or 2 falls through to the median.
     */
    public enum FreqCalcMethod {
        FreqAvgMethod(0),
        FreqMedianMethod(1),
        FreqLinearRegMethod(2);
        int value;
        public int value () {
            return value;
        }
        FreqCalcMethod(int value) {
            this.value = value;
        }
    };

    /**
     * Highest makes processAudioData pass 1 as the last argument of TfSpec.initFreqParams, while
     * any other value passes 0; reset returns the type to Normal.
     */
    public enum PitchType {
        Normal(0),
        Highest(1),
        Lowest(2);
        int value;
        public int value () {
            return value;
        }
        PitchType(int value) {
            this.value = value;
        }
    };


    public enum FreqMode {
        FREQ_DETECT_MODE,
        FREQ_VERIFY_MODE,
        FREQ_ADJUST_MODE
    }
    /**
     * Built from the integer returned by TfSpec.getPitchFreqStatus.
     */
    public enum PitchStatus {
        ERROR(-1),
        OK(0),
        SMALL(1),
        LARGE(2),
        UNKNOWN(3),
        TOO_SMALL(4),
        TOO_LARGE(5);

        private int value;
        public int value () {return value;}
        PitchStatus(int value) {
            this.value =  value;
        }
        /**
         * Linear scan over the constants; an integer that matches none, such as 7, becomes UNKNOWN
         * rather than throwing.
         */
        public static PitchStatus valueOf(int value) {
            for (PitchStatus status : PitchStatus.values()) {
                if (status.value() == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    };

    /**
     * OK, SMALL and LARGE mark final results, while per-frame updates are sent as UNKNOWN.
     */
    public enum FreqStatus {
        ERROR(-1),
        OK(0),
        SMALL(1),
        LARGE(2),
        UNKNOWN(3),
        TOO_SMALL(4),
        TOO_LARGE(5);
        private int value;
        public int value () {return value;}
        FreqStatus(int value) {
            this.value =  value;
        }
    };

    /**
     * When positive, every reading is attributed to this pitch instead of the pitch TfSpec derives
     * from the frequency.
     */
    private int currentPitch = 0;


    /**
     * Only positive values are forwarded to TfSpec, both when set and again after lazy
     * initialisation.
     */
    private int silentLimit = 0;
    private int detectMode = 0;
    private int pitchType;
    private int maxCount = 0;
    private int freqCalcMethod;
    /**
     * Taken from KEY_SCALE for adjust mode and overwritten whenever a detection completes.
     */
    private float pitchScale;

    private boolean passThroughMode = false;

    /**
     * The listener receives this same map object, which the next result and reset clear.
     */
    private HashMap<String, Object> outParams = new HashMap<>();

    private boolean done = false;
    private boolean isRecordFile;
    private boolean isRunning;
    private FreqStatus freqStatus;
    private int paddingNum;

    private float pitchAvgFreq;
    /**
     * Highest ratio of list size to target across all pitches this run; 6 ok readings against a
     * target of 15 give 0.4.
     */
    private float progress = 0.0f;
    /**
     * True only in verify mode, where the first result stops the recorder.
     */
    private boolean onlyOnce;


    /**
     * One reading with its System.currentTimeMillis stamp; getLinearRegFreq uses the stamps as x
     * values.
     */
    private static class LiveFreq {
        private float freq;
        private long timestamp;

        public LiveFreq(float freq, long time) {
            this.freq = freq;
            this.timestamp = time;
        }
    }


    public static synchronized PianoFreqManager getInstance() {
        if (instance == null) {
            instance = new PianoFreqManager();
        }
        return instance;
    }

    private PianoFreqManager() {
        detectedPitchInfo = new HashMap<>();
    }

    public interface PianoFreqListener {
        void onFreqResult(FreqStatus status, Map<String, Object> outParams);
    }

    /**
     * The whole array is converted and analysed; len only sizes the TfSpec initialisation.
     */
    @Override
    public void onBufAvailable(short[] in, int len) {
        processAudioData(in, len);
    }

    @Override
    public void onStartRecord() {

    }

    @Override
    public void onStopRecord() {

    }

    @Override
    public void onRecordError(String errorMessage) {

    }

    /**
     * In verify mode with a recorded file, processAudioData holds back the final result, and it is
     * delivered here with the file path added. An empty or null path leaves KEY_FREQ_FILE out.
     */
    @Override
    public void onRecordOutputFile(String file) {
        Log.d(TAG, "Piano Freq file: " + file);
        if (!TextUtils.isEmpty(file)) {
            outParams.put(KEY_FREQ_FILE, file);
        }
        // reset sets freqStatus to UNKNOWN, so this carries the status of this run's completed
        // result, or UNKNOWN if none has completed.
        onPitchFreqResult(freqStatus, outParams);
        reset();

    }

    /**
     * params must not be null, since setFreqParams calls containsKey on it. Each call replaces the
     * listener, and setFreqParams resets run state before the mode starts.
     */
    public void startFreqAction(String filePath, FreqMode mode, Map<String, Object> params, PianoFreqListener l) {
        listener = l;
        this.mode = mode;


        setFreqParams(mode, params);

        switch (mode) {
            case FREQ_DETECT_MODE:
                onFreqDetect(filePath);
                break;
            case FREQ_VERIFY_MODE:
                onFreqVerify(filePath);
                break;
            case FREQ_ADJUST_MODE:
                onFreqAdjust();
                break;
        }
        Logger.log(TAG, "PianoFreqManager: startFreqAction: " + mode);
    }

    /**
     * With needFile false the run state is reset and this listener is detached before stopping.
     * With needFile true the listener stays attached, so onRecordOutputFile can still run. The
     * recorder reference is nulled, so a second call does nothing.
     */
    public void stopFreqAction(boolean needFile) {
        Logger.log(TAG, "PianoFreqManager: stopFreqAction: " + mode + " needFile: " + needFile);
        if (audioRecorder != null) {
            if (!needFile) {
                reset();
                audioRecorder.clearAudioBufListener();
                audioRecorder.setMode(Recorder.RtMode.RT_MODE);
            }
            audioRecorder.stopRecorder();
            audioRecorder = null;
        }
    }

    /**
     * Set true by initRecorder and false by reset; adjust mode never sets it.
     */
    public boolean isRunning() {
        return isRunning;
    }

    public float getStandardPitchFreq(int pitch) {
        return TfSpec.getStandardFreq(pitch);
    }

    /**
     * Sets TfSpec's scale back to 1.0, undoing an earlier adjust.
     */
    public void resetPitchScale() {
        TfSpec.setPitchScale(1.0f);
    }

    //params
    public void setFreqParams(FreqMode mode, Map<String, Object> params) {
        reset();
        if (params.containsKey(KEY_PITCH)) {
            currentPitch = Integer.parseInt(params.get(KEY_PITCH).toString());
        } else {
            currentPitch = 0;
        }

        if (params.containsKey(KEY_SILENT_LIMIT)) {
            silentLimit = Integer.parseInt(params.get(KEY_SILENT_LIMIT).toString());
            if (silentLimit > 0) {
                TfSpec.setFreqSilentLimit(silentLimit);
            }
        }
        // The detect mode is reset to DetectSimple and sent to TfSpec on every call, even when the
        // key is absent.
        detectMode = DetectMode.DetectSimple.value();
        if (params.containsKey(KEY_DETECT_MODE)) {
            detectMode = Integer.parseInt(params.get(KEY_DETECT_MODE).toString());
        }
        TfSpec.setFreqDetectMode(detectMode);

        if (params.containsKey(KEY_PITCH_TYPE)) {
            pitchType = Integer.parseInt(params.get(KEY_PITCH_TYPE).toString());
        }

        if (params.containsKey(KEY_MAX_COUNT)) {
            maxCount = Integer.parseInt(params.get(KEY_MAX_COUNT).toString());
        } else {
            maxCount = MAX_DETECT_COUNT;
        }

        if (params.containsKey(KEY_FREQ_CALC_METHOD)) {
            freqCalcMethod = Integer.parseInt(params.get(KEY_FREQ_CALC_METHOD).toString());
        } else {
            freqCalcMethod = FreqCalcMethod.FreqAvgMethod.value();
        }

        if (params.containsKey(KEY_SCALE)) {
            pitchScale = Float.parseFloat(params.get(KEY_SCALE).toString());
        }

        // Both flags test only for the key's presence, so a map holding passThroughMode=false
        // still enables pass-through.
        passThroughMode = params.containsKey(KEY_PASS_THROUGH_MODE);
        isRecordFile =  params.containsKey(KEY_IS_RECORD_FILE);
        Log.d(TAG, "setParams: " + params.toString());

    }


    //private
    private void onFreqDetect(String filePath) {
        paddingNum =  MAX_DETECT_PADDING_COUNT;
        initRecorder(filePath, Recorder.RtMode.RT_MODE, SAMPLE_RATE_44K, false);
    }

    /**
     * Full-file mode at 16 kHz, stopping after one result and averaging without trimming.
     */
    private void onFreqVerify(String filePath) {
        paddingNum =  MAX_VERIFY_PADDING_COUNT;
        initRecorder(filePath, Recorder.RtMode.RT_FULL_FILE_MODE, SAMPLE_RATE_16K, true);
    }

    /**
     * Stops any running recorder without detaching this listener and sends nothing to the
     * listener. A pitchScale of zero or below is not applied.
     */
    private void onFreqAdjust() {
        if (audioRecorder != null && audioRecorder.isRecording()) {
            audioRecorder.stopRecorder();
            audioRecorder = null;
        }
        Logger.log(TAG, "onFreqAdjust: pitchScale: " + pitchScale);
        if (pitchScale > 0) {
            TfSpec.setPitchScale(pitchScale);
        }
        // Exact float comparison against the value read back from TfSpec; a mismatch is only
        // logged.
        if (TfSpec.getPitchScale() != pitchScale) {
            Logger.log(TAG, "onFreqAdjust fail");
        }


    }

    private void processAudioData(short[] in, int len) {
        int pitch, sampleRate;
        float freq;
        // Initialisation happens lazily on the first buffer, using the recorder's sample rate or
        // 16000 if the recorder is gone. len * 4 is passed as the second argument, for example
        // 16384 for a 4096-sample buffer.
        if (TfSpec.isFreqInited() == 0) {
            sampleRate = (audioRecorder != null ? audioRecorder.getSampleRate() : SAMPLE_RATE_16K);
            int more = pitchType == PitchType.Highest.value() ? 1 : 0;
            Log.d(TAG, "TfSpec.initFreqParams:" + sampleRate + " pitchType: " + pitchType);
            TfSpec.initFreqParams(sampleRate, len * 4, detectMode, more);
            if (silentLimit > 0) {
                TfSpec.setFreqSilentLimit(silentLimit);
            }
        }

        Log.d(TAG, "processAudioData:" + in.length);
        float[] data = shortArrayToFloatArray(in);
        freq = TfSpec.getFreq(data, data.length);
        // A zero frequency ends the frame with no callback.
        if (freq == 0) {
            return;
        }

        pitch = currentPitch > 0 ? currentPitch : TfSpec.getPitch(freq);
        // Keeps pitch numbers 21 to 108 inclusive, 88 values; anything outside is dropped
        // silently.
        if (pitch < 21 || pitch > 108) {
            return;
        }
        Log.d(TAG, "pitch: " + pitch + " livFreq: " + freq);
        PitchStatus status = PitchStatus.valueOf(TfSpec.getPitchFreqStatus(pitch, freq));
        float standardFreq = getStandardPitchFreq(pitch);
        // Pass-through reports every frame whose status is neither ERROR nor UNKNOWN, accumulates
        // nothing and never completes.
        if (passThroughMode) {
            if (status != PitchStatus.ERROR && status != PitchStatus.UNKNOWN) {
                Map<String, Object> frameParams = new HashMap<String, Object>();
                frameParams.put(KEY_PITCH, pitch);
                frameParams.put(KEY_FREQ, freq);
                frameParams.put(KEY_PITCH_STATUS, status.value());
                frameParams.put(KEY_STAND_FREQ, standardFreq);
                onPitchFreqResult(FreqStatus.UNKNOWN, frameParams);
            }
            return;
        } else {
            // For example, with maxCount 15, pitch 98 completes after 3 readings and pitch 102
            // after 1.
            int maxCountExt = maxCount;
            if (pitch >= HIGHER_PITCH_LIMIT) {
                maxCountExt = MAX_DETECT_COUNT_FOR_HIGHER_PITCH;
            } else if (pitch >= HIGH_PITCH_LIMIT) {
                maxCountExt = MAX_DETECT_COUNT_FOR_HIGH_PITCH;
            }

            Map<String, List> pitchInfo;
            // Lists are created the first time a pitch is seen, so the get below never returns
            // null.
            if (!detectedPitchInfo.containsKey(pitch)) {
                pitchInfo = new HashMap<>();
                pitchInfo.put(KEY_OK_LIST, new ArrayList<LiveFreq>());
                pitchInfo.put(KEY_TOO_LOW_LIST, new ArrayList<LiveFreq>());
                pitchInfo.put(KEY_TOO_LARGE_LIST, new ArrayList<LiveFreq>());
                detectedPitchInfo.put(pitch, pitchInfo);
            }
            pitchInfo = detectedPitchInfo.get(pitch);
            switch (status) {
                case OK:
                    List okList = pitchInfo.get(KEY_OK_LIST);
                    okList.add(new LiveFreq(freq, System.currentTimeMillis()));

                    progress = Math.max(progress, ((float) okList.size()) / maxCountExt);
                    Logger.log(TAG, String.format("onFreqVerify: ok: pitch[%d] size:[%d] liveFreq[%f] progress[%f]", pitch, okList.size(), freq, progress));
                    // Equality suffices because one reading is added per frame and the lists are
                    // cleared after each repeating result.
                    if (okList.size() == maxCountExt) {
                        pitchAvgFreq = getCalcFreq(okList, paddingNum);
                        Logger.log(TAG, String.format("detectFreq: final ok: pitchAvgFreq[%f]", pitchAvgFreq));
                        progress = 1.0f;
                        pitchScale = 1.0f;
                        outParams.clear();
                        // OK means no correction is needed, so the scale is stored as the integer
                        // 1.
                        outParams.put(KEY_SCALE, 1);
                        outParams.put(KEY_PROGRESS, 1);
                        outParams.put(KEY_FREQ, pitchAvgFreq);
                        outParams.put(KEY_PITCH, pitch);
                        outParams.put(KEY_PITCH_STATUS, status.value());
                        outParams.put(KEY_STAND_FREQ, standardFreq);
                        freqStatus = FreqStatus.OK;
                        done = true;
                    }
                    break;
                case TOO_SMALL:
                case SMALL:
                    List lowList = pitchInfo.get(KEY_TOO_LOW_LIST);
                    lowList.add(new LiveFreq(freq, System.currentTimeMillis()));
                    progress = Math.max(progress, ((float) lowList.size()) / maxCountExt);
                    Logger.log(TAG, String.format("onFreqVerify: LOW: pitch[%d] size[%d] liveFreq[%f] progress[%f]", pitch, lowList.size(), freq, progress));
                    if (lowList.size() == maxCountExt) {
                        pitchAvgFreq = getCalcFreq(lowList, paddingNum);
                        // A low reading gives a scale above 1; with a standard of 440 and an
                        // average of 435.6, the ratio is 0.01 and the scale 1.01.
                        pitchScale = (1.0f + Math.abs((pitchAvgFreq - standardFreq) / standardFreq));
                        progress = 1.0f;
                        outParams.clear();
                        outParams.put(KEY_SCALE, pitchScale);
                        outParams.put(KEY_PROGRESS, 1);
                        outParams.put(KEY_FREQ, pitchAvgFreq);
                        outParams.put(KEY_PITCH, pitch);
                        outParams.put(KEY_PITCH_STATUS, status.value());
                        outParams.put(KEY_STAND_FREQ, standardFreq);
                        freqStatus = FreqStatus.SMALL;
                        done = true;
                    }
                    break;
                case TOO_LARGE:
                case LARGE:
                    List largeList = pitchInfo.get(KEY_TOO_LARGE_LIST);
                    largeList.add(new LiveFreq(freq, System.currentTimeMillis()));
                    progress = Math.max(progress, ((float) largeList.size()) / maxCountExt);
                    Logger.log(TAG, String.format("onFreqVerify: LARGE: pitch[%d] size[%d] liveFreq[%f] progress[%f]", pitch, largeList.size(), freq, progress));
                    if (largeList.size() == maxCountExt) {
                        pitchAvgFreq = getCalcFreq(largeList, paddingNum);
                        // A high reading gives a scale below 1; an average of 444.4 against 440
                        // gives 0.99.
                        pitchScale = (1.0f - Math.abs((pitchAvgFreq - standardFreq) / standardFreq));
                        progress = 1.0f;
                        outParams.clear();
                        outParams.put(KEY_SCALE, pitchScale);
                        outParams.put(KEY_PROGRESS, 1);
                        outParams.put(KEY_FREQ, pitchAvgFreq);
                        outParams.put(KEY_PITCH, pitch);
                        outParams.put(KEY_STAND_FREQ, standardFreq);
                        outParams.put(KEY_PITCH_STATUS, status.value());
                        freqStatus = FreqStatus.LARGE;
                        done = true;
                    }
                    break;
            }

        }


        // Repeating mode delivers the result and clears the lists and progress to start again.
        // Verify mode delivers it at once unless a file is recorded, in which case
        // stopFreqAction(true) leads to delivery in onRecordOutputFile.
        if (done) {
            if (!onlyOnce) {
                onPitchFreqResult(freqStatus, outParams);
                progress = 0.0f;
                detectedPitchInfo.clear();
                done = false;
            } else {
                if (!isRecordFile) {
                    onPitchFreqResult(freqStatus, outParams);
                }
                stopFreqAction(isRecordFile);
            }
        } else {
            // Unlike pass-through, frames with UNKNOWN status are still reported here along with
            // the current progress.
            if (status != PitchStatus.ERROR) {
                Map<String, Object> frameParams = new HashMap<String, Object>();
                frameParams.put(KEY_PITCH, pitch);
                frameParams.put(KEY_FREQ, freq);
                frameParams.put(KEY_SCALE, 1.0);
                frameParams.put(KEY_PROGRESS, progress);
                frameParams.put(KEY_STAND_FREQ, standardFreq);
                frameParams.put(KEY_PITCH_STATUS, status.value());
                onPitchFreqResult(FreqStatus.UNKNOWN, frameParams);
            }

        }

    }

    /**
     * An empty list yields 0 and a single reading is returned as is, before any method is chosen.
     */
    private float getCalcFreq(List<LiveFreq> freqList, int paddingNum) {
        if (freqList == null || freqList.size() == 0) {
            return 0;
        }
        if (freqList.size() == 1) {
            return freqList.get(0).freq;
        }
        Log.d(TAG, "getCalcFreq: freqCalcMethod " + freqCalcMethod);
        if (freqCalcMethod == FreqCalcMethod.FreqAvgMethod.value()) {
            return getAvgFreq(freqList, paddingNum);
        } else if (freqCalcMethod == FreqCalcMethod.FreqLinearRegMethod.value()) {
            return getLinearRegFreq(freqList);
        } else {
            return getMedianFreq(freqList);
        }
    }

    /**
     * Least-squares fit of frequency against timestamp, evaluated at the timestamp of element
     * length / 2 (index 7 of 15). If all stamps are equal, sum and sum2 are 0 and m is NaN.
     */
    private float getLinearRegFreq(List<LiveFreq> freqList) {
        float totalFreq = 0;
        long totalTime = 0;

        for (LiveFreq liveFreq : freqList) {
            totalFreq += liveFreq.freq;
            totalTime += liveFreq.timestamp;
            Log.d(TAG, "getLinearRegFreq time = " + liveFreq.timestamp + " freq: " + liveFreq.freq);

        }

        int length = freqList.size();
        float avgFreq = totalFreq / length;
        // Integer division truncates the mean timestamp to whole milliseconds.
        long avgTime = totalTime / length;
        double sum = 0;
        double sum2 = 0;
        for (LiveFreq liveFreq : freqList) {
            sum += (liveFreq.timestamp - avgTime) * (liveFreq.freq - avgFreq);
            sum2 += (liveFreq.timestamp - avgTime) * (liveFreq.timestamp - avgTime);
        }

        double m = sum / sum2;
        double b = avgFreq - avgTime * m;
        double result = b + freqList.get(length / 2).timestamp * m;
        Log.d(TAG, "getLinearRegFreq result = " + result);
        return (float) result;

    }

    /**
     * The trimmed branch sorts the caller's list in place. With padding 3, 15 readings average
     * indices 3 to 11; with 5 readings, 5 is not above 6, so all five are averaged.
     */
    private float getAvgFreq(List<LiveFreq> freqList, int paddingNum) {
        float totalFreq = 0;
        int start = 0, end;
        if (paddingNum == 0) {
            for (LiveFreq liveFreq : freqList) {
                totalFreq += liveFreq.freq;
            }
            return totalFreq / freqList.size();
        } else {
            Collections.sort(freqList, (o1, o2) -> {
                if (o1.freq == o2.freq)
                    return 0;
                if (o1.freq > o2.freq)
                    return 1;
                if (o1.freq < o2.freq)
                    return -1;
                return 0;
            });

            boolean hasPadding = freqList.size() > paddingNum * 2;
            start = hasPadding ? paddingNum : 0;
            end = hasPadding ? freqList.size() - paddingNum : freqList.size();

            for (int i = start; i < end; i++) {
                totalFreq += freqList.get(i).freq;
            }
            int numSize = end - start;
            float avg =  totalFreq / numSize;
            Log.d(TAG, "getAvgFreq: totalFreq " + totalFreq + " numSize: " + numSize + " avg: " + avg);
            return avg;

        }
    }


    /**
     * Sorts the list in place by frequency; size 4 averages indices 1 and 2, and size 15 takes
     * index 7.
     */
    private float getMedianFreq(List<LiveFreq> freqList) {
        Collections.sort(freqList, (o1, o2) -> {
            if (o1.freq == o2.freq)
                return 0;
            if (o1.freq > o2.freq)
                return 1;
            if (o1.freq < o2.freq)
                return -1;
            return 0;
        });
        int size = freqList.size();
        float result = 0.0f;
        if (size % 2 == 0) {
            result = (freqList.get(size / 2 - 1).freq + freqList.get(size / 2).freq) / 2;
        } else {
            result = freqList.get((size - 1) / 2).freq;
        }
        return result;
    }


    /**
     * Results are dropped when no listener is set.
     */
    private void onPitchFreqResult(FreqStatus status, Map<String, Object> outParams) {
        if (listener != null) {
            listener.onFreqResult(status, outParams);
        }
    }


    /**
     * Raw sample values are kept without scaling; 32767 becomes 32767.0.
     */
    private float[] shortArrayToFloatArray(short[] shortArr) {
        int len = shortArr.length;
        float[] data = new float[len];

        for (int i = 0; i < len ; i++) {
            data[i] = shortArr[i];
        }
        return data;
    }


    /**
     * Any running recorder is detached and stopped first. TfSpec.reset is called before recording
     * starts, so the first buffer checks TfSpec.isFreqInited and initialises as needed.
     */
    private void initRecorder(String filePath, Recorder.RtMode mode, int sampleRate, boolean onlyOnce) {
        if (audioRecorder != null && audioRecorder.isRecording()) {
            audioRecorder.clearAudioBufListener();
            audioRecorder.setMode(Recorder.RtMode.RT_MODE);
            audioRecorder.stopRecorder();
            audioRecorder = null;
        }
        this.onlyOnce = onlyOnce;
        TfSpec.reset();
        audioRecorder = new PianoAudioRecorder(filePath, false);
        // Buffer size in samples, which is also the len that later sizes TfSpec initialisation.
        audioRecorder.setBufSize(4096);
        audioRecorder.setMode(mode);
        audioRecorder.setSampleRate(sampleRate);
        audioRecorder.setAudioBufListener(this);
        audioRecorder.startRecorder(1);
        isRunning = true;

    }


    /**
     * Does not clear pitchAvgFreq, pitchScale, currentPitch or the listener.
     */
    private void reset() {
        isRunning = false;
        freqStatus = FreqStatus.UNKNOWN;
        done = false;
        progress = 0.0f;
        detectedPitchInfo.clear();
        outParams.clear();
        pitchType = PitchType.Normal.value();
    }
}
