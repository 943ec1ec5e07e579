/*
 * Names the socket.io "system" event; the class holds no data.
 */
package com.nornedor.audio.rt.component.datachannel.socketio.model;

public class SystemInfo {

    public static final String SYSTEM_EVENT = "system";

}
