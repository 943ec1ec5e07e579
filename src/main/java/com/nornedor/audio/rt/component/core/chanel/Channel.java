/*
 * Declares the two lifecycle calls a channel offers: create and destroy.
 */
package com.nornedor.audio.rt.component.core.chanel;

public interface Channel {
    void create();
    void destroy();
}
