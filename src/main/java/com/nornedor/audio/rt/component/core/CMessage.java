/*
 * Holds one message addressed to a component: target component name, message id, integer service
 * and a string-keyed parameter map. MessageType lists service values with a lookup falling back to
 * UNKNOWN.
 */
package com.nornedor.audio.rt.component.core;

import java.util.HashMap;
import java.util.Map;

public class CMessage {
    private String componentId;
    private String messageId;
    private int service;
    private final Map<String, Object> params = new HashMap<>();

    public enum MessageType {

        UNKNOWN(-1), MIDI(20), MIDI_START_TIMESTAMP(40), REMOTE(100), REMOTE_LIST(101),
        /**
         * CORE and MAX_MESSAGE share 999, so valueOf(999) returns CORE, the first match in
         * declaration order.
         */
        WARNING(199), ERROR(200), CORE(999), MAX_MESSAGE(999),;
        MessageType(int v) {
            this.value = v;
        }

        private int value;
        public int value() {
            return value;
        }

        public static MessageType valueOf(int v) {
            for (MessageType value : MessageType.values()) {
                if (value.value() == v) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

    public CMessage(String componentId) {
        this.componentId = componentId;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setService(int service) {
        this.service = service;
    }

    public int getService() {
        return service;
    }

    public void addParam(String key, Object value) {
        this.params.put(key, value);
    }

    public void addParams(Map<String, Object> params) {
        if (params != null) {
            for (String key : params.keySet()) {
                // Entries are copied one by one; an existing key is overwritten, and a null map
                // adds nothing.
                this.addParam(key, params.get(key));
            }
        }
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public <T> T getParamItem(String key, T defaultValue) {
        T item = getParamItem(key);
        if (item == null) {
            return defaultValue;
        }
        return item;
    }

    public <T> T getParamItem(String key) {
        try {
            // The cast is unchecked, so a value of another type comes back as is and fails only
            // where the caller uses it as T; a missing key gives null.
            return (T) params.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isMessage(int value) {
        // Accepts 0 through 999 inclusive: -1 and 1000 are rejected.
        return value > MessageType.UNKNOWN.value() && value <= MessageType.MAX_MESSAGE.value();
    }
}
