/*
 * Offline DataChannel that reports success without any network. create immediately fires
 * onJoinDataChannelSuccess on the listener, send only checks that the message is non-empty, and
 * authentication goes through the shared LocalAuthenticator.
 */
package com.nornedor.audio.rt.component.datachannel.local;

import android.content.Context;

import com.nornedor.audio.rt.component.datachannel.DataChannelComponent;
import com.nornedor.audio.rt.component.datachannel.base.Authenticator;
import com.nornedor.audio.rt.component.datachannel.base.DataChannel;

public class LocalDataChannel extends DataChannel {
    private static final String TAG = "LocalDataChannel";
    public LocalDataChannel(Context context) {
        super();
    }

    /**
     * Returns true for any non-empty message and false for null or empty; the reliable flag does
     * not change the result.
     */
    @Override
    public boolean send(String message, boolean reliable) {
        return message != null && !message.isEmpty();
    }

    @Override
    public DataChannelComponent.DataChannelType getType() {
        return DataChannelComponent.DataChannelType.LOCAL;
    }

    @Override
    public Authenticator getAuthenticator() {
        return LocalAuthenticator.getInstance();
    }

    /**
     * Calls back synchronously, so the listener must be set before create or the success is never
     * reported.
     */
    @Override
    public void create() {
        // 本地模式直接认为成功
        if (listener != null) {
            listener.onJoinDataChannelSuccess();
        }
    }

    @Override
    public void destroy() {
        // 无需处理
    }
}
