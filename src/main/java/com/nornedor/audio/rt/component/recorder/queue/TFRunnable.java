/*
 * Turns queued 16-bit audio chunks into spectrogram windows on a worker thread, and maps
 * spectrogram columns back to wall-clock times. Producers call enQueue, which stamps each chunk
 * and notifies a lock; run drains the read list, swapping it with the write list when empty or
 * when the write side has data. processAudio scales samples to floats and computes spectrogram
 * columns natively. In remote mode it broadcasts the audio; otherwise it appends the columns to a
 * ring buffer that readTfSpec slides over. initTfModel must succeed first: it loads four TFLite
 * interpreters and sets rtStatus, and subclasses supply the per-pitch decisions.
 */
package com.nornedor.audio.rt.component.recorder.queue;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.core.CMessageParam;
import com.nornedor.audio.rt.component.core.message.ChannelMessageType;
import com.nornedor.audio.rt.component.core.message.ErrorMessage;
import com.nornedor.audio.rt.component.recorder.jni.TfSpec;
import com.nornedor.audio.rt.component.recorder.message.AudioMessage;
import com.nornedor.audio.rt.config.AudioRtConfig;
import com.nornedor.audio.rt.file.FileManager;
import com.nornedor.audio.rt.model.AudioMidiEvent;
import com.nornedor.audio.rt.natives.NativeJsClass;
import com.nornedor.audio.rt.recorder.Recorder;
import com.nornedor.audio.rt.utils.Logger;
import com.nornedor.audio.rt.utils.PianoSilentDetector;
import com.nornedor.audio.rt.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

public abstract class TFRunnable implements Runnable {
    /**
     * Capacity handed to the ring buffer that holds spectrogram floats between processAudio and
     * readTfSpec.
     */
    private final static int RING_BUF_SIZE = 80000;
    /**
     * A start chunk shorter than this many samples is left-padded with zeros up to this length
     * before the spectrogram is taken.
     */
    private final static int INIT_SPEC_LEN = 2048;
    private final static int HOP_LENGTH = 512; //每隔512采样算一列
    private final static int TIMESTAMP_COUNT = 256;//保存时间戳的个数
    private final static String TAG = "TFRunnable";
    /**
     * handleCount at or above this count makes isInBadPerformance send the one-time warning.
     */
    private final static int SND_QUEUE_LIMIT_LEN = 20;
    /**
     * At 16000 Hz one hop of 512 samples lasts 1000 * 512 / 16000 = 32 ms.
     */
    protected static final float FRAME_LEN_IN_MS = 32f;
    protected static final int NOTE_DURATION = 64;
    static long midiCount;
    static long avSpeed;
    static long totalTime;

    /**
     * Receives the native spectrogram output in processAudio, and is then overwritten by
     * readTfSpec's peek of a full window, so it must hold at least specTotalLen floats.
     */
    protected float[] specOut;
    protected int specOutLen;
    /**
     * reset starts this at the left padding column count, so unpadded column 0 lines up with the
     * first real hop.
     */
    protected long predictSpecIdx = 0;
    protected Gson gson = new GsonBuilder().create();
    protected AudioRtConfig.AudioTfInfo audioTfInfo;
    private final Interpreter.Options tfLiteOptionsB = new Interpreter.Options();
    private final Interpreter.Options tfLiteOptionsS = new Interpreter.Options();
    private final Interpreter.Options tfLiteOptionsT = new Interpreter.Options();
    private final Interpreter.Options tfLiteOptionsX = new Interpreter.Options();
    private Interpreter tfLiteB;
    private Interpreter tfLiteS;
    private Interpreter tfLiteT;
    private Interpreter tfLiteX;
    private String externalAbsPath;
    /**
     * Producer threads push into this queue, and only the run thread reads and swaps it.
     */
    private DoubleBufferQueue queue;
    private RingBuffer ringBuffer = new RingBuffer(RING_BUF_SIZE);
    boolean isPrepare;
    private boolean quit = false;
    private Recorder.RtMode rtMode = Recorder.RtMode.RT_MODE;//默认实时模式
    /**
     * Pairs lock.wait in run with lock.notify in play, so an idle worker sleeps until enQueue or
     * setQuit wakes it.
     */
    private final Object lock = new Object();
    /**
     * Null until initTfModel first runs, BUSY while it runs, and then OK or ERROR.
     */
    private Recorder.RtModeStatus rtStatus;
    /**
     * Set once by sendSndBadPerformanceNotification and never cleared here, so the warning goes
     * out at most once per instance.
     */
    private boolean isLowNotify = false;
    private FileWriter fileWriter;
    private File txtFile;
    private int totalAudioLen = 0;
    //保存时间戳，为了以后计算
    private List<Map<String /*key: "totalLen" or "timestamp"*/,
            Long>> timestampArr = new ArrayList<>();
    private long currentAudioTimeStamp = 0;
    /**
     * Read only by reset, so a change takes effect on the next reset, such as at the start of run.
     */
    private int enableAec = 0;
    private long previousTimeStamp = 0;
    /**
     * Reused scratch buffer for zero-padded start chunks, so it is overwritten by each new start
     * chunk.
     */
    private short[] dummyData = new short[INIT_SPEC_LEN];
    /**
     * Sink for ring-buffer reads that only discard consumed floats, so it must hold at least
     * specMoveTotalLen floats.
     */
    protected float[] dummy;

