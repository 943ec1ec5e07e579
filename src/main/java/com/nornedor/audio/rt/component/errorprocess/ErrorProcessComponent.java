package com.nornedor.audio.rt.component.errorprocess;

import android.app.Activity;
import android.content.Context;

import com.nornedor.audio.rt.component.core.CComponent;
import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.core.message.ErrorMessage;
import com.nornedor.audio.rt.utils.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Turns ERROR and WARNING messages into UI events. It needs no setup, so it reports ready at once.
 */
public class ErrorProcessComponent extends CComponent {
    private static final String NAME = "ErrorProcessComponent";

    private Activity activity;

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
        setComponentReadyState(true);
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onReset() {
        // Reset has no state to clear, so readiness is restored immediately.
        setComponentReadyState(true);
    }

    @Override
    protected void onCall(CMessage message) {
        Logger.log(NAME, "messageId %s ", message.getMessageId());

        int messageType = message.getService();
        // Services that are not message types are skipped before valueOf is reached.
        if (CMessage.isMessage(messageType)) {
            switch (CMessage.MessageType.valueOf(messageType)) {
                case ERROR:
                    // The payload must be an ErrorMessage under "component_message", or the cast
                    // fails.
                    ErrorMessage errorMessage = (ErrorMessage) message.getParamItem("component_message");
                    processErrorMessage(errorMessage);
                    break;
                case WARNING:
                    ErrorMessage warnMessage = (ErrorMessage) message.getParamItem("component_message");
                    processWarnMessage(warnMessage);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected List<Integer> getSubscribedMessages() {
        // Keep in step with the cases onCall handles.
        return Arrays.asList(new Integer[]{CMessage.MessageType.ERROR.value(), CMessage.MessageType.WARNING.value()});
    }

    private void processErrorMessage(ErrorMessage message) {
        switch (message.errorType) {
            // Codes 300 to 304 all send the same UI event; the specific code is not passed on.
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
                reportDataChannelError(0);
                break;
            case 305:
                // kicked out of the data channel
                Logger.logd(NAME, "error DATA_CHANNEL_KICK_OUT_ERROR undeal1");
                // The UI event is posted through the Activity; without one, the kickout is only
                // logged.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The Activity may finish before the posted task runs, so its state is checked
                    // again on the UI thread.
                    if (activity.isFinishing()) {
                        return;
                    }
                    CMessageManager.sendUiEvent(230);
                });
                break;
            default:
                break;
        }
    }

    private void reportDataChannelError(int errorCode) {
        CMessageManager.sendUiEvent(210);
    }

    private void processWarnMessage(ErrorMessage message) {
        switch (message.errorType) {
            // Each warning code maps to one UI event; 306 to 308 also pass a text to
            // reportDataChannelWarning.
            case 306:
                String reconnecting = "reconnecting";
                reportDataChannelWarning(reconnecting);
                CMessageManager.sendUiEvent(208);
                break;
            case 307:
                String reconnected = "reconnected";
                reportDataChannelWarning(reconnected);
                CMessageManager.sendUiEvent(209);
                break;
            case 308:
                String authFailedMessage = "auth token failed, refresh token then";
                reportDataChannelWarning(authFailedMessage);
                CMessageManager.sendUiEvent(229);
                break;
            case 400:
                CMessageManager.sendUiEvent(600);
                break;
            default:
                break;
        }
    }

    private void reportDataChannelWarning(String warn) {

    }
}
