package com.nornedor.audio.rt.component.datachannel.socketio.model;

import com.google.a.a.c_2;

import org.json.JSONObject;

public class LoginResult {
    public static final String AUTH_EVENT = "authenticate";

    @c_2(a = "status")
    public int status;

    /**
     * The wire key is "data", not "error"; toJson writes the same key, so keep both in step.
     */
    @c_2(a = "data")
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
