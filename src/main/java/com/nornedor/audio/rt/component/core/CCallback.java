/*
 * CMessageManager.sendAsync invokes this callback with the message it sent and the reply wrapped
 * as a CResult.
 */
package com.nornedor.audio.rt.component.core;

public interface CCallback {
    void onResult(CMessage message, CResult result);
}
