/*
 * Captures 16-bit mono microphone PCM with AudioRecord in a read loop, optionally pitch-shifts
 * each read through TfSpec, and routes the result by RtMode. In buffer modes each chunk goes to
 * the AudioBufListener. In file modes each chunk is packed little-endian into 8192-byte chunks
 * queued in byteBuffer and written out as a WAV when the loop ends. startRecorder launches the
 * loop through an Rx chain that delivers the WAV path, and stopRecorder clears isWorking to end
 * it. uploadRecorded and dropRecordedPart only post a pending action, which the loop applies
 * between reads by converting or discarding the chunks gathered so far.
 */
package com.nornedor.audio.rt.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.nornedor.audio.rt.component.recorder.jni.TfSpec;
import com.nornedor.audio.rt.file.FileManager;
import com.nornedor.audio.rt.natives.NativeJsClass;
import com.nornedor.audio.rt.rx.SchedulerHelper;
import com.nornedor.audio.rt.utils.Logger;
import com.nornedor.audio.rt.utils.PcmToWavUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 功能实现实时/文件录制. 录制是通过异步线程读取AudioRecord中数据写入缓冲队列中
 */
public class PianoAudioRecorder extends Recorder {

  private static final String TAG = "PianoAudioRecorder";

  private AudioRecord audioRecord;
  private String externalAbsPath;
  private static final int ENCODING_BIT = AudioFormat.ENCODING_PCM_16BIT;                // 位数
  private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;                 // 声道

  /**
   * Queue of full 8192-byte PCM chunks, plus a final partial one, for the current file-mode
   * segment; it stays null outside file mode, so the loop's file branch is skipped.
   */
  private LinkedList<Byte[]> byteBuffer;

  /**
   * Number of consecutive quiet reads seen by scaleBufIfNecessary; it is reset to 0 for each
   * recording and on each loud read.
   */
  private int silentCount = 0;
  private boolean pitchScale;
  private CompositeDisposable compositeDisposable = new CompositeDisposable();
  private int sampleRate = 16000;
  /**
   * Cached by getMinBufferSize: computed once and reused while positive, so later setSampleRate
   * calls do not change it.
   */
  private int minBufferSize;     // 缓冲大小
  private AudioBufListener listener;
  private RtMode rtMode = RtMode.RT_MODE;
  /**
   * Loop flag, set true as startRecording begins and cleared by stopRecorder or the finally block;
   * volatile so a write from the thread calling stopRecorder is seen by the read loop.
   */
  private volatile boolean isWorking = false;
  private PcmToWavUtil util;
  private String noSuffixPath;
  private long recordTime;
  /**
   * Requested AudioRecord buffer size in bytes; it is used only when larger than the platform
   * minimum.
   */
  private int defaultBuf;

  public PianoAudioRecorder(String externalAbsPath, boolean pitchScale, boolean isNoneBlockReadingEnabled) {
    this.pitchScale = pitchScale;
    this.externalAbsPath = externalAbsPath;
    this.isNoneBlockReadingEnabled = isNoneBlockReadingEnabled;
  }

  public PianoAudioRecorder(String externalAbsPath, boolean pitchScale) {
    this(externalAbsPath, pitchScale, false);
  }

  public void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public void setBufSize(int defaultBuf) {
    this.defaultBuf = defaultBuf;
  }

  public void setAudioBufListener(AudioBufListener audioBufListener) {
    this.listener = audioBufListener;
  }

  public void clearAudioBufListener() {
    this.listener = null;
  }

  public void setMode(RtMode mode) {
    this.rtMode = mode;
  }

  private RtMode getMode() {
    return rtMode;
  }

  public void setNoSuffixPath(String noSuffixPath) {
    this.noSuffixPath = noSuffixPath;
  }

