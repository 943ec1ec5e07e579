/*
 * Listener that turns data channel events into component traffic. Reconnect events become WARNING
 * broadcasts, and failures become ERROR broadcasts carrying ErrorMessage objects. Join results
 * answer the pending login call whose id DataChannelComponent stored through setMessageId before
 * the channel was created. MIDI events are rebroadcast with their type and raw data.
 */
package com.nornedor.audio.rt.component.datachannel;

import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.core.CMessageParam;
import com.nornedor.audio.rt.component.core.message.ErrorMessage;
import com.nornedor.audio.rt.component.datachannel.base.ChannelEventListener;
import com.nornedor.audio.rt.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class DataChannelEventManager implements ChannelEventListener {

    private final static String TAG = "DataChannelEventManager";

    /**
     * Id of the login call to answer on join. It stays null until setMessageId and remains set
     * after a join result, so a later join answers the same id again.
     */
    String messageId;

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public void onDataChannelConnected() {
        // Connecting alone does not answer the login; that waits for the join result.
        Logger.log(TAG, "onDataChannelConnected");
    }

    @Override
    public void onDataChannelReconnecting() {
        Logger.log(TAG, "onDataChannelReconnecting");
        Map<String, Object> params = new HashMap<>();
        // No code comes with a reconnect event, so the generic unknown code is used.
        params.put(CMessageParam.COMPONENT_MESSAGE, ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_RECONNECTING_WARNING, ErrorMessage.Code.ERROR_CODE_DATA_CHANNEL_UNKNOWN));
        CMessageManager.broadcast(CMessage.MessageType.WARNING, params);
    }

    @Override
    public void onDataChannelReconnected() {
        Logger.log(TAG, "onDataChannelReconnected");
        Map<String, Object> params = new HashMap<>();
        params.put(CMessageParam.COMPONENT_MESSAGE, ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_RECONNECTED_WARNING, ErrorMessage.Code.ERROR_CODE_DATA_CHANNEL_UNKNOWN));
        CMessageManager.broadcast(CMessage.MessageType.WARNING, params);
    }

    @Override
    public void onDataChannelDisconnected(String reason) {
        Logger.log(TAG, "onDataChannelDisconnected");
        Map<String, Object> params = new HashMap<>();
        // The reason text is not forwarded; receivers get only the generic unknown code.
        params.put(CMessageParam.COMPONENT_MESSAGE, ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_DISCONNECTED_ERROR, ErrorMessage.Code.ERROR_CODE_DATA_CHANNEL_UNKNOWN));
        CMessageManager.broadcast(CMessage.MessageType.ERROR, params);
    }

    @Override
    public void onDataChannelError(String key, int error) {
        Logger.log(TAG, "onDataChannelError");
        Map<String, Object> params = new HashMap<>();
        // The channel's own error number becomes the code, and key is dropped.
        params.put(CMessageParam.COMPONENT_MESSAGE, ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_UNKNOWN_ERROR, error));
        CMessageManager.broadcast(CMessage.MessageType.ERROR, params);
    }

    @Override
    public void onDataChannelNetworkStatusChange(String key, int status) {
        // Status changes are only logged and never reach other components.
        Logger.log(TAG, "onDataChannelNetworkStatusChange");
    }

    @Override
    public void onCreateDataChannelFailure(int error) {
        Logger.log(TAG, "onCreateDataChannelFailure");
        Map<String, Object> params = new HashMap<>();
        // The pending login call is not answered here, only broadcast to listeners.
        params.put(CMessageParam.COMPONENT_MESSAGE, ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_CREATE_ERROR, error));
        CMessageManager.broadcast(CMessage.MessageType.ERROR, params);
    }

    @Override
    public void onJoinDataChannelSuccess() {
        Logger.log(TAG, "onJoinDataChannelSuccess");
        if (messageId != null) CMessageManager.sendResult(messageId, true, "onJoinDataChannelSuccess");
    }

    @Override
    public void onJoinDataChannelFailure(int error, String message) {
        Logger.log(TAG, "onJoinDataChannelFailure");
        // The channel's failure text becomes the call result; the error number goes out in the
        // broadcast.
        if (messageId != null) CMessageManager.sendResult(messageId, false, message);
        Map<String, Object> params = new HashMap<>();
        params.put(CMessageParam.COMPONENT_MESSAGE, ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_JOIN_ERROR, error));
        CMessageManager.broadcast(CMessage.MessageType.ERROR, params);
    }

    @Override
    public void onEvtMidi(int type, String data) {
        Map<String, Object> params = new HashMap<>();
        // The event type goes under MESSAGE_ID_KEY and the data string is passed on unparsed, so
        // receivers decode it themselves.
        params.put(CMessageParam.MESSAGE_ID_KEY, type);
        params.put(CMessageParam.MESSAGE_DATA, data);
        CMessageManager.broadcast(CMessage.MessageType.MIDI, params);
    }
}
