/*
 * Authenticator that accepts every login at once, calling onAuthSuccess synchronously without
 * checking the uid, token or room id.
 */
package com.nornedor.audio.rt.component.datachannel.local;

import com.nornedor.audio.rt.component.datachannel.base.AuthListener;
import com.nornedor.audio.rt.component.datachannel.base.Authenticator;

import java.lang.ref.WeakReference;

public class LocalAuthenticator implements Authenticator {
    private static WeakReference<LocalAuthenticator> authenticator;

    /**
     * Weakly held singleton: returns the existing instance while something still holds it
     * strongly, otherwise creates and records a new one.
     */
    public static LocalAuthenticator getInstance() {
        LocalAuthenticator instance = authenticator == null ? null : authenticator.get();
        if (instance == null) {
            instance = new LocalAuthenticator();
            authenticator = new WeakReference<>(instance);
        }
        return instance;
    }

    @Override
    public void login(String uid, String token, String roomId, AuthListener listener) {
        if (listener != null) {
            listener.onAuthSuccess();
        }
    }

    @Override
    public void quit() {
        // Clearing the static reference makes the next getInstance build a fresh instance.
        authenticator = null;
    }
}
