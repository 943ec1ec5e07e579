/*
 * Holds the reply to the "authenticate" event: a numeric status and a text kept in the error
 * field.
 */
package com.nornedor.audio.rt.component.datachannel.socketio.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class LoginResult {
    public static final String AUTH_EVENT = "authenticate";

    @SerializedName("status")
    public int status;

    /**
     * Field name and JSON key differ: Gson and toJson both read and write this value as "data",
     * not "error".
     */
    @SerializedName("data")
    public String error;

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("status", this.status);
            object.put("data", this.error);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