    public TFRunnable(String externalAbsPath, AudioRtConfig.AudioTfInfo audioTfInfo) {
        this.externalAbsPath = externalAbsPath;
        queue = new DoubleBufferQueue();
        this.audioTfInfo = audioTfInfo;
    }

    public void setRtMode(Recorder.RtMode rtMode) {
        this.rtMode = rtMode;
    }

    public Recorder.RtMode getRtMode() {
        return rtMode;
    }

    public void setAec(int enable) {
        enableAec = enable;
    }

    @Override
    public void run() {
        try {
            Logger.log(TAG, "thread name: " + Thread.currentThread());

            // reset sets quit to false, so a quit request made before this point is dropped and
            // the loop still starts.
            reset();
            txtFile = buildLogFile();
            Logger.log(TAG, "output log file: " + txtFile.getAbsolutePath());
            try {
                fileWriter = new FileWriter(txtFile, true);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // quit is checked only here, so setQuit(true) takes effect after the current list is
            // processed.
            while (!this.quit) {
                List<AudioData> list = queue.getReadList();
                synchronized (lock) {
                    if (list.isEmpty()) {
                        // Sleeps until play notifies; the swap afterwards brings the chunks the
                        // producer queued into the read list.
                        lock.wait();
                        queue.swap();
                        list = queue.getReadList();
                    }
                }

                //从前到后读取数据
                int listSize = list.size();
                for (AudioData audioData : list) {
                    processAudio(audioData, listSize);

                }
                // The list is cleared after use so the next swap hands an empty list back to the
                // write side.
                list.clear();
                // Swapping without waiting keeps the loop busy while producers keep adding chunks.
                if (queue.getWriteListSize() > 0) {
                    queue.swap();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (txtFile != null) {
                // The log file is only marked for deletion when the JVM exits; it is not removed
                // now.
                txtFile.deleteOnExit();
            }
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reset();
        Logger.log(TAG, "RtAudioRunnable quit!!");
    }

    public void initTfModel(String tfModelPath, InitModelResultListener listener) {
        // Once the models have loaded, later calls report success without reloading anything.
        if (getRtStatus() == Recorder.RtModeStatus.OK) {
            Logger.log(TAG, "tf model init already done!");
            if (listener != null) {
                listener.onInitResult(true, "OK");
            }
            return;
        }
        // Clears queued audio and timestamps before the models load, then marks the status BUSY.
        clean();
        rtStatus = Recorder.RtModeStatus.BUSY;
        boolean initAudioInfoSuccess = initAudioInfo();
        if (!initAudioInfoSuccess) {
            // A false result from the subclass's initAudioInfo stops initialisation before any
            // model file is opened.
            rtStatus = Recorder.RtModeStatus.ERROR;
            if (listener != null) {
                listener.onInitResult(false, "initAudioInfo! error");
            }
            return;
        }

        // initTfLite sets OK once all four models load, and ERROR otherwise.
        initTfLite(tfModelPath, listener);
    }

    private File buildLogFile() {
        File outputDir = FileManager.getResourceDir(externalAbsPath, "recording");
        // The name is the current time in milliseconds; if the file cannot be created the method
        // returns null.
        File outputFile = new File(outputDir, System.currentTimeMillis() + ".txt");
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            outputFile = null;
        }
        return outputFile;
    }

    public Recorder.RtModeStatus getRtStatus() {
        return rtStatus;
    }

    public void enQueue(short[] data, boolean start) {
        //将时间戳往前移动本段音频的时长（16000采样率）
        long timeStamp = System.currentTimeMillis() - 1000 * data.length / 16000;
        //保证时间戳单调递增
        if (previousTimeStamp < timeStamp) {
            previousTimeStamp = timeStamp;
        } else if (previousTimeStamp >= timeStamp) {
            // When two chunks compute the same millisecond t, they get t and t + 1, so no two
            // chunks share a timestamp.
            previousTimeStamp++;
        }
        queue.push(new AudioData(data, previousTimeStamp, start));

        // Wakes the worker in case it is waiting on an empty read list.
        play();
    }

    public void setQuit(boolean quit) {
        this.quit = quit;
        play();
    }

    protected void reset() {
        Logger.log(TAG, "BEGIN reset");

        try {
            // A failure in the native reset is only printed, so the Java-side state below is still
            // cleared.
            TfSpec.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }


        quit = false;
        if (queue != null) {
            queue.reset();
        }
        if (ringBuffer != null) {
            ringBuffer.clear();
        }
        totalAudioLen = 0;
        timestampArr.clear();

        // Column indices count from the left padding, so getTimeStamp treats padded columns as
        // part of the hop count.
        predictSpecIdx = audioTfInfo.getLeftSpecPaddingColNum();
        previousTimeStamp = 0;

        Logger.logd(TAG, "SND: idleMode: " + audioTfInfo.isIdleMode() + " idleLimit:" + audioTfInfo.getIdleLimit());
        //开启回声消除时不使用空闲检测
        if (enableAec != 0) {
            // With AEC on, idle detection is switched off whatever the config's idle settings say.
            PianoSilentDetector.getInstance().reset(false, -1000);
        } else {
            PianoSilentDetector.getInstance().reset(audioTfInfo.isIdleMode(), audioTfInfo.getIdleLimit());
        }
        Logger.log(TAG, "END reset");

    }

    protected void processOutputProb(float[][] probAB, float[][] probATS, float[][] probBTS, float[][] probCTS, float[][] probAS) {
        // Both times are taken back to back, and only the time spent in sendProbResult is
        // measured.
        long startTime = System.currentTimeMillis();
        long ganTime = System.currentTimeMillis();
        sendProbResult();
        Log.w(TAG, "tf cost: " + (ganTime - startTime) + " send cost:" + (System.currentTimeMillis() - ganTime));

    }

    protected void sendProbResult() {
        // Always sends event 1 with the fixed value 100, whatever the probability arrays hold.
        int poseAndMood = 100;
        NativeJsClass.onReceiveMidi(1, poseAndMood);
    }

    protected void sendProbResultB(float[][] probBTS) {
        // Only the first value of the first row is tested; a value of 0.99995 passes and is sent
        // as (int) 99.995 = 99 under event 201.
        if (probBTS[0][0] > 0.9999) {
            Logger.logd("tfresult tfresultB:", probBTS[0][0] + "--" + probBTS[0][1]);
            NativeJsClass.onReceiveMidi(201, (int) (100 * probBTS[0][0]));

        }
    }

    /**
     * Left empty here; a subclass may override it to react to the T model output.
     */
    protected void sendProbResultT(float[][] probT) {
    }

    protected void sendProbResultS(float[][] probS) {
        // Same rule as sendProbResultB, on the first value of the first row, but reported under
        // event 203.
        if (probS[0][0] > 0.9999) {
            Logger.logd("tfresult tfresultS:", probS[0][0] + "--" + probS[0][1]);
            NativeJsClass.onReceiveMidi(203, (int) (100 * probS[0][0]));

        }

    }

    /**
     * Left empty here; a subclass may override it to react to the X model output.
     */
    protected void sendProbResultX(float[][] probX) {
    }

    public abstract void addExpectedMidiEvents(List<AudioMidiEvent> midiEvents);

    public abstract void clearExpectedMidiEvents(List<AudioMidiEvent> midiEvents);

    /**
     * Adds a note-on and note-off pair for one pitch, with ticks taken from the caller and the off
     * event stamped 10 ms after the on event.
     */
    protected void addAudioMidiEvent(int pitch,
                                     int tickStart,
                                     int tickEnd,
                                     long timestamp,
                                     float probability,
                                     List<AudioMidiEvent> audioMidiEvents
    ) {
        AudioMidiEvent audioMidiEvent = new AudioMidiEvent();
        // Keeps only the low 8 bits, so pitch 60 stays 60 while 300 becomes 44.
        audioMidiEvent.pitch = (byte) (pitch & 0xFF);
        audioMidiEvent.velocity = 90;
        audioMidiEvent.noteStatus = 1;
        audioMidiEvent.time = tickStart;
        audioMidiEvent.probability = probability;
        audioMidiEvent.timestamp = timestamp;
        audioMidiEvents.add(audioMidiEvent);

        AudioMidiEvent audioMidiEventEnd = new AudioMidiEvent();
        audioMidiEventEnd.pitch = audioMidiEvent.pitch;
        audioMidiEventEnd.velocity = 0;
        audioMidiEventEnd.noteStatus = 0;
        audioMidiEventEnd.time = tickEnd;
        audioMidiEventEnd.probability = probability;
        audioMidiEventEnd.timestamp = timestamp + 10;
        audioMidiEvents.add(audioMidiEventEnd);
    }

    /**
     * Maps a spectrogram column to wall-clock time by interpolating between stored (sample count,
     * timestamp) pairs; returns 0 when none are stored.
     */
    protected long getTimeStamp(long predictSpecIdx) {
        if (timestampArr.size() == 0) {
            return 0;
        }
        //总采样数
        double totalAudioPoints = HOP_LENGTH * (predictSpecIdx);
        //二分查找
        int start = 0;
        int end = timestampArr.size() - 1;
        // Binary search over ascending totalLen values: an exact match stops at that entry,
        // otherwise start ends at the first entry larger than the target.
        while (start <= end) {
            int n = (start + end) / 2;
            if (n >= timestampArr.size()) {
                return 0;
            }
            long totalLen = (timestampArr.get(n)).get("totalLen");
            if (totalLen > totalAudioPoints) {
                end = n - 1;
            } else if (totalLen == totalAudioPoints) {
                start = n;
                break;
            } else {
                start = n + 1;
            }
        }
        if (timestampArr.size() == 0) {
            return 0;
        }
        //查找位置可能越过末尾
        if (start >= timestampArr.size()) {
            // Past the last entry, the last pair is used and the time is extrapolated from the
            // final segment.
            start = timestampArr.size() - 1;
        }
        //得到当前和前一个时间戳，按平均速度插值；差值不为正时返回0
        double time2 = (timestampArr.get(start)).get("timestamp");
        double totalLen2 = (timestampArr.get(start)).get("totalLen");
        double time1;
        double totalLen1;
        // When the target falls at or before the first entry, dl is zero and the method returns 0.
        if (start <= 0) {
            time1 = time2;
            totalLen1 = totalLen2;
        } else {
            time1 = (timestampArr.get(start - 1)).get("timestamp");
            totalLen1 = (timestampArr.get(start - 1)).get("totalLen");
        }
        double dTime = time2 - time1;
        double dl = totalLen2 - totalLen1;
        // With pairs (1024, t=1000) and (2048, t=1064), target 1536 gives speed 64/1024 = 0.0625
        // ms per sample and time 1000 + 0.0625 * 512 = 1032.
        if (dl > 0 && dTime > 0) {
            double speed = dTime / dl;
            double timeStamp = time1 + speed * (totalAudioPoints - totalLen1);
            return (long) timeStamp;
        }
        return 0;
    }

    private void play() {
        try {
            synchronized (lock) {
                // notify wakes at most one waiter, which is the single run thread.
                lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processAudio(AudioData audioData, int size) {
        currentAudioTimeStamp = audioData.getTimeStamp();
        int len = audioData.getData().length;
        short[] audioSrc;
        //是否使用补齐后的dummy数据
        boolean initDummy = false;
        //检查是否开始录制
        if (audioData.isStart()) {
            // Only a chunk flagged as the start broadcasts its timestamp.
            sendFirstAudioTimestamp(currentAudioTimeStamp);
            //填入前置dummy数据，使长度为INIT_SPEC_LEN
            if (len < INIT_SPEC_LEN) {
                Arrays.fill(dummyData, (short) 0);
                // A 1600-sample start chunk is copied to offset 448, leaving 448 leading zeros to
                // fill 2048 samples.
                System.arraycopy(audioData.getData(), 0, dummyData, INIT_SPEC_LEN - len, len);
                initDummy = true;
            }

        }
        // A start chunk of 2048 samples or more is used as is, without padding.
        audioSrc = initDummy ? dummyData : audioData.getData();
        int targetLen = initDummy ? INIT_SPEC_LEN : len;
        float[] audioTarget = new float[targetLen];

        //输入转成float
        for (int i = 0; i < targetLen; i++) {
            // Scales samples into roughly [-1, 1]; -32768 maps slightly below -1.0.
            audioTarget[i] = audioSrc[i] / 32767.0f;
        }

        // Counts only real samples, not the zero padding, so the timestamp mapping ignores the
        // padding.
        totalAudioLen = totalAudioLen + len;
        /*保存最近TIMESTAMP_COUNT个时间戳，因为spec会滞后计算时 总音频总量会超前于TF的预测索引，后续用于timestamp计算。*/
        if (timestampArr.size() > TIMESTAMP_COUNT) {
            timestampArr.remove(0);
        }
        Map<String, Long> map = new HashMap<>();
        map.put("timestamp", currentAudioTimeStamp);
        map.put("totalLen", (long) totalAudioLen);
        timestampArr.add(map);

        int[] firstHop = new int[]{0};

        // The native call writes up to specOutLen floats into specOut and returns how many it
        // produced; zero or less means no new columns yet.
        int specLen = TfSpec.getSpec(audioTarget, audioTarget.length, specOut, specOutLen, firstHop);
        Logger.log(TAG, "audiolen:" + audioTarget.length + " specLen: " + specLen + " totalAudioLen:" + totalAudioLen + " len:" + len);
        if (specLen > 0) {
            // This mode broadcasts the scaled audio itself rather than the spectrogram, and
            // nothing is written to the ring buffer.
            if (rtMode == Recorder.RtMode.RT_REMOTE_AUDIO_SPEC_MODE) {
                //远程模式，直接发送音频数据
                onSpecAvailable(audioTarget, audioTarget.length, audioData.isStart());
            } else {
                //本地模式，谱数据写入环形缓冲区
                ringBuffer.write(specOut, 0, specLen);
            }
        }
        // Called for every chunk, even when no new columns were produced.
        runSndInference(size);

    }

    private void runSndInference(int sameSourceSize) {
        int len = readTfSpec();
        if (len > 0) {
            return;
        }
    }

    private int readTfSpec() {
        //audioTfInfo 可能为空
        if (audioTfInfo == null) {
            return 0;
        }
        // A window is read only when a full specTotalLen floats are waiting; otherwise 0 is
        // returned and the data stays for the next chunk.
        int len = audioTfInfo.getSpecTotalLen();
        int readableLen = ringBuffer.readable();
        if (readableLen < len) {
            return 0;
        }
        // peek copies the window without consuming it, so the data stays in the buffer.
        len = ringBuffer.peek(specOut, 0, len);
        if (len != audioTfInfo.getSpecTotalLen()) {
            return 0;
        }
        //移出已处理的谱数据
        ringBuffer.read(dummy, 0, audioTfInfo.getSpecMoveTotalLen(), false);
        return len;
    }

    private void onSpecAvailable(float[] data, int len, boolean isStart) {
        AudioMessage.AudioEvent audioEvent = new AudioMessage.AudioEvent();
        // The float samples are turned into bytes and Base64-encoded so they fit in a text message
        // field.
        audioEvent.content = Base64.encodeToString(Utils.floatArrayToByteArray(data), Base64.DEFAULT);
        List<AudioMessage.AudioEvent> audioEventList = new ArrayList<>();
        audioEventList.add(audioEvent);
        Map<String, Object> input = new HashMap<>();

        input.put(CMessageParam.COMPONENT_MESSAGE,
                AudioMessage.build(
                        audioEventList,
                        true,
                        isStart,
                        audioTfInfo.getSpecColLen(),
                        audioTfInfo.getSpecColNum()));

        // Sent without waiting and with no callback, so the worker thread is not blocked on the
        // remote side.
        CMessageManager.broadcastAsync(CMessage.MessageType.REMOTE, input, null);

    }

    private void loadAssetModelFile(String tfModelPath, InitModelResultListener listener) throws IOException {
        // File names are appended straight to tfModelPath, so the path must end with a separator.
        FileInputStream inputStream = new FileInputStream(tfModelPath + "djembe_model_B.tflite");
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = inputStream.getChannel().position();
        long declaredLength = inputStream.getChannel().size();
        // Maps the whole file read-only from its current position, which is 0 for a freshly opened
        // stream.
        ByteBuffer modelFile = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        // The mapping stays valid after the stream is closed.
        inputStream.close();
        initTfInterpreterB(modelFile);

        FileInputStream inputStream2 = new FileInputStream(tfModelPath + "djembe_model_S.tflite");
        FileChannel fileChannel2 = inputStream2.getChannel();
        long startOffset2 = inputStream2.getChannel().position();
        long declaredLength2 = inputStream2.getChannel().size();
        ByteBuffer modelFile2 = fileChannel2.map(FileChannel.MapMode.READ_ONLY, startOffset2, declaredLength2);
        inputStream2.close();
        initTfInterpreterS(modelFile2);

        FileInputStream inputStream3 = new FileInputStream(tfModelPath + "djembe_model_T.tflite");
        FileChannel fileChannel3 = inputStream3.getChannel();
        long startOffset3 = inputStream3.getChannel().position();
        long declaredLength3 = inputStream3.getChannel().size();
        ByteBuffer modelFile3 = fileChannel3.map(FileChannel.MapMode.READ_ONLY, startOffset3, declaredLength3);
        inputStream3.close();
        initTfInterpreterT(modelFile3);

        FileInputStream inputStream4 = new FileInputStream(tfModelPath + "djembe_model_X.tflite");
        FileChannel fileChannel4 = inputStream4.getChannel();
        long startOffset4 = inputStream4.getChannel().position();
        long declaredLength4 = inputStream4.getChannel().size();
        ByteBuffer modelFile4 = fileChannel4.map(FileChannel.MapMode.READ_ONLY, startOffset4, declaredLength4);
        inputStream4.close();
        initTfInterpreterX(modelFile4);

        // OK is set only after all four interpreters are built; any exception before this reaches
        // initTfLite.
        rtStatus = Recorder.RtModeStatus.OK;
        if (listener != null) {
            listener.onInitResult(true, "OK");
        }
    }

    /**
     * Scans only the unpadded columns and, for each probability bin, lets the subclass either
     * handle an active pitch or check for a peak.
     */
    private List<AudioMidiEvent> extractMidiEvents(float[][] probs) {
        ArrayList<AudioMidiEvent> audioMidiEvents = new ArrayList<>();
        int leftPadding = audioTfInfo.getLeftSpecPaddingColNum();
        int rightPadding = audioTfInfo.getRightSpecPaddingColNum();
        for (int i = leftPadding; i < probs.length - rightPadding; i++) {
            float[] colProbs = probs[i];
            for (int j = 0; j < colProbs.length; j++) {
                float prob = colProbs[j];
                //列内索引加21得到midi音高
                int pitch = j + 21;
                if (isActivePitch(probs, pitch, prob)) {
                    // Columns are passed relative to the first unpadded column, so with 2 padding
                    // columns row 2 becomes column 0.
                    processActivePitch(probs, pitch, i - leftPadding, prob, audioMidiEvents);
                } else {
                    checkPitchPeak(probs, pitch, i - leftPadding, prob, audioMidiEvents);
                }
            }
        }
        return audioMidiEvents;
    }

    private void loadZipModelFile(Context context, String relativeModelPath,
                                  String zipfile,
                                  String zipPassword,
                                  InitModelResultListener listener) {
    }

    private void  sendSndBadPerformanceNotification() {
        if (isLowNotify) {
            return;
        }
        isLowNotify = true;

        Map<String, Object> input = new HashMap<>();
        input.put(CMessageParam.COMPONENT_MESSAGE,
                ErrorMessage.build(ErrorMessage.Type.SND_BAD_PERFORMANCE_WARNING, ErrorMessage.Code.ERROR_CODE_SND_BAD_PERFORMANCE));
        CMessageManager.broadcast(CMessage.MessageType.WARNING, input);
    }

    /**
     * handleCount is compared against SND_QUEUE_LIMIT_LEN; 20 or more logs and sends the warning,
     * and the result tells the caller whether that happened.
     */
    private boolean isInBadPerformance(int handleCount) {
        if (handleCount >= SND_QUEUE_LIMIT_LEN) {
            sendSndBadPerformanceNotification();
            Logger.log(TAG, "SND bad performance!!!!!!" + handleCount);
            return true;
        }
        return false;
    }

    private String getModelName(boolean bigModel) {
        return bigModel ? "converted_model.bin" : "converted_model.tflite";
    }

    private void initTfLite(String tfModelPath, InitModelResultListener listener) {
        try {
            loadAssetModelFile(tfModelPath, listener);
        } catch (Exception e) {
            // Any failure while loading leaves the status at ERROR and reports false, even if some
            // models had already loaded.
            rtStatus = Recorder.RtModeStatus.ERROR;
            Logger.log(TAG, e.toString());
            e.printStackTrace();
            tfLiteB = null;
            tfLiteS = null;
            if (listener != null) {
                listener.onInitResult(false, "loadZipModelFile error!");
            }
        }
    }

    private void initTfInterpreterB(ByteBuffer modelFile) {

        // Each interpreter gets one thread per available processor; the options objects are
        // reused, so loading again just sets the count again.
        int cores = Runtime.getRuntime().availableProcessors();
        tfLiteOptionsB.setNumThreads(cores);
        tfLiteB = new Interpreter(modelFile, tfLiteOptionsB);

    }

    private void initTfInterpreterS(ByteBuffer modelFile) {

        int cores = Runtime.getRuntime().availableProcessors();
        tfLiteOptionsS.setNumThreads(cores);
        tfLiteS = new Interpreter(modelFile, tfLiteOptionsS);

    }

    private void initTfInterpreterT(ByteBuffer modelFile) {

        int cores = Runtime.getRuntime().availableProcessors();
        tfLiteOptionsT.setNumThreads(cores);
        tfLiteT = new Interpreter(modelFile, tfLiteOptionsT);

    }

    private void initTfInterpreterX(ByteBuffer modelFile) {

        int cores = Runtime.getRuntime().availableProcessors();
        tfLiteOptionsX.setNumThreads(cores);
        tfLiteX = new Interpreter(modelFile, tfLiteOptionsX);

    }

    /**
     * 广播首个音频数据的时间戳
     */
    private void sendFirstAudioTimestamp(long timestamp) {
        // Sent synchronously under the MIDI start-timestamp message type, with the chunk's
        // timestamp as the data.
        Log.d(TAG, "sendFirstAudioTimestamp: " + timestamp);
        Map<String, Object> map = new HashMap<>();
        map.put(CMessageParam.MESSAGE_ID_KEY, ChannelMessageType.Id.MSG_ID_EVT_MIDI_TIMESTAMP);
        map.put(CMessageParam.MESSAGE_DATA, timestamp);
        CMessageManager.broadcast(CMessage.MessageType.MIDI_START_TIMESTAMP, map);
    }

    /**
     * Unlike reset, this leaves the native state, totalAudioLen, predictSpecIdx, previousTimeStamp
     * and the silence detector unchanged.
     */
    private void clean() {
        quit = false;
        if (queue != null) {
            queue.reset();
        }
        if (ringBuffer != null) {
            ringBuffer.clear();
        }
        timestampArr.clear();

    }

    /**
     * Decides from the probability matrix whether a pitch counts as sounding for a given
     * probability; the result picks which handler extractMidiEvents calls.
     */
    protected abstract boolean isActivePitch(float[][] probs, int pitch, float actProb);

    /**
     * Called for active pitches with an unpadded column index; it is expected to add events to the
     * list, for example through addAudioMidiEvent.
     */
    protected abstract void processActivePitch(float[][] probs, int pitch, int column,
                                               float prob, List<AudioMidiEvent> audioMidiEvents);

    protected abstract void checkPitchPeak(float[][] probs, int pitch, int column,
                                           float prob, List<AudioMidiEvent> audioMidiEvents);


    /**
     * Must prepare the audio config before models load; returning false makes initTfModel set
     * ERROR and report failure.
     */
    protected abstract boolean initAudioInfo();

    protected abstract String getModelPath();

    /**
     * Receives true with "OK" on success, or false with a short reason, on the thread that called
     * initTfModel.
     */
    public interface InitModelResultListener {
        void onInitResult(boolean result, String message);
    }
}
