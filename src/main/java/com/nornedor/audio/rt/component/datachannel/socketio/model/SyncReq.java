/*
 * Describes a sync request with a start offset and an encoding name; isSyncReq treats any non-null
 * JSON body holding an "offset" key as such a request.
 */
package com.nornedor.audio.rt.component.datachannel.socketio.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class SyncReq {

    public static final String SYNC_REQ = "sync";

    public static final String OFFSET = "offset";

    public static final String ENCODING_TYPE_GZIP = "gzip";

    @SerializedName("offset")
    public int offset;

    @SerializedName("encoding")
    public String encoding;

    public static final boolean isSyncReq(JSONObject body) {
        return body != null && body.has(OFFSET);

    }

}
