/*
 * Declares three string constants, each equal to its own name, for recorded-part responses and
 * events.
 */
package com.nornedor.audio.rt.component;

public interface AudioPartRecordRsp {
    String RSP_DROP_RECORDED_PART = "RSP_DROP_RECORDED_PART";
    String RSP_UPLOAD_RECORDED_PART = "RSP_UPLOAD_RECORDED_PART";
    String EVT_START_AUDIO_RECORD = "EVT_START_AUDIO_RECORD";
}
