/*
 * Abstract base that joins a Channel lifecycle with sending, an Authenticator and a type tag.
 * Subclasses report lifecycle events through the listener stored by setChannelEventListener.
 */
package com.nornedor.audio.rt.component.datachannel.base;

import com.nornedor.audio.rt.component.datachannel.DataChannelComponent;

public abstract class DataChannel implements Channel{
    protected ChannelEventListener listener;
    protected DataChannel() {}

    public void setChannelEventListener(ChannelEventListener listener) {
        this.listener = listener;
    }

    public abstract Authenticator getAuthenticator();
    public abstract DataChannelComponent.DataChannelType getType();
    public abstract boolean send(String message, boolean reliable);
}
