/*
 * Envelope that Gson reads and writes with one-character keys: a sync flag, the message id, the
 * user id, a list of typed payloads and a storage mode. Its constants name the event strings and
 * the storage modes.
 */
package com.nornedor.audio.rt.component.core.message;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

public class ChannelMessage<T extends BaseMessage> {

    public static final String MSG_EVENT = "msg";
    public static final String LEAVE_EVENT = "leave";

    public final static int STORAGE_TYPE_INSERT = 0;
    public final static int STORAGE_TYPE_UPDATE = 1;
    public final static int STORAGE_TYPE_IGNORE = 2;

    @SerializedName("0")
    public int isSync;
    @SerializedName("1")
    public int msgId;
    @SerializedName("2")
    public String uid;
    @SerializedName("3")
    public List<T> data;
    @SerializedName("s")
    public int storageType;

    public boolean isSync() {
        // Only the value 1 counts as synced; 0 or any other number reads as false.
        return isSync == 1;
    }

    public static <T> T parse(final String data, final Type type) {
        return new Gson().fromJson(data, type);
    }
}
