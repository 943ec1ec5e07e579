/*
 * Listens for ERROR and WARNING component messages and turns each into a UI event through
 * CMessageManager. onCall pulls the ErrorMessage out of the message params and hands it to a
 * handler for its kind; data channel failures collapse into one disconnected event, warnings map
 * one to one, and a kick-out is posted on the activity's UI thread. The component marks itself
 * ready on init and on reset, and holds no other state besides the activity.
 */
package com.nornedor.audio.rt.component.errorprocess;

import android.app.Activity;
import android.content.Context;

import com.nornedor.audio.rt.component.core.CComponent;
import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.core.CMessageParam;
import com.nornedor.audio.rt.component.core.message.ErrorMessage;
import com.nornedor.audio.rt.utils.Logger;

import java.util.Arrays;
import java.util.List;

public class ErrorProcessComponent extends CComponent {
    private static final String NAME = "ErrorProcessComponent";

    /**
     * Set only by the Context constructor; it stays null with the no-argument constructor, and
     * then kick-outs are logged but raise no UI event.
     */
    private Activity activity;

    /**
     * The context must be an Activity, since the cast throws ClassCastException otherwise.
     */
    public ErrorProcessComponent(Context activity) {
        this.activity = (Activity) activity;
    }

    public ErrorProcessComponent() {
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void init() {
        // Ready as soon as created, since it needs no setup before handling messages.
        setComponentReadyState(true);
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onReset() {
        // Reset only restores the ready flag; the activity is kept.
        setComponentReadyState(true);
    }

    @Override
    protected void onCall(CMessage message) {
        Logger.log(NAME, "messageId %s ", message.getMessageId());

        int messageType = message.getService();
        // Only service ids that isMessage accepts are passed to valueOf; others are ignored.
        if (CMessage.isMessage(messageType)) {
            switch (CMessage.MessageType.valueOf(messageType)) {
                case ERROR:
                    ErrorMessage errorMessage = message.getParamItem(CMessageParam.COMPONENT_MESSAGE);
                    processErrorMessage(errorMessage);
                    break;
                case WARNING:
                    ErrorMessage warnMessage = message.getParamItem(CMessageParam.COMPONENT_MESSAGE);
                    processWarnMessage(warnMessage);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected List<Integer> getSubscribedMessages() {
        // Subscribes to exactly the two types that onCall handles.
        return Arrays.asList(CMessage.MessageType.ERROR.value(), CMessage.MessageType.WARNING.value());
    }

    private void processErrorMessage(ErrorMessage message) {
        switch (message.errorType) {
            // All five data channel failures end in the same
            // UI_EVENT_TYPE_DATA_CHANNEL_DISCONNECTED event.
            case ErrorMessage.Type.DATA_CHANNEL_AUTH_ERROR:
            case ErrorMessage.Type.DATA_CHANNEL_CREATE_ERROR:
            case ErrorMessage.Type.DATA_CHANNEL_UNKNOWN_ERROR:
            case ErrorMessage.Type.DATA_CHANNEL_DISCONNECTED_ERROR:
            case ErrorMessage.Type.DATA_CHANNEL_JOIN_ERROR:
                reportDataChannelError(0);
                break;
            case ErrorMessage.Type.DATA_CHANNEL_KICK_OUT_ERROR:
                // kicked out of the data channel
                Logger.logd(NAME, "error DATA_CHANNEL_KICK_OUT_ERROR undeal1");
                if (activity == null) {
                    return;
                }
                // The UI event is sent from the UI thread, and skipped if the activity is already
                // finishing by the time the runnable runs.
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing()) {
                        return;
                    }
                    CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_EXIT_KICK_OUT);
                });
                break;
            default:
                break;
        }
    }

    private void reportDataChannelError(int errorCode) {
        CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_DATA_CHANNEL_DISCONNECTED);
    }

    private void processWarnMessage(ErrorMessage message) {
        switch (message.errorType) {
            // Each warning maps to its own UI event; bad sound performance skips the warning
            // report step.
            case ErrorMessage.Type.DATA_CHANNEL_RECONNECTING_WARNING:
                reportDataChannelWarning("reconnecting");
                CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_DATA_CHANNEL_RECONNECTING);
                break;
            case ErrorMessage.Type.DATA_CHANNEL_RECONNECTED_WARNING:
                reportDataChannelWarning("reconnected");
                CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_DATA_CHANNEL_RECONNECTED);
                break;
            case ErrorMessage.Type.DATA_CHANNEL_AUTH_TOKEN_FAILED_WARNING:
                reportDataChannelWarning("auth token failed, refresh token then");
                CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_DATA_CHANNEL_AUTH_TOKEN_FAILED);
                break;
            case ErrorMessage.Type.SND_BAD_PERFORMANCE_WARNING:
                CMessageManager.sendUiEvent(CMessageParam.UiEvent.UI_EVENT_TYPE_SND_BAD_PERFORMANCE);
                break;
            default:
                break;
        }
    }

    private void reportDataChannelWarning(String warn) {

    }
}
