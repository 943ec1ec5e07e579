/*
 * Runs a message-driven recording component that captures microphone PCM and feeds each buffer to
 * transcription runnables on a small thread pool. Its public calls (startRecord, stopRecord,
 * initModel, uploadPartRecord, dropPartRecord) only package parameters into a CMessage. The work
 * happens later in processServiceAction, reached through onCall. On START_RECORD it picks the
 * runnable for the mode (full or rt), initialises or submits it, and records it in tfRunnables;
 * the recorder callbacks then copy every buffer into each tracked runnable. MIDI data and start
 * timestamps arriving as messages are relayed to the UI, and model initialisation is expected to
 * run through initModel before recording starts.
 */
package com.nornedor.audio.rt.component.recorder;

import android.text.TextUtils;
import android.util.Log;

import com.nornedor.audio.rt.component.core.CComponent;
import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.core.CMessageParam;
import com.nornedor.audio.rt.component.core.message.BaseMessage;
import com.nornedor.audio.rt.component.core.message.ChannelMessage;
import com.nornedor.audio.rt.component.recorder.message.MidiMessage;
import com.nornedor.audio.rt.component.recorder.queue.FullTFRunnable;
import com.nornedor.audio.rt.component.recorder.queue.RTTFRunnable;
import com.nornedor.audio.rt.component.recorder.queue.TFRunnable;
import com.nornedor.audio.rt.config.AudioRtConfig;
import com.nornedor.audio.rt.model.AudioMidiEvent;
import com.nornedor.audio.rt.recorder.AudioBufListener;
import com.nornedor.audio.rt.recorder.PianoAudioRecorder;
import com.nornedor.audio.rt.recorder.Recorder;
import com.nornedor.audio.rt.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves both as a component that receives messages through onCall and as the recorder's buffer
 * listener; the constructor registers it with the recorder, so callbacks can reach this object
 * from construction on.
 */
public class RecorderComponent extends CComponent implements AudioBufListener {
    private static final String TAG = "RecorderComponent";
    /**
     * Parameter keys written by startRecord and stopRecord and read back from the message in
     * processServiceAction; both sides must use the same strings.
     */
    private static final String RT_MODE = "rtMode";
    private static final String AEC_MODE = "aec";
    /**
     * Maximum pool size is this plus three. With the unbounded LinkedBlockingQueue used below,
     * ThreadPoolExecutor queues extra tasks rather than starting threads beyond the core count, so
     * at most two runnables execute at once.
     */
    private static final int CORE_POOL_SIZE = 2;

    private PianoAudioRecorder pianoAudioRecorder;
    private AudioRtConfig audioRtConfig;
    /**
     * Set by onStartRecord and cleared after the next buffer has been enqueued, so only the first
     * buffer of a recording reaches the runnables with this flag true.
     */
    private boolean firstBuf = false;
    /**
     * AEC option from the last START_RECORD; passed to the recorder and copied into each runnable
     * that executeRunnable starts.
     */
    private int enableAec = 0;
    private String externalAbsPath;
    private String assetsModelPath;
    private RTTFRunnable rttfRunnable;
    private FullTFRunnable fullTFRunnable;
    private ThreadPoolExecutor threadPool;
    //cache runnable
    private List<TFRunnable> tfRunnables = new CopyOnWriteArrayList<>();
    /**
     * Last init failure messages, one per model family; resetRtMode falls back to them when a
     * retry reports an empty message.
     */
    private String rtErrorMsg;
    private String fullErrorMsg;
    /**
     * Single map reused for every init result sent to the UI; each report clears and refills it.
     */
    private HashMap<String, String> modelState = new HashMap<>();

    /**
     * Codes stored under "status" in modelState: "1" for a usable model, "2" for a failed or busy
     * one.
     */
    private enum ModelStatus {
        OK("1"), ERR("2");
        private String value;

        public String value() {
            return value;
        }

        ModelStatus(String value) {
            this.value = value;
        }

    }

    /**
     * Both subscribed types are handled in the first branch of processServiceAction and forwarded
     * as UI events.
     */
    private List<Integer> subscribedMessages = Arrays.asList(
            CMessage.MessageType.MIDI.value(),
            CMessage.MessageType.MIDI_START_TIMESTAMP.value()
    );

