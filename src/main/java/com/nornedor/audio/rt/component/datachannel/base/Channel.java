/*
 * Lifecycle contract for a channel: create brings it up and destroy releases it.
 */
package com.nornedor.audio.rt.component.datachannel.base;

public interface Channel {
    void create();
    void destroy();
}
