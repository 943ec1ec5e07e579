/*
 * Base payload for channel messages. Gson writes only msgId and seq, under keys "1" and "4". The
 * transient description holds local storage and sync hints that never go on the wire. build stamps
 * each message with the next value of the shared counter in Utils. getType and parse let callers
 * decode a ChannelMessage envelope whose payloads are typed.
 */
package com.nornedor.audio.rt.component.core.message;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.nornedor.audio.rt.component.core.utils.Utils;

import java.lang.reflect.Type;

public class BaseMessage {
    @SerializedName("1")
    public int msgId;
    @SerializedName("4")
    public int seq;
    public transient Description description;

    {
        // The instance initializer runs under every constructor, so build and the subclass
        // builders never see a null description.
        description = new Description();
    }

    public static BaseMessage build(int msgId, int storageType, boolean isSync) {
        BaseMessage baseMessage = new BaseMessage();
        baseMessage.msgId = msgId;
        // The counter starts at 0 and incrementAndGet runs before the value is read, so the first
        // message built gets seq 1.
        baseMessage.seq = Utils.seq.incrementAndGet();
        baseMessage.description.storageType = storageType;
        baseMessage.description.isSync = isSync;
        return baseMessage;
    }

    protected static <T> T parse(final String data, final Type type) {
        return new Gson().fromJson(data, type);
    }

    public static <V extends BaseMessage> V get(ChannelMessage<V> channelMessage) {
        // Only the first payload is returned. An empty data list throws IndexOutOfBoundsException
        // and a null list throws NullPointerException.
        return channelMessage.data.get(0);
    }

    public static Type getType() {
        // The anonymous subclass keeps the generic argument, so Gson builds BaseMessage items
        // instead of plain maps.
        return new TypeToken<ChannelMessage<BaseMessage>>() {
        }.getType();
    }

    public static class Description {
        /**
         * -1 means no storage type was chosen; it matches none of the STORAGE_TYPE constants in
         * ChannelMessage, which run from 0 to 2.
         */
        private static final int UNSPECIFIC = -1;
        public int storageType = UNSPECIFIC;
        public boolean isSync = false;
    }
}