    public RecorderComponent(String assetsModelPath, String externalAbsPath) {
        this.assetsModelPath = assetsModelPath;
        this.externalAbsPath = externalAbsPath;
        //init pianoAudioRecorder
        pianoAudioRecorder = new PianoAudioRecorder(externalAbsPath, true, true);
        pianoAudioRecorder.setAudioBufListener(this);

        //init thread pool
        threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE + 3,
                1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // Lets even the core threads end after one idle second, so the pool keeps no threads alive
        // between recordings.
        threadPool.allowCoreThreadTimeOut(true);
    }

    @Override
    protected void onCall(CMessage msg) {
        processServiceAction(msg);
    }

    @Override
    protected void init() {
        // Ready at once; models are loaded later, when INIT_TF_MODEL is handled.
        setComponentReadyState(true);
    }

    @Override
    protected void onReset() {
        Logger.log(TAG, "onReset!");
        doDestroyChannel();
        // The listener and pool that doDestroyChannel dropped are set up again, so a recording
        // can start after the reset.
        pianoAudioRecorder.setAudioBufListener(this);
        threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE + 3,
                1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        threadPool.allowCoreThreadTimeOut(true);
        // Marked ready only after the listener and pool have been set up again.
        setComponentReadyState(true);
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestroy!");
        doDestroyChannel();
    }

    @Override
    protected List<Integer> getSubscribedMessages() {
        return subscribedMessages;
    }


    @Override
    public void onStartRecord() {
        // Set before any buffer arrives, so the first onBufAvailable of this recording tags its
        // data as the start.
        firstBuf = true;
        clearQueue();
    }

    @Override
    public void onBufAvailable(short[] pcmBuffer, int pcmBufferBytes) {
        // Copies the first pcmBufferBytes values into a new array, and each runnable receives that
        // copy. The flag is cleared only after enqueueing: after onStartRecord, buffer 1 goes out
        // with true and buffer 2 with false.
        enQueue(Arrays.copyOf(pcmBuffer, pcmBufferBytes));
        firstBuf = false;
    }

    @Override
    public void onStopRecord() {
        firstBuf = false;
        clearQueue();
    }

    @Override
    public void onRecordError(String errMsg) {
        firstBuf = false;
        Logger.log("record error", errMsg);
    }

