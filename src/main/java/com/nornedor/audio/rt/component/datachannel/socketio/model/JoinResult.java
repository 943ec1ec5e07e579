/*
 * Holds the numeric status answering the "join" event; toJson writes it under the same "status"
 * key that Gson uses, so either serializer yields matching JSON.
 */
package com.nornedor.audio.rt.component.datachannel.socketio.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class JoinResult {

    public static final String JOIN_EVENT = "join";

    @SerializedName("status")
    public int status;

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("status", this.status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

}
