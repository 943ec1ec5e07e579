/*
 * Internal message that carries a component lifecycle command. build tags it with the core
 * internal id 0 and one of the Type codes.
 */
package com.nornedor.audio.rt.component.core.message;

public class CoreMessage extends BaseMessage {
    public int type;

    public static CoreMessage build(int type) {
        // Unlike BaseMessage.build, no seq is drawn from the shared counter, so seq stays 0.
        CoreMessage coreMessage = new CoreMessage();
        coreMessage.msgId = InternalMessageType.Id.INTERNAL_MSG_ID_CORE_MESSAGE;
        coreMessage.type = type;
        return coreMessage;
    }

    public interface Type {
        int COMPONENT_DESTROY = 0;
        int COMPONENT_CHECK_READY = 1;
        int COMPONENT_WAIT_READY = 2;
        int COMPONENT_RESET = 3;
    }
}
