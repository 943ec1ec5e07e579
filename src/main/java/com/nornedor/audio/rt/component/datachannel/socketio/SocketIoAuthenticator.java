/*
 * Keeps one shared authenticator behind a weak reference and passes login through to the Socket.IO
 * data channel it was built with. Calling quit drops the shared instance, so the next getInstance
 * builds a new one and binds it to the channel passed then.
 */
package com.nornedor.audio.rt.component.datachannel.socketio;

import com.nornedor.audio.rt.component.datachannel.base.AuthListener;
import com.nornedor.audio.rt.component.datachannel.base.Authenticator;

import java.lang.ref.WeakReference;

public class SocketIoAuthenticator implements Authenticator {
    private static final String TAG = "SocketIoAuthenticator";
    private static WeakReference<SocketIoAuthenticator> authenticator;
    private static AuthListener authListener;
    private static SocketIoDataChannel dataChannel;

    /**
     * The channel argument is stored only when a new instance is built. While an earlier instance
     * is still reachable, a different channel passed here is ignored.
     */
    public static SocketIoAuthenticator getInstance(SocketIoDataChannel channel) {
        SocketIoAuthenticator instance = authenticator == null ? null : authenticator.get();
        if (instance == null) {
            instance = new SocketIoAuthenticator();
            authenticator = new WeakReference<>(instance);
            dataChannel = channel;
        }
        return instance;
    }

    /**
     * 登 陆
     */
    public void login(String uid, String token, String roomId, AuthListener authListener) {
        // This writes the static field, so the most recent listener is shared by every instance.
        this.authListener = authListener;
        dataChannel.login(uid, token, roomId, this.authListener);
    }

    public void quit() {
        authListener = null;
        authenticator = null;
    }
}
