/*
 * Reads incoming channel JSON and routes it to a ChannelEventListener by its message id; both
 * entry points are synchronized on the class, so parses run one at a time.
 */
package com.nornedor.audio.rt.component.datachannel.utils;

import com.nornedor.audio.rt.component.core.message.ChannelMessageType;
import com.nornedor.audio.rt.component.datachannel.base.ChannelEventListener;

import org.json.JSONObject;

public class DataParser {

    private static final String TAG = "DataParser";

    private static final int SYNC_MESSAGE_FLAG = 1;

    private static int syncOffset = 0;

    public static synchronized void parse(JSONObject sourceData, String channel, ChannelEventListener listener, String uid) {

        if (sourceData == null) {
            return;
        }

        // Converted before the switch so the listener receives the raw JSON text.
        String dataString = sourceData.toString();
        // Stays 0 when the id key is missing or not an int, which falls to the default case and
        // drops the message.
        int service = 0;
        try {
            service = sourceData.getInt(ChannelMessageType.Key.KEY_MSG_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only MIDI events (service 4003) are forwarded to the listener
        switch (service) {
            case ChannelMessageType.Id.MSG_ID_EVT_MIDI:
                listener.onEvtMidi(service, dataString);
                break;
            default:
                break;
        }
    }

    public static synchronized void parseSyncResp(JSONObject sourceData, String channel, ChannelEventListener listener) {

    }

}
