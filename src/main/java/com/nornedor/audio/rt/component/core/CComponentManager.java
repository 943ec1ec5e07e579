/*
 * Keeps a static registry from message type values to the names of subscribed components and
 * drives component lifecycle through core broadcasts. Registering and unregistering update the
 * registry from each component's getAllSubscribedMessages and also pass the component to a_2.
 * CMessageManager reads the registry to pick broadcast targets; the check, wait, destroy and reset
 * helpers send a CoreMessage under COMPONENT_MESSAGE to every CORE subscriber, which
 * CComponent.onCall answers.
 */
package com.nornedor.audio.rt.component.core;

import com.a.b.a.a.a_2;
import com.a.b.a.a.h;
import com.nornedor.audio.rt.component.core.message.CoreMessage;
import com.nornedor.audio.rt.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CComponentManager {
    /**
     * Keyed by MessageType value; each registration adds the name once, so registering a component
     * twice lists it twice.
     */
    private static ConcurrentHashMap<Integer, CopyOnWriteArrayList<String>> messageHandlers = new ConcurrentHashMap<>();

    public static void registerComponent(CComponent component) {
        registerMessageHandler(component);
        a_2.a(component);
    }

    public static void unregisterComponent(CComponent component) {
        unregisterMessageHandler(component);
        a_2.b(component);
    }

    public static boolean isMessageHandler(CMessage.MessageType messageType, String componentName) {
        // True only when a_2.b accepts the name and the name is listed under the type.
        if (a_2.b(componentName)) {
            CopyOnWriteArrayList<String> componentNames = messageHandlers.get(messageType.value());
            if (componentNames != null) {
                return componentNames.contains(componentName);
            }
        }
        return false;
    }

    public static CopyOnWriteArrayList<String> getMessageHandlers(CMessage.MessageType messageType) {
        // Returns the live list, or null when no component subscribes to the type.
        return messageHandlers.get(messageType.value());
    }

    public static boolean checkAllComponentsReady() {
        Map<String, Object> params = new HashMap<>();
        params.put(CMessageParam.COMPONENT_MESSAGE, CoreMessage.build(CoreMessage.Type.COMPONENT_CHECK_READY));
        CBroadcastResult result = CMessageManager.broadcast(CMessage.MessageType.CORE, params);
        // False if any CORE subscriber is not ready or none is registered; e.g. A ready and B not
        // gives false.
        return result.isSuccess;
    }

    public static void waitAllComponentsReady(CBroadcastCallback callback, long timeout) {
        Map<String, Object> params = new HashMap<>();
        params.put(CMessageParam.COMPONENT_MESSAGE, CoreMessage.build(CoreMessage.Type.COMPONENT_WAIT_READY));
        // The callback gets one merged result after every CORE subscriber answers; each request
        // carries this timeout.
        CMessageManager.broadcastAsync(CMessage.MessageType.CORE, params, callback, timeout);
    }

    public static void destroyAllComponents() {
        Map<String, Object> params = new HashMap<>();
        params.put(CMessageParam.COMPONENT_MESSAGE, CoreMessage.build(CoreMessage.Type.COMPONENT_DESTROY));
        // The result is discarded; each component clears readiness, runs onDestroy and replies.
        CMessageManager.broadcast(CMessage.MessageType.CORE, params);
    }

    public static void resetAllComponents() {
        Map<String, Object> params = new HashMap<>();
        params.put(CMessageParam.COMPONENT_MESSAGE, CoreMessage.build(CoreMessage.Type.COMPONENT_RESET));
        CMessageManager.broadcast(CMessage.MessageType.CORE, params);
    }

    public static void threadPool(Runnable runnable) {
        h.a(runnable);
    }

    private static void registerMessageHandler(CComponent component) {
        if (component == null) {
            return;
        }
        List<Integer> messages = component.getAllSubscribedMessages();
        if (messages == null) {
            return;
        }
        for (Integer message : messages) {
            Logger.log("CMessageManager:", "register: " + component.getName() + " type: " + message);
            // The list is created on the first subscriber of a type, once even when two register
            // at the same time.
            CopyOnWriteArrayList<String> componentNames = messageHandlers.computeIfAbsent(message, k -> new CopyOnWriteArrayList<>());
            componentNames.add(component.getName());
        }
    }

    private static void unregisterMessageHandler(CComponent component) {
        if (component == null) {
            return;
        }
        // Relies on getAllSubscribedMessages returning the same ids as at registration; ids
        // changed since then leave or miss entries.
        List<Integer> messages = component.getAllSubscribedMessages();
        if (messages == null) {
            return;
        }
        for (Integer message : messages) {
            CopyOnWriteArrayList<String> componentNames = messageHandlers.get(message);
            if (componentNames != null) {
                componentNames.remove(component.getName());
                // An emptied list is removed, so broadcasts for that type report no handlers
                // instead of succeeding with nothing sent.
                if (componentNames.size() == 0) {
                    messageHandlers.remove(message);
                } else {
                    messageHandlers.replace(message, componentNames);
                }
            }
        }
    }
}
