/*
 * Callbacks for a login outcome: success, a failure code, a rejected token, or being kicked out.
 */
package com.nornedor.audio.rt.component.datachannel.base;

public interface AuthListener {
    void onAuthSuccess();
    void onAuthFailure(int code);
    void onAuthTokenFailed();
    void onAuthKickOut();
}
