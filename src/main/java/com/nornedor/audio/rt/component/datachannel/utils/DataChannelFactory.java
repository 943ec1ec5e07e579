package com.nornedor.audio.rt.component.datachannel.utils;

import android.content.Context;

import com.nornedor.audio.rt.component.datachannel.DataChannelComponent;
import com.nornedor.audio.rt.component.datachannel.base.DataChannel;
import com.nornedor.audio.rt.component.datachannel.local.LocalDataChannel;
import com.nornedor.audio.rt.component.datachannel.socketio.SocketIoDataChannel;

public class DataChannelFactory {

    private DataChannelFactory() {
    }

    /**
     * Any type other than LOCAL yields a socket.io channel. LOCAL uses only the context; the other
     * path ignores the context and uses url, path and ssid.
     */
    public static synchronized DataChannel createDataChannel(DataChannelComponent.DataChannelType type, String url, String path, String ssid, Context context) {
        DataChannel dataChannel;

        if(type == DataChannelComponent.DataChannelType.LOCAL) {
            dataChannel =  new LocalDataChannel(context);
        }  else {
            dataChannel = new SocketIoDataChannel(url, path, ssid);
        }
        return dataChannel;
    }
}
