/*
 * Names the socket.io event that signals this client was kicked out.
 */
package com.nornedor.audio.rt.component.datachannel.socketio.model;

public class KickoutInfo {

    public static final String KICKOUT_EVENT = "kickout";
}
