/*
 * Callbacks a data channel raises: join success or failure, creation failure, errors tied to a
 * consumer id, disconnect, reconnect and connect transitions, network status changes, and MIDI
 * events carrying a type and message text.
 */
package com.nornedor.audio.rt.component.datachannel.base;

public interface ChannelEventListener extends EventListener {
    void onJoinDataChannelSuccess();
    void onJoinDataChannelFailure(int errorCode, String errorMsg);
    void onCreateDataChannelFailure(int errorCode);
    void onDataChannelError(String consumerId, int errorCode);
    void onDataChannelDisconnected(String reason);
    void onDataChannelReconnecting();
    void onDataChannelReconnected();
    void onDataChannelConnected();
    void onDataChannelNetworkStatusChange(String networkType, int status);
    void onEvtMidi(int type, String message);
}
