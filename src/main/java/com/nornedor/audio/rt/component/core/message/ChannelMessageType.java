/*
 * Holds the wire key strings, the numeric ids for audio, spectrum and MIDI events, and the ids
 * whose sends must wait for a remote acknowledgement. DataChannelComponent calls
 * Utils.isAckNeededType after each successful send to choose between answering at once and waiting
 * for an ack.
 */
package com.nornedor.audio.rt.component.core.message;

public interface ChannelMessageType {

    /**
     * While this array is empty, isAckNeededType returns false for every id.
     */
    int[] ackNeededMessages = new int[]{

    };

    interface Key {
        String KEY_SYNC = "0";
        String KEY_MSG_ID = "1";
        String KEY_USER_ID = "2";
        String KEY_DATA = "3";
        String KEY_SEQ = "4";
        String KEY_AUDIO = "5";
        String KEY_AUDIO_CONTENT = "6";
        String KEY_MIDI = "7";
        String KEY_AUDIO_SPEC_COL_LEN = "8";
        String KEY_AUDIO_SPEC_COL_NUM = "9";
        String KEY_STORAGE = "s";
    }

    interface Id {
        int MSG_ID_EVT_AUDIO_BEGIN = 4000;
        int MSG_ID_EVT_AUDIO = 4001;
        int MSG_ID_EVT_AUDIO_END = 4002;
        int MSG_ID_EVT_MIDI = 4003;
        int MSG_ID_EVT_AUDIO_SPEC_BEGIN = 4004;
        int MSG_ID_EVT_AUDIO_SPEC = 4005;
        int MSG_ID_EVT_AUDIO_SPEC_END = 4006;
        int MSG_ID_EVT_MIDI_TIMESTAMP = 5001;
    }

    class Utils {
        public static boolean isAckNeededType(int messageId) {
            // Linear scan, so the cost grows with the length of the list.
            for (int msgId : ackNeededMessages) {
                if (msgId == messageId) return true;
            }
            return false;
        }
    }
}
