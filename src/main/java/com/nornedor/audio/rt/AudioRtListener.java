/*
 * Callbacks for model loading, recording start and stop, MIDI timestamps, file reports, errors and
 * partial recordings; each defaults to a no-op.
 */
package com.nornedor.audio.rt;

import java.util.Map;

public interface AudioRtListener {

    default void onloadModeResult(int code, String msg) {}
    default void onStartRecord() {}
    default void onStopRecord() {}
    default void onMidiTimeStamp(long timeStamp) {}
    default void onReportFile(String filePath) {}
    default void onError(AudioRtConnManager.MessageType what, String errMsg) {}
    default void onPartRecordOpt(Map freqInfo) {}
}
