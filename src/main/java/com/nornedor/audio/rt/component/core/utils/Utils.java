/*
 * Shared sequence counter plus helpers for acknowledgements. sendAckToRemote broadcasts a REMOTE
 * message that echoes a received id and seq. sendResultForLocalWaiting completes the local call
 * that CMessageAckMonitor paired with a seq.
 */
package com.nornedor.audio.rt.component.core.utils;

import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.component.core.CMessageAckMonitor;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.core.CMessageParam;
import com.nornedor.audio.rt.component.core.message.BaseMessage;
import com.nornedor.audio.rt.component.core.message.ChannelMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {

    /**
     * BaseMessage.build reads and increments this counter; DataChannelComponent reads its current
     * value to key the ack waits.
     */
    public static AtomicInteger seq = new AtomicInteger(0);

    public static void sendAckToRemote(int msgId, int seq) {
        BaseMessage baseMessage = BaseMessage.build(msgId, ChannelMessage.STORAGE_TYPE_IGNORE, false);
        // This overwrites the fresh seq that build just drew, so the ack carries the sender's seq
        // while the counter still moves forward by one.
        baseMessage.seq = seq;
        Map<String, Object> params = new HashMap<>();
        params.put(CMessageParam.COMPONENT_MESSAGE, baseMessage);
        CMessageManager.broadcastAsync(CMessage.MessageType.REMOTE, params);
    }

    public static void sendResultForLocalWaiting(int seq) {
        CMessageManager.sendResult(CMessageAckMonitor.getInstance().getMessageIdWithSeq(seq), true, "success");
    }
}
