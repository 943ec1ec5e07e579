/*
 * Process-wide map from sequence numbers to message ids, with a listener handed to b_2.a at
 * construction that drops an entry once its message id is reported. monitor records a pair and
 * getMessageIdWithSeq looks one up.
 */
package com.nornedor.audio.rt.component.core;

import com.a.b.a.a.b_2;
import com.nornedor.audio.rt.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CMessageAckMonitor {
    private static final String TAG = "CMessageAckMonitor";
    private Map<Integer/*seq*/, String/*callId*/> ackSeqMap = new ConcurrentHashMap<>();

    private static class InstanceFactory {
        private static final CMessageAckMonitor instance = new CMessageAckMonitor();
    }

    public static CMessageAckMonitor getInstance() {
        return InstanceFactory.instance;
    }

    private CMessageAckMonitor() {
        b_2.a(messageId -> {
            for (Integer seq : ackSeqMap.keySet()) {
                // Only the first matching entry is removed, so one id stored under two seqs needs
                // two notifications.
                if (ackSeqMap.get(seq).equals(messageId)) {
                    ackSeqMap.remove(seq);
                    Logger.log(TAG, "remove seq:%d, callId:%s, size:%d", seq, messageId,
                            ackSeqMap.size());
                    return;
                }
            }
        });
    }

    public void clear() {
        ackSeqMap.clear();
    }

    public void monitor(int seq, String messageId) {
        Logger.log(TAG, "monitor: seq:%d, messageId(callId):%s", seq, messageId);
        ackSeqMap.put(seq, messageId);
    }

    public String getMessageIdWithSeq(int seq) {
        if (ackSeqMap.containsKey(seq)) {
            return ackSeqMap.get(seq);
        }
        // An unmonitored seq yields an empty string rather than null.
        return "";
    }
}
