/*
 * Shared string keys for CMessage parameters, integer UI event codes passed to
 * CMessageManager.sendUiEvent, and keys grouped under Sync.
 */
package com.nornedor.audio.rt.component.core;

public interface CMessageParam {
    String MESSAGE_ID_KEY = "message_id_key";
    String MESSAGE_DATA = "message_data";
    /**
     * CComponent.onCall reads this key as a BaseMessage to spot core lifecycle messages;
     * CComponentManager puts a CoreMessage under it for each lifecycle broadcast.
     */
    String COMPONENT_MESSAGE = "component_message";
    String COMPONENT_MESSAGE_LIST = "component_message_list";

    /**
     * Plain int codes; the listener set with setUiEventListener receives them unchanged with their
     * data.
     */
    interface UiEvent {
        /**
         * 音频数据通道正在重连
         */
        int UI_EVENT_TYPE_DATA_CHANNEL_RECONNECTING = 208;
        /**
         * 音频数据通道重连成功
         */
        int UI_EVENT_TYPE_DATA_CHANNEL_RECONNECTED = 209;
        /**
         * 音频数据通道断开连接
         */
        int UI_EVENT_TYPE_DATA_CHANNEL_DISCONNECTED = 210;

        /**
         * MIDI数据包
         */
        int UI_EVENT_TYPE_MIDI_DATA = 240;
        /**
         * MIDI时间戳数据包
         */
        int UI_EVENT_TYPE_MIDI_TIMESTAMP = 250;

        /**
         * 录制音频文件
         */
        int UI_EVENT_TYPE_RECORD_AUDIO_FILE = 400;
        /**
         * 录制的音频小片段的处理结果
         */
        int UI_EVENT_TYPE_PART_RECORD_OPT = 401;

        /**
         * 数据通道鉴权失败，需要重新调用接口刷新Token
         */
        int UI_EVENT_TYPE_DATA_CHANNEL_AUTH_TOKEN_FAILED = 229;

        /**
         * 踢下线，退出模组
         */
        int UI_EVENT_TYPE_EXIT_KICK_OUT = 230;

        /**
         * 模组初始化的结果
         */
        int UI_EVENT_TYPE_INIT_MODEL_RESULT = 300;

        /**
         * 本地放音性能不达标
         */
        int UI_EVENT_TYPE_SND_BAD_PERFORMANCE = 600;
    }

    interface Sync {
        String FROM = "from";
        String OFFSET = "offset";
    }
}
