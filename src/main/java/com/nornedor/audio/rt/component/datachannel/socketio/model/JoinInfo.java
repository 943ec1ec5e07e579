/*
 * Carries the room id for the socket.io "join" event; toJson builds an org.json object whose key
 * matches the Gson name, so both serializations agree.
 */
package com.nornedor.audio.rt.component.datachannel.socketio.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class JoinInfo {

    public static final String JOIN_EVENT = "join";

    @SerializedName("roomId")
    public String roomId;

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("roomId", this.roomId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

}
