/*
 * Carries the uid and token sent with the "authenticate" event; toJson puts both under their Gson
 * names, and a null uid or token leaves that key out of the object.
 */
package com.nornedor.audio.rt.component.datachannel.socketio.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class LoginInfo {
    public static final String AUTH_EVENT = "authenticate";

    @SerializedName("uid")
    public String uid;

    @SerializedName("token")
    public String token;

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", this.uid);
            object.put("token", this.token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
