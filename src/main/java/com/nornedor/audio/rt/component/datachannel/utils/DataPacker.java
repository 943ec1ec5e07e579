/*
 * Turns outgoing data into JSON strings with Gson: sync requests always ask for gzip encoding, and
 * single or listed BaseMessages are wrapped in a ChannelMessage stamped with a shared static uid.
 * setUid must run before packing, or messages carry the empty default uid.
 */
package com.nornedor.audio.rt.component.datachannel.utils;

import com.google.gson.Gson;
import com.nornedor.audio.rt.component.core.message.BaseMessage;
import com.nornedor.audio.rt.component.core.message.ChannelMessage;
import com.nornedor.audio.rt.component.datachannel.socketio.model.SyncReq;

import java.util.Arrays;
import java.util.List;

public class DataPacker {

    private static final String TAG = "SocketIoDataPacker";
    /**
     * Shared by every pack call, so there is one value per process, set through setUid.
     */
    private static String uid = "";

    public static String packSyncReq(int offset) {
        SyncReq syncReq = new SyncReq();
        syncReq.offset = offset;
        syncReq.encoding = SyncReq.ENCODING_TYPE_GZIP;
        return new Gson().toJson(syncReq);
    }

    /**
     * Envelope fields (msgId, storageType, isSync) come from the first message only; the rest are
     * sent in data as they are. Null or empty input returns null.
     */
    public static String packListMessage(List<BaseMessage> data) {
        if(data == null || data.isEmpty()) {
            return null;
        }
        ChannelMessage channelMessage = new ChannelMessage<>();
        channelMessage.uid = uid;
        channelMessage.msgId = data.get(0).msgId;
        channelMessage.storageType = data.get(0).description.storageType;
        channelMessage.isSync = data.get(0).description.isSync ? 1 : 0;

        channelMessage.data = data;
        return new Gson().toJson(channelMessage);
    }

    public static String packMessage(BaseMessage data) {
        if(data == null) {
            return null;
        }
        ChannelMessage channelMessage = new ChannelMessage<>();
        channelMessage.uid = uid;
        channelMessage.msgId = data.msgId;
        channelMessage.storageType = data.description.storageType;
        channelMessage.isSync = data.description.isSync ? 1 : 0;
        channelMessage.data = Arrays.asList(data);
        return new Gson().toJson(channelMessage);
    }

    public static void setUid(String uid) {
        DataPacker.uid = uid;
    }
}
