/*
 * Reserved ids that mark in-process core and error messages.
 */
package com.nornedor.audio.rt.component.core.message;

public interface InternalMessageType {

    interface Id {
        int INTERNAL_MSG_ID_CORE_MESSAGE = 0;
        int INTERNAL_MSG_ID_ERROR_MESSAGE = 1;

    }

}