  /**
   * While a previous part conversion is still running, replies busy with kResult -1; otherwise
   * creates a fresh ConvertPartTask, because an AsyncTask executes only once, and posts the action
   * for the read loop, which applies it after its next non-empty read in file mode.
   */
  public void uploadRecorded(int seqId) {
    if (convertTask != null && convertTask.getStatus() == AsyncTask.Status.RUNNING) {
      String msg = "{\"kSeqId\":" + seqId + ",";
      msg += "\"kResult\":-1,";
      msg += "\"kErrorDesc\":\"处理忙,请稍候再试!!\"";
      msg += "}";
      onOptPartResponse("RSP_UPLOAD_RECORDED_PART", msg);
      return;
    }
    convertTask = new ConvertPartTask(seqId);
    actionSeq = seqId;
    recordAction = RecordAction.ActionUploadPart;
  }

  /**
   * Same busy check as uploadRecorded, but only posts ActionDropPart; the loop then discards the
   * gathered chunks and answers RSP_DROP_RECORDED_PART.
   */
  public void dropRecordedPart(int seqId) {
    if (convertTask != null && convertTask.getStatus() == AsyncTask.Status.RUNNING) {
      String msg = "{\"kSeqId\":" + seqId + ",";
      msg += "\"kResult\":-1,";
      msg += "\"kErrorDesc\":\"处理忙,请稍候再试!!\"";
      msg += "}";
      onOptPartResponse("RSP_DROP_RECORDED_PART", msg);
      return;
    }
    actionSeq = seqId;
    recordAction = RecordAction.ActionDropPart;
  }

  @Override
  public void startRecorder(int enableAec) {
    startRecorderTask(enableAec);
  }

  public void setNoneBlockReadingEnabled(boolean enable) {
    this.isNoneBlockReadingEnabled = enable;
  }

