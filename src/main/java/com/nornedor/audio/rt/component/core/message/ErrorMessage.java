/*
 * Internal message that reports a data channel or sound problem. build tags it with internal id 1
 * and stores a category from Type and a number in errorCode. The data channel classes put these
 * into params and broadcast them as ERROR or WARNING messages.
 */
package com.nornedor.audio.rt.component.core.message;

public class ErrorMessage extends BaseMessage {

    public int errorType;
    /**
     * Holds either a Code constant or a raw error number passed up by a callback, as in
     * onAuthFailure and onJoinDataChannelFailure.
     */
    public int errorCode;

    public static ErrorMessage build(int errorType, int errorCode) {
        // No seq is taken from the shared counter here, so seq stays 0 and description keeps its
        // defaults.
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.msgId = InternalMessageType.Id.INTERNAL_MSG_ID_ERROR_MESSAGE;
        errorMessage.errorType = errorType;
        errorMessage.errorCode = errorCode;
        return errorMessage;
    }

    public interface Type {
        // data channel errors and warnings
        int DATA_CHANNEL_AUTH_ERROR = 300;
        int DATA_CHANNEL_CREATE_ERROR = 301;
        int DATA_CHANNEL_UNKNOWN_ERROR = 302;
        int DATA_CHANNEL_DISCONNECTED_ERROR = 303;
        int DATA_CHANNEL_JOIN_ERROR = 304;
        int DATA_CHANNEL_KICK_OUT_ERROR = 305;
        int DATA_CHANNEL_RECONNECTING_WARNING = 306;
        int DATA_CHANNEL_RECONNECTED_WARNING = 307;
        int DATA_CHANNEL_AUTH_TOKEN_FAILED_WARNING = 308;

        // snd performance warning
        int SND_BAD_PERFORMANCE_WARNING = 400;
    }

    public interface Code {
        // data channel error code
        int ERROR_CODE_DATA_CHANNEL_UNKNOWN = 1000;
        int ERROR_CODE_DATA_CHANNEL_TOKEN_FAILED = 1001;
        int ERROR_CODE_DATA_CHANNEL_KICK_OUT = 1002;
        int ERROR_CODE_DATA_CHANNEL_RECONNECT_FAILED = 1003;

        // snd bad performance warning
        int ERROR_CODE_SND_BAD_PERFORMANCE = 2000;
    }

}
