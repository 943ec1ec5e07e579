/*
 * Builds an outgoing audio message for the channel. build copies each event's content into a new
 * event that carries the shared column length and count, and picks the message id from the spec
 * and begin flags. It also takes the next number from the shared sequence counter. getType
 * supplies the generic Gson type for decoding a ChannelMessage that wraps this class.
 */
package com.nornedor.audio.rt.component.recorder.message;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.nornedor.audio.rt.component.core.message.BaseMessage;
import com.nornedor.audio.rt.component.core.message.ChannelMessage;
import com.nornedor.audio.rt.component.core.message.ChannelMessageType;
import com.nornedor.audio.rt.component.core.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AudioMessage extends BaseMessage {

    @SerializedName("5")
    public List<AudioEvent> events;

    public static AudioMessage build(List<AudioEvent> audioEvents, boolean isSpec, boolean isBegin, int colLen, int colNum) {
        List<AudioEvent> events = new ArrayList<>();
        AudioMessage audioMessage = new AudioMessage();
        // The id encodes both flags: spec+begin 4004, spec only 4005, begin only
        // 4000, neither 4001.
        audioMessage.msgId = getMsgId(isSpec, isBegin);
        audioMessage.seq = Utils.seq.incrementAndGet();
        audioMessage.description.storageType = ChannelMessage.STORAGE_TYPE_INSERT;
        for (AudioEvent audioEvent : audioEvents) {
            // Only content is taken from each input event. Any colLen or colNum it carried is
            // replaced by the arguments, so every event in one message shares those values. An
            // empty input list gives an empty, non-null events list.
            AudioEvent event = new AudioEvent();
            event.content = audioEvent.content;
            event.colLen = colLen;
            event.colNum = colNum;

            events.add(event);
        }

        audioMessage.events = events;

        return audioMessage;
    }

    public static Type getType() {
        // The anonymous subclass keeps the generic argument at runtime, so Gson can decode the
        // nested AudioMessage rather than a raw map.
        return new TypeToken<ChannelMessage<AudioMessage>>(){
        }.getType();
    }

    public static class AudioEvent {
        @SerializedName("6")
        public String content;
        @SerializedName("8")
        public int colLen;
        @SerializedName("9")
        public int colNum;
    }

    private static int getMsgId(boolean isSpec, boolean isBegin) {
        int msgId;
        if (isSpec) {
            if (isBegin) {
                msgId = ChannelMessageType.Id.MSG_ID_EVT_AUDIO_SPEC_BEGIN;
            } else {
                msgId = ChannelMessageType.Id.MSG_ID_EVT_AUDIO_SPEC;
            }
        } else {
            if (isBegin) {
                msgId = ChannelMessageType.Id.MSG_ID_EVT_AUDIO_BEGIN;
            } else {
                msgId = ChannelMessageType.Id.MSG_ID_EVT_AUDIO;
            }
        }
        return msgId;
    }
}