  @Override
  public void stopRecorder() {
    try {
      Logger.log(TAG, "stopRecorder[" + Thread.currentThread().getName() + "] RtModel: " + getMode());
      // Only signals the loop; the AudioRecord is stopped and released by startRecording's finally
      // block once the loop sees the flag, after the read in progress returns.
      isWorking = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean isRecording() {
    return isRecording;
  }

  public long getRecordTime() {
    return recordTime;
  }

  /**
   * 开始
   */
  private void startRecorderTask(int enableAec) {
    // Prevents a second loop: isRecording stays true until startRecording's finally block resets
    // it.
    if (this.isRecording) {
      Logger.log(TAG, "record thread is busying");
      onRecordError("record thread is busying");
      return;
    }

    isRecording = true;
    onStartRecord();

    // startRecording runs inside flatMap, so its whole blocking loop executes on the thread the
    // chain subscribes on, as set up by SchedulerHelper.ioMain; the emitted string is the WAV
    // path, or empty, and only a non-empty path in file mode reaches onRecordOutputFile.
    this.compositeDisposable.add(Observable.just(true).flatMap(aBoolean -> startRecording(enableAec)).compose(SchedulerHelper.ioMain()).subscribe(s -> {
      if (!TextUtils.isEmpty(s) && isFileMode()) {
        onRecordOutputFile(s);
      }
    }, throwable -> Logger.log(TAG, "环境音录音失败: " + throwable.getMessage())));
  }

  /**
   * Blocks for the whole recording and returns only after the loop ends, emitting the path once;
   * exceptions inside are caught and reported through onRecordError, so the chain still receives a
   * value.
   */
  private Observable<String> startRecording(int enableAec) {
    Log.w(TAG, "startRecording[" + Thread.currentThread().getName() + "]enableAec[" + enableAec
        + "]isNoneBlockReadingEnabled[" + isNoneBlockReadingEnabled + "]");
    isWorking = true;
    String file = "";

    Byte[] fileBuffer = null;
    int usePos = 0;
    try {
      Log.w(TAG, "RtMode isFileModel [" + isFileMode() + "]");
      if (isFileMode()) {
        // Starts each file-mode recording with a new empty queue, dropping any chunks left by a
        // previous run.
        if (byteBuffer != null) {
          byteBuffer.clear();
          byteBuffer = null;
        }
        byteBuffer = new LinkedList<>();
        //此缓冲区是以Byte为单位来存放16bit PCM
        fileBuffer = new Byte[8192];
      }
      this.minBufferSize = getMinBufferSize();
      // Example: defaultBuf 0 and a platform minimum of 1280 bytes give bufferSize 1280 and reads
      // of 640 shorts; the size is halved because each 16-bit sample takes two bytes.
      int bufferSize = Math.max(defaultBuf, minBufferSize);
      short[] audioData = new short[bufferSize / 2];

      // enableAec 1 selects the voice-communication source; any other value records the
      // unprocessed source.
      int mediaSource = enableAec == 1 ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
          : MediaRecorder.AudioSource.UNPROCESSED;
      Log.w(TAG, "SND enableAec: " + enableAec + " sampleRate: " + sampleRate + " minBufferSize:" + minBufferSize);
      this.audioRecord = new AudioRecord(mediaSource,
          sampleRate,
          CHANNEL_CONFIG, ENCODING_BIT,
          bufferSize);
      this.audioRecord.startRecording();

      silentCount = 0;
      while (isWorking && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
        int len;
        // READ_NON_BLOCKING exists only from API 23 (M); there a read can return 0, which the
        // check below skips, while older devices always use the blocking read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isNoneBlockReadingEnabled) {
          len = this.audioRecord.read(audioData, 0, audioData.length, AudioRecord.READ_NON_BLOCKING);
        } else {
          len = this.audioRecord.read(audioData, 0, audioData.length);
        }
        // Negative values are AudioRecord error codes and 0 means no data; both are skipped and
        // the loop reads again.
        if (len <= 0) {
          continue;
        }

        short[] scaledData = scaleBufIfNecessary(audioData, len);
        // null comes from a failed pitch-scaling call; such a chunk is neither delivered nor
        // stored.
        if (scaledData == null || scaledData.length == 0) {
          continue;
        }

        if (isBufMode()) {
          onBufAvailable(scaledData, scaledData.length);
        }

        // Sends EVT_START_AUDIO_RECORD once per segment: on the first chunk after start, and again
        // after each handled upload or drop, which resets isRefreshedTS.
        if (!isRefreshedTS) {
          isRefreshedTS = true;
          onOptPartResponse("EVT_START_AUDIO_RECORD", "{\"kSeqId\":" + actionSeq + "}");
        }

        // Only true in file mode, where both buffers were allocated above.
        if (byteBuffer != null && fileBuffer != null) {
          // Each sample fills two bytes, so 8192 bytes hold 4096 samples (0.256 s at 16000 Hz),
          // and because 8192 is even no sample is split across chunks; the clone is needed because
          // fileBuffer is reused for the next chunk.
          for (int i = 0; i < scaledData.length; i++) {
            // 16bit PCM 低字节在前
            fileBuffer[usePos++ % fileBuffer.length] = (byte) (scaledData[i] & 0xff);
            fileBuffer[usePos++ % fileBuffer.length] = (byte) ((scaledData[i] >> 8) & 0xff);
            // 缓冲区写满后拷贝一份加入队列
            if (usePos % fileBuffer.length == 0) {
              byteBuffer.add(fileBuffer.clone());
              usePos = 0;
            }
          }

          // Applies a pending upload or drop between reads: the partly filled staging buffer is
          // appended first so the part includes every sample so far, then the queue is emptied and
          // a new segment begins.
          if (recordAction != RecordAction.ActionNone) {
            if (byteBuffer != null && usePos != 0 && usePos != fileBuffer.length) {
              byteBuffer.add(Arrays.copyOf(fileBuffer, usePos));
            }
            resolvePartRecorded(recordAction);
            byteBuffer.clear();
            recordAction = RecordAction.ActionNone;
            usePos = 0;
            isRefreshedTS = false;
            continue;
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including errors from constructing or starting the AudioRecord, ends the loop
      // and is reported to the listener.
      e.printStackTrace();
      Logger.log(TAG, "Recording Failed %s", e.getMessage());
      onRecordError("Recording Failed");
    } finally {
      // Runs on both normal and failed exit: it releases the recorder and writes any file-mode
      // data to WAV, then fires onStopRecord and clears isRecording so startRecorder can be called
      // again.
      isWorking = false;
      releaseAudioRecord();

      if (byteBuffer != null && isFileMode()) {
        //usePos不为0说明最后一段缓冲未写满
        if (fileBuffer != null && usePos != 0 && usePos != fileBuffer.length) {
          byteBuffer.add(Arrays.copyOf(fileBuffer, usePos));
        }
        File wavFile = convertWav(byteBuffer);
        if (wavFile != null) {
          file = wavFile.getAbsolutePath();
        }
      }
      if (byteBuffer != null) {
        byteBuffer.clear();
        byteBuffer = null;
      }
      Logger.log(TAG, "record test progress end");
      onStopRecord();
      isRecording = false;
    }
    return Observable.just(file);
  }

  private int getMinBufferSize() {
    // Falls back to 4096 bytes when the platform reports an error for this rate and format.
    if (this.minBufferSize <= 0) {
      this.minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
          CHANNEL_CONFIG, ENCODING_BIT);
      if (this.minBufferSize == AudioRecord.ERROR || this.minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
        this.minBufferSize = 4096;
      }
    }
    return this.minBufferSize;
  }

  private void resolvePartRecorded(RecordAction action) {
    switch (action) {
      case ActionUploadPart:
        // The task was freshly created by uploadRecorded, so it is normally PENDING here and is
        // executed once.
        if (convertTask != null
            && convertTask.getStatus() != AsyncTask.Status.RUNNING) {
          // Converts a shallow copy of the queue, so the loop's byteBuffer.clear() right after
          // this call cannot empty the list the task reads; the queued Byte[] chunks are not
          // modified after being added.
          List<Byte[]> byteBufferCopy = (List<Byte[]>) byteBuffer.clone();
          convertTask.execute(byteBufferCopy);
        }
        break;
      case ActionDropPart:
        if (convertTask != null && convertTask.getStatus() == AsyncTask.Status.RUNNING) {
          convertTask.onCancelled();
        }
        // Replies to the drop with kResult 0 and the actionSeq posted by dropRecordedPart.
        String msg = "{\"kSeqId\":" + actionSeq + ",";
        msg += "\"kResult\":" + 0 + ",";
        msg += "\"kDataLen\":" + 1234;
        msg += "}";
        onOptPartResponse("RSP_DROP_RECORDED_PART", msg);
        break;
    }
  }

  private ConvertPartTask convertTask;
  /**
   * Pending part action, written by the calling thread and consumed by the read loop; volatile so
   * the loop sees the change.
   */
  private volatile RecordAction recordAction = RecordAction.ActionNone;
  private int actionSeq;
  /**
   * False until the first chunk of a segment has been read; it drives the EVT_START_AUDIO_RECORD
   * event.
   */
  private boolean isRefreshedTS;
  private boolean isNoneBlockReadingEnabled = false;

  /**
   * 将PCM缓冲队列转换成wav文件, 添加WAV文件头
   *
   * @return wav文件, 转换失败返回null
   */
  private File convertWav(List<Byte[]> dataList) {
    // Returns null for an empty queue, for a WAV file that cannot be created, or on a write error;
    // callers treat null as no output.
    if (dataList == null || dataList.size() == 0) {
      return null;
    }
    // Part uploads and the final output use the same path, which buildWavFile deletes and
    // recreates, so each conversion replaces the previous file.
    File file = buildWavFile(externalAbsPath);
    if (file == null || !file.exists()) {
      return null;
    }

    Logger.log(TAG, "buffer: " + dataList.size() + " output wav file: " + file.getAbsolutePath());
    long sTime = System.currentTimeMillis();
    try {
      // Created on first use with the sample rate at that moment and reused afterwards.
      if (util == null) {
        util = new PcmToWavUtil(sampleRate);
      }
      util.bytesToWav(dataList, file.getAbsolutePath());
      Logger.log(TAG, "perform test convert: " + (System.currentTimeMillis() - sTime) + ", size: " + file.length());
      file.deleteOnExit();
    } catch (Exception e) {
      Logger.log(TAG, "buffer to wav error: " + e.getMessage());
      return null;
    }
    return file;
  }

  private File buildPcmFile(String externalAbsPath) {
    File file = TextUtils.isEmpty(noSuffixPath) ?
        new File(FileManager.getResourceDir(externalAbsPath, "recording"), "record.pcm")
        : new File(noSuffixPath + ".pcm");
    if (file.exists()) {
      file.delete();
    }
    try {
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
      file = null;
    }
    return file;
  }

  /**
   * noSuffixPath, when set, overrides the default recording/record.wav location under
   * externalAbsPath; returns null if the empty file cannot be created.
   */
  private File buildWavFile(String externalAbsPath) {
    File file = TextUtils.isEmpty(noSuffixPath) ?
        new File(FileManager.getResourceDir(externalAbsPath, "recording"), "record.wav")
        : new File(noSuffixPath + ".wav");
    if (file.exists()) {
      file.delete();
    }
    try {
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
      file = null;
    }
    return file;
  }

  /**
   * Each listener helper here does nothing when no listener is set, so recording runs without one.
   */
  private void onStartRecord() {
    if (listener != null) {
      listener.onStartRecord();
    }
  }

  private void onBufAvailable(short[] audioData, int len) {
    if (listener != null) {
      listener.onBufAvailable(audioData, len);
    }
  }

  private void onStopRecord() {
    if (listener != null) {
      listener.onStopRecord();
    }
  }

  private void onRecordError(String msg) {
    if (listener != null) {
      listener.onRecordError(msg);
    }
  }

  private void onRecordOutputFile(String filePath) {
    if (listener != null) {
      listener.onRecordOutputFile(filePath);
    }
  }

  private void onOptPartResponse(String txtCmd, String txtParams) {
    if (listener != null) {
      listener.onOptPartResponse(txtCmd, txtParams);
    }
  }

  /**
   * RT_FILE_MODE and RT_FULL_FILE_MODE count as both file and buffer modes, so they deliver chunks
   * and also produce a WAV; FILE_MODE only writes the file.
   */
  private boolean isFileMode() {
    return (getMode() == RtMode.FILE_MODE
        || getMode() == RtMode.RT_FILE_MODE
        || getMode() == RtMode.RT_FULL_FILE_MODE);
  }

  private boolean isBufMode() {
    return (getMode() == RtMode.RT_MODE
        || getMode() == RtMode.RT_FILE_MODE
        || getMode() == RtMode.RT_REMOTE_AUDIO_MODE
        || getMode() == RtMode.RT_REMOTE_AUDIO_SPEC_MODE
        || getMode() == RtMode.RT_FULL_MODE
        || getMode() == RtMode.RT_FULL_FILE_MODE);
  }

  /**
   * stop() can throw, for example on a recorder that failed to initialize; release() still runs in
   * finally, and the field is cleared so a repeated call returns early.
   */
  private void releaseAudioRecord() {
    if (audioRecord == null) {
      return;
    }

    try {
      audioRecord.stop();
    } catch (Exception e) {
      e.printStackTrace();
      Logger.log(TAG, "audio record error: " + e.getMessage());
    } finally {
      audioRecord.release();
      audioRecord = null;
    }
  }

  private File buildRecordFile(String externalAbsPath) {
    File file = TextUtils.isEmpty(noSuffixPath) ?
        new File(FileManager.getResourceDir(externalAbsPath, "recording"), "record.aac")
        : new File(noSuffixPath + ".aac");
    if (file.exists()) {
      file.delete();
    }
    try {
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
      file = null;
    }
    return file;
  }

  /**
   * Returns a new array of the len valid samples; with pitchScale on, it also tracks loudness and,
   * when TfSpec.getPitchScale() is not 1, replaces the samples with the TfSpec.scalePitch output.
   */
  private short[] scaleBufIfNecessary(short[] audioData, int len) {
    if (!pitchScale) return Arrays.copyOfRange(audioData, 0, len);
    //step0: check sum for valid content in the input stream
    float sampleSum = 0F;
    for (int i = 0; i < len; ++i) {
      // Normalized magnitude sum: for example, 640 samples averaging amplitude 768 give 640 × 768
      // / 32768 = 15, the threshold below.
      sampleSum += Math.abs(audioData[i]) / 32768.0;
    }
    // 连续静音后出现有效声音时通知一次
    if (sampleSum > 15.0) {
      // Fires only when at least three quiet reads in a row come before a loud one, then restarts
      // the count.
      if (silentCount > 2) {
        NativeJsClass.onReceiveMidi(1, 100);
      }
      silentCount = 0;
    } else {
      silentCount++;
    }

    //step1: transform short To float
    if (TfSpec.getPitchScale() != 1F) {
      float[] ff32Buf = new float[len];
      for (int i = 0; i < len; ++i) {
        ff32Buf[i] = audioData[i] / 32767F;
      }

      //step2: invoke pitch service
      float[] outputBuf = new float[4096];
      // The output space is 4096 floats; the returned rawLen is how many of them are valid, and a
      // value of 0 or less makes the caller drop the chunk.
      int rawLen = TfSpec.scalePitch(ff32Buf, len, outputBuf);
      if (rawLen <= 0) return null;

      //step3: build raw audioData/short
      short[] cuttedArr = new short[rawLen];
      for (int i = 0; i < rawLen; ++i) {
        float scaledSample = outputBuf[i] * 32767F;
        // Clamped before the cast so values beyond ±1.0 saturate instead of wrapping; for example,
        // 1.2 × 32767 ≈ 39320 becomes 32767.
        scaledSample = Math.max(scaledSample, Short.MIN_VALUE);
        scaledSample = Math.min(scaledSample, Short.MAX_VALUE);
        // -32768 - 32767
        cuttedArr[i] = (short) scaledSample;
      }
      return cuttedArr;
    }
    return Arrays.copyOfRange(audioData, 0, len);
  }

  /**
   * Pending request handed from uploadRecorded or dropRecordedPart to the read loop; ActionNone
   * means nothing to do.
   */
  private enum RecordAction {
    ActionNone,
    ActionUploadPart,
    ActionDropPart,
  }

  /**
   * One-shot background WAV conversion of an uploaded part, reported as RSP_UPLOAD_RECORDED_PART
   * with kResult 0, the file length and path, or with kResult -1 on failure.
   */
  private class ConvertPartTask extends AsyncTask<List<Byte[]>, Void, File> {

    private int kSeqId;

    public ConvertPartTask(int kSeqId) {
      this.kSeqId = kSeqId;
    }

    @Override
    protected File doInBackground(List<Byte[]>... params) {
      return convertWav(params[0]);
    }

    @Override
    protected void onPostExecute(File file) {
      String msg;
      if (file != null && file.exists()) {
        msg = "{\"kSeqId\":" + kSeqId + ",";
        msg += "\"kResult\":" + 0 + ",";
        msg += "\"kDataLen\":" + file.length() + ",";
        msg += "\"audioFile\":\"" + file.getAbsolutePath() + "\"";
        msg += "}";
      } else {
        msg = "{\"kSeqId\":" + kSeqId + ",";
        msg += "\"kResult\":-1,";
        msg += "\"kErrorDesc\": \"文件转换错误!!\"";
        msg += "}";
      }
      onOptPartResponse("RSP_UPLOAD_RECORDED_PART", msg);
    }

    @Override
    protected void onCancelled() {
    }
  }
}
