package com.nornedor.audio.rt.recorder;

/**
 * Only onOptPartResponse has a default body, so implementations must supply the other five
 * methods.
 */
public interface AudioBufListener {

    /**
     * on buf 实时音频
     */
    void onBufAvailable(short[] buff, int len);

    /**
     * on opt result 转谱结果
     */
    default void onOptPartResponse(String txtCmd, String txtParams) {

    }

    /**
     * 所有的引起录音异常的错误，用于告诉录音对象状态
     * @param errorMessage 错误信息
     */
    void onRecordError(String errorMessage);

    void onRecordOutputFile(String path);

    /**
     * 开始录制
     */
    void onStartRecord();

    /**
     * 停止录制
     */
    void onStopRecord();
}
