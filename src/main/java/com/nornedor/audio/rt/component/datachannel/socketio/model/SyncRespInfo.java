/*
 * Generic shape of a sync reply: the offset it answers, a payload of caller-chosen type T and a
 * next value, plus the key and encoding names used when reading it.
 */
package com.nornedor.audio.rt.component.datachannel.socketio.model;

import com.google.gson.annotations.SerializedName;

public class SyncRespInfo<T> {

    public static final String SYNC_EVENT = "sync";

    public static final String DATA = "data";

    public static final String OFFSET = "offset";

    public static final String NEXT = "next";

    public static final String ENCODING = "encoding";

    public static final String ENCODING_TYPE_GZIP = "gzip";

    @SerializedName("offset")
    public int offset;

    @SerializedName("data")
    public T data;

    @SerializedName("next")
    public int next;

}
