/*
 * Carries the outcome of a broadcast: one overall success flag and the error messages gathered
 * from handlers. CMessageManager builds it with the list constructor, while the single-message
 * constructor backs the failed no-handlers result.
 */
package com.nornedor.audio.rt.component.core;

import java.util.ArrayList;
import java.util.List;

public class CBroadcastResult {
    private static final String MESSAGE_NO_ERROR = "No Error!";
    private static final String MESSAGE_NO_HANDLERS = "no handlers!!!";
    public boolean isSuccess;
    public List<String> errorMessages;

    public CBroadcastResult(boolean success, List<String> errorMessages) {
        this.isSuccess = success;
        this.errorMessages = errorMessages;
    }

    public CBroadcastResult(boolean success, String errorMessage) {
        this.isSuccess = success;
        this.errorMessages = new ArrayList<>(1);
        this.errorMessages.add(errorMessage);
    }

    public static CBroadcastResult createNoHandlersResult() {
        return new CBroadcastResult(false, MESSAGE_NO_HANDLERS);
    }

    @Override
    public String toString() {
        // A successful result prints the fixed no-error text even when the list holds messages,
        // which a synchronous broadcast always fills with one entry per handler.
        if (isSuccess) return MESSAGE_NO_ERROR;
        StringBuilder errorMessagesSb = new StringBuilder();
        errorMessagesSb.append("ErrorMessages:[");
        // Each message is followed by a semicolon, so messages a and b give
        // "ErrorMessages:[a;b;]".
        for (String errorMessage : errorMessages) {
            errorMessagesSb.append(errorMessage);
            errorMessagesSb.append(";");
        }
        errorMessagesSb.append("]");
        return errorMessagesSb.toString();
    }
}
