/*
 * Empty marker interface that ChannelEventListener extends; it declares no callbacks.
 */
package com.nornedor.audio.rt.component.datachannel.base;

public interface EventListener {}
