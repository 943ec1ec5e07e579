/*
 * Base for recorders: a shared isRecording flag that subclasses maintain, abstract start, stop and
 * status methods, plus the RtMode and RtModeStatus enums.
 */
package com.nornedor.audio.rt.recorder;

public abstract class Recorder {

  protected boolean isRecording;

  abstract void startRecorder(int enableAec);

  abstract void stopRecorder();

  abstract boolean isRecording();

  public enum RtMode {
    RT_MODE,
    FILE_MODE,
    RT_FILE_MODE,
    RT_REMOTE_AUDIO_MODE,
    RT_REMOTE_AUDIO_SPEC_MODE,
    RT_FULL_MODE,
    RT_FULL_FILE_MODE
  }

  public enum RtModeStatus {
    BUSY, OK, ERROR
  }
}
