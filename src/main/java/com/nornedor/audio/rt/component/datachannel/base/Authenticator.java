/*
 * Contract for signing a user into a room with a token, reporting the result through an
 * AuthListener, and leaving again.
 */
package com.nornedor.audio.rt.component.datachannel.base;

public interface Authenticator {
    void login(String uid, String token, String roomId, AuthListener listener);
    void quit();
}
