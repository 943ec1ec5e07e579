/*
 * Receives the merged CBroadcastResult once an asynchronous broadcast has collected every reply.
 */
package com.nornedor.audio.rt.component.core;

public interface CBroadcastCallback {
    void onResult(CBroadcastResult result);
}