    @Override
    public void onRecordOutputFile(String filePath) {
        // Forwards the recorder's output file path unchanged to the UI.
        CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_RECORD_AUDIO_FILE, filePath);
    }

    @Override
    public void onOptPartResponse(String txtCmd, String txtParams) {
        // Packs the command and its parameters under fixed keys into one map for a single UI
        // event.
        HashMap<String, String> results = new HashMap<>();
        results.put("txtCmd", txtCmd);
        results.put("txtParams", txtParams);
        CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_PART_RECORD_OPT, results);
    }

    /**
     * Subscribed message types are relayed and return early. Every other service code is mapped
     * through Services, where an unknown code becomes UNKNOWN and falls to the default branch.
     */
    private void processServiceAction(CMessage msg) {

        final int service = msg.getService();
        if (CMessage.isMessage(service)) {
            CMessage.MessageType type = CMessage.MessageType.valueOf(service);
            switch (type) {
                case MIDI: {
                    // Parses the MESSAGE_DATA payload as a MidiMessage and sends only its events
                    // list to the UI.
                    CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_MIDI_DATA, BaseMessage.<MidiMessage>get(ChannelMessage.parse(msg.getParamItem(CMessageParam.MESSAGE_DATA), MidiMessage.getType())).events);
                    break;
                }
                case MIDI_START_TIMESTAMP: {
                    // The payload is cast to Long; a payload of any other type throws
                    // ClassCastException here.
                    CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_MIDI_TIMESTAMP, (Long) msg.getParamItem(CMessageParam.MESSAGE_DATA));
                    break;
                }
                default:
                    break;
            }
            return;
        }

        Services services = Services.valueOf(service);
        switch (services) {
            case START_RECORD: {
                // A START_RECORD that arrives while recording is ignored, leaving the running
                // session and its runnables as they are.
                if (pianoAudioRecorder == null || pianoAudioRecorder.isRecording()) {
                    Logger.log(TAG, "piano audio recorder is working");
                    return;
                }

                Logger.log(TAG, "START_RECORD");
                enableAec = msg.getParamItem(AEC_MODE);
                Recorder.RtMode rtMode = msg.getParamItem(RT_MODE);
                if (rtMode == Recorder.RtMode.RT_FULL_MODE) {
                    // Both log lines read model info from audioRtConfig, which initModel sets.
                    Logger.log(TAG, "START_RECORD-full model: probLimitForModel:" + audioRtConfig.getTfFullModelInfo().getProbLimitForModel() + " lowestMidiProb:" + audioRtConfig.getTfFullModelInfo().getLowestMidiProb()
                            + " probMinForModel:" + audioRtConfig.getTfFullModelInfo().getProbMinForModel() + " probMaxForModel:" + audioRtConfig.getTfFullModelInfo().getProbMaxForModel() + " enableAec:" + enableAec + " rtMode:" + rtMode);
                } else {
                    Logger.log(TAG, "START_RECORD-rt model: probLimitForModel:" + audioRtConfig.getTfRtModelInfo().getProbLimitForModel() + " lowestMidiProb:" + audioRtConfig.getTfRtModelInfo().getLowestMidiProb()
                            + " probMinForModel:" + audioRtConfig.getTfRtModelInfo().getProbMinForModel() + " probMaxForModel:" + audioRtConfig.getTfRtModelInfo().getProbMaxForModel() + " enableAec:" + enableAec + " rtMode:" + rtMode);
                }
                // Clearing first means the resetRunnable call inside executeRunnable finds an
                // empty list and returns, so only the runnable chosen for this mode ends up
                // tracked.
                tfRunnables.clear();
                // Runs while the recorder is not yet recording, which processRecordMode checks
                // before it sets up a runnable; starting the recorder first would skip that setup.
                processRecordMode(rtMode);

                // The mode is applied before startRecorder so the recording starts in it.
                pianoAudioRecorder.setMode(rtMode);
                pianoAudioRecorder.startRecorder(enableAec);
                break;
            }
            case STOP_RECORD: {
                Logger.log(TAG, "STOP_RECORD");
                if (pianoAudioRecorder != null) {
                    // Uses the mode from the stop message, not the one given at start.
                    Recorder.RtMode rtMode = msg.getParamItem(RT_MODE);
                    pianoAudioRecorder.setMode(rtMode);
                    pianoAudioRecorder.stopRecorder();
                }
                // Sets quit on the tracked runnables but keeps them in the list until the next
                // START_RECORD clears it.
                resetRunnable();
                break;
            }
            case UPLOAD_PART_RECORD: {
                if (pianoAudioRecorder != null) {
                    int kSeqId = msg.getParamItem("kSeqId");
                    // kSeqId selects the recorded part and is passed straight to the recorder, as
                    // in DROP_PART_RECORD.
                    pianoAudioRecorder.uploadRecorded(kSeqId);
                }
                break;
            }
            case DROP_PART_RECORD: {
                if (pianoAudioRecorder != null) {
                    int kSeqId = msg.getParamItem("kSeqId");
                    pianoAudioRecorder.dropRecordedPart(kSeqId);
                }
                break;
            }
            case INIT_TF_MODEL: {
                Logger.log(TAG, "init model start");
                // Full model first, then rt; each call returns without effect if the config or its
                // model info is missing.
                initFullRunnable();
                initRtRunnable();
                break;
            }
            default:
                Logger.log(TAG, "unknown required service![%s]", services);
                break;
        }
    }

    /**
     * Creates the rt runnable once and reuses it afterwards. Init starts only when its status is
     * neither BUSY nor OK, so a repeated INIT_TF_MODEL after a success just logs the status. A
     * failure message is kept in rtErrorMsg for resetRtMode.
     */
    private void initRtRunnable() {
        if (audioRtConfig == null || audioRtConfig.getTfRtModelInfo() == null) {
            Logger.log(TAG, "please set audio rt config");
            return;
        }

        if (rttfRunnable == null) {
            rttfRunnable = new RTTFRunnable(externalAbsPath, audioRtConfig.getTfRtModelInfo());
        }
        Recorder.RtModeStatus rtStatus = rttfRunnable.getRtStatus();
        if (rtStatus != Recorder.RtModeStatus.BUSY
                && rtStatus != Recorder.RtModeStatus.OK) {
            rttfRunnable.initTfModel(assetsModelPath, (done, errorMsg) -> {
                if (!done) {
                    this.rtErrorMsg = errorMsg;
                }
                Logger.log(TAG, "init rt model: " + done + " msg: " + errorMsg);
            });
        } else {
            Logger.log(TAG, "init rt model status: " + rtStatus);
        }
    }

    /**
     * Same pattern as initRtRunnable for the full model, except that fullErrorMsg takes the
     * callback's message on success as well as failure.
     */
    private void initFullRunnable() {
        if (audioRtConfig == null || audioRtConfig.getTfFullModelInfo() == null) {
            Logger.log(TAG, "please set audio rt config");
            return;
        }

        if (fullTFRunnable == null) {
            fullTFRunnable = new FullTFRunnable(externalAbsPath, audioRtConfig.getTfFullModelInfo());
        }
        Recorder.RtModeStatus fullStatus = fullTFRunnable.getRtStatus();
        if (fullStatus != Recorder.RtModeStatus.BUSY
                && fullStatus != Recorder.RtModeStatus.OK) {
            fullTFRunnable.initTfModel(assetsModelPath, (done, errorMsg) -> {
                this.fullErrorMsg = errorMsg;
                if (!done) {
                    this.fullErrorMsg = errorMsg;
                }
                Logger.log(TAG, "init full model: " + done + " msg: " + errorMsg);
            });
        }
    }

    /**
     * Shared by reset and destroy. The pool is shut down with shutdownNow, which interrupts
     * running runnables, and it is not recreated here; onReset does that.
     */
    private void doDestroyChannel() {
        if (pianoAudioRecorder != null) {
            pianoAudioRecorder.clearAudioBufListener();
            pianoAudioRecorder.stopRecorder();
        }
        resetRunnable();
        try {
            if (threadPool != null) {
                // shutdownNow also returns the queued runnables that never started; they are
                // discarded here.
                threadPool.shutdownNow();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Only signals runnables through setQuit; it neither removes them from the list nor waits for
     * them. On an empty list it returns before clearing firstBuf.
     */
    private void resetRunnable() {
        if (tfRunnables.isEmpty()) {
            return;
        }
        firstBuf = false;
        for (TFRunnable r : tfRunnables) {
            if (r == null) continue;
            r.setQuit(true);
        }
    }

    /**
     * Combines both runnables with ERROR ranked above BUSY. For example, rt in ERROR and full in
     * BUSY gives ERROR; OK and BUSY gives BUSY; OK is returned only when both exist and are OK.
     */
    public Recorder.RtModeStatus getRtModeStatus() {
        if (rttfRunnable == null || fullTFRunnable == null) {
            return Recorder.RtModeStatus.ERROR;
        } else if (rttfRunnable.getRtStatus() == Recorder.RtModeStatus.ERROR
                || fullTFRunnable.getRtStatus() == Recorder.RtModeStatus.ERROR) {
            return Recorder.RtModeStatus.ERROR;
        } else if (rttfRunnable.getRtStatus() == Recorder.RtModeStatus.BUSY
                || fullTFRunnable.getRtStatus() == Recorder.RtModeStatus.BUSY) {
            return Recorder.RtModeStatus.BUSY;
        }
        return Recorder.RtModeStatus.OK;
    }

    /**
     * Retries only a runnable whose status is ERROR, using that runnable's own stored mode. Both
     * runnables must already exist, as created by INIT_TF_MODEL.
     */
    public void resetRunnableRt() {
        Logger.log(TAG, "resetRunnableRt");
        if (rttfRunnable.getRtStatus() == Recorder.RtModeStatus.ERROR) {
            resetRtMode(rttfRunnable, rttfRunnable.getRtMode());
        }
        if (fullTFRunnable.getRtStatus() == Recorder.RtModeStatus.ERROR) {
            resetRtMode(fullTFRunnable, fullTFRunnable.getRtMode());
        }
    }

    /**
     * Chooses by status. OK starts the runnable at once; ERROR re-initialises it, and the callback
     * starts it on success; any other status is reported as busy. The UI event at the end always
     * fires. In the ERROR case it carries the map as cleared above, unless the callback has
     * already run, and the callback sends its own result.
     */
    private void resetRtMode(TFRunnable r, Recorder.RtMode rtMode) {

        if (r == null) {
            Logger.log(TAG, "runnable is null, please init");
            return;
        }

        Recorder.RtModeStatus rtModeStatus = r.getRtStatus();
        Logger.log(TAG, "init tf runnable status-> " + rtModeStatus + " rtMode: " + rtMode);
        modelState.clear();
        if (rtModeStatus == Recorder.RtModeStatus.OK) {
            modelState.put("status", ModelStatus.OK.value());
            modelState.put("message", "init mode suc");
            executeRunnable(r, rtMode);
        } else if (rtModeStatus == Recorder.RtModeStatus.ERROR) {
            r.initTfModel(assetsModelPath, (done, errorMsg) -> {
                modelState.clear();
                if (done) {
                    modelState.put("status", ModelStatus.OK.value());
                    modelState.put("message", "init mode suc");
                    executeRunnable(r, rtMode);
                } else {
                    if (TextUtils.isEmpty(errorMsg)) {
                        // An empty error message falls back to the one saved by the earlier init
                        // of the same family: the full modes use fullErrorMsg, all others
                        // rtErrorMsg.
                        if (rtMode == Recorder.RtMode.RT_FULL_FILE_MODE || rtMode == Recorder.RtMode.RT_FULL_MODE) {
                            errorMsg = fullErrorMsg;
                        } else {
                            errorMsg = rtErrorMsg;
                        }
                    }
                    modelState.put("status", ModelStatus.ERR.value());
                    modelState.put("message", "init mode error!!! msg: " + errorMsg);
                }
                CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_INIT_MODEL_RESULT, modelState);
            });
        } else {
            modelState.put("status", ModelStatus.ERR.value());
            modelState.put("message", "init mode! busy!!! mode:  " + rtMode);
        }
        CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_INIT_MODEL_RESULT, modelState);
    }

    /**
     * Quits any tracked runnables first, then sets mode and AEC, clears the quit flag and submits.
     * The runnable is added to the list even when there is no pool, in which case it receives
     * buffers but is never submitted.
     */
    private void executeRunnable(TFRunnable r, Recorder.RtMode rtMode) {
        resetRunnable();
        r.setRtMode(rtMode);
        r.setAec(enableAec);
        if (threadPool != null) {
            r.setQuit(false);
            threadPool.execute(r);
        }
        tfRunnables.add(r);
    }

    private void enQueue(short[] pcmBuffer) {
        // Buffers go out only while the recorder reports recording. Every tracked runnable
        // receives the same array and flag. The copy-on-write list lets this loop run over a
        // snapshot while START_RECORD clears or adds entries.
        if (pianoAudioRecorder.isRecording()) {
            for (TFRunnable r : tfRunnables) {
                r.enQueue(pcmBuffer, firstBuf);
            }
        }
    }

    /**
     * Logs each event string of the message at debug level.
     */
    private void printMidiProb(MidiMessage midiMessage) {
        for (String env : midiMessage.events) {
            Log.d(TAG, env);
        }
    }

    private void clearQueue() {
        for (TFRunnable r : tfRunnables) {
        }
    }

    public boolean isRecording() {
        return pianoAudioRecorder.isRecording();
    }

    /**
     * Stores the config right away; model loading happens later, when the INIT_TF_MODEL message
     * reaches processServiceAction. Runnables that already exist keep the model info they were
     * built with.
     */
    public void initModel(AudioRtConfig audioRtConfig) {
        this.audioRtConfig = audioRtConfig;
        sendMessage(Services.INIT_TF_MODEL.value());
    }

    /**
     * Does nothing once the pool has been shut down, as happens in onDestroy.
     */
    public void setExpectedMidiEvents(List<AudioMidiEvent> expectedMidiEvents) {
        if (threadPool == null || threadPool.isShutdown() || threadPool.isTerminated()) {
            return;
        }
        for (TFRunnable r : tfRunnables) {
            if (r == null) continue;
            r.addExpectedMidiEvents(expectedMidiEvents);
        }
    }

    /**
     * Uses the same shutdown guard as setExpectedMidiEvents and passes the list to each tracked
     * runnable.
     */
    public void clearExpectedMidiEvents(List<AudioMidiEvent> expectedMidiEvents) {
        if (threadPool == null || threadPool.isShutdown() || threadPool.isTerminated()) {
            return;
        }
        for (TFRunnable r : tfRunnables) {
            if (r == null) continue;
            r.clearExpectedMidiEvents(expectedMidiEvents);
        }
    }

    /**
     * Only queues a message; the recorder starts when START_RECORD is handled, and option becomes
     * enableAec.
     */
    public void startRecord(Recorder.RtMode mode, int option) {
        Map<String, Object> pms = new HashMap<>();
        pms.put(RT_MODE, mode);
        pms.put(AEC_MODE, option);
        sendMessage(Services.START_RECORD.value(), pms);
    }

    /**
     * Queues STOP_RECORD; the mode is applied to the recorder just before it stops.
     */
    public void stopRecord(Recorder.RtMode mode) {
        Map<String, Object> pms = new HashMap<>();
        pms.put(RT_MODE, mode);
        sendMessage(Services.STOP_RECORD.value(), pms);
    }

    public void uploadPartRecord(int kSeqId) {
        Map<String, Object> pms = new HashMap<>();
        pms.put("kSeqId", kSeqId);
        sendMessage(Services.UPLOAD_PART_RECORD.value(), pms);
    }

    public void dropPartRecord(int kSeqId) {
        Map<String, Object> pms = new HashMap<>();
        pms.put("kSeqId", kSeqId);
        sendMessage(Services.DROP_PART_RECORD.value(), pms);
    }

    public void setNoneBlockReadingEnabled(boolean enable) {
        if (pianoAudioRecorder != null) {
            pianoAudioRecorder.setNoneBlockReadingEnabled(enable);
        }
    }

    /**
     * Sends the action with no parameters; the overload below skips the empty map.
     */
    private static void sendMessage(int action) {
        sendMessage(action, null);
    }

    private static void sendMessage(int action, Map<String, Object> params) {

        // Messages are tagged with this component's TAG.
        CMessage message = CMessageManager.obtainMessage(TAG);
        message.setService(action);

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> pair : params.entrySet()) {
                // Entries with an empty key or a null value are dropped, so startRecord(null, 1)
                // sends only the aec parameter.
                if (!TextUtils.isEmpty(pair.getKey()) && pair.getValue() != null) {
                    message.addParam(pair.getKey(), pair.getValue());
                }
            }
        }
        CMessageManager.send(message);
    }

    private void processRecordMode(Recorder.RtMode rtMode) {
        // The two full modes use fullTFRunnable; RT_MODE, FILE_MODE and RT_FILE_MODE use
        // rttfRunnable. A runnable that was never created only produces a log line inside
        // resetRtMode.
        switch (rtMode) {
            case RT_FULL_MODE: {
                if (pianoAudioRecorder != null
                        && !pianoAudioRecorder.isRecording()) {
                    resetRtMode(fullTFRunnable, rtMode);
                }
                break;
            }
            case RT_FULL_FILE_MODE: {
                if (pianoAudioRecorder != null
                        && !pianoAudioRecorder.isRecording()) {
                    resetRtMode(fullTFRunnable, rtMode);
                }
                break;
            }
            case RT_MODE:
            case FILE_MODE:
            case RT_FILE_MODE: {
                if (pianoAudioRecorder != null
                        && !pianoAudioRecorder.isRecording()) {
                    resetRtMode(rttfRunnable, rtMode);
                }
                break;
            }
            default: {
                Logger.log(TAG, "WRONG: init unknown mode:" + rtMode);
                break;
            }
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Service codes 2001 to 2005 carried in CMessage; UNKNOWN stands for any other code.
     */
    private enum Services {
        UNKNOWN(-1),
        START_RECORD(2001),
        STOP_RECORD(2002),
        INIT_TF_MODEL(2003),
        UPLOAD_PART_RECORD(2004),
        DROP_PART_RECORD(2005);

        private int value;

        Services(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Linear scan over the constants, never throwing: 2003 gives INIT_TF_MODEL, 9999 gives
         * UNKNOWN.
         */
        public static Services valueOf(int value) {
            for (Services s : values()) {
                if (s.value() == value) {
                    return s;
                }
            }
            return UNKNOWN;
        }
    }

}
