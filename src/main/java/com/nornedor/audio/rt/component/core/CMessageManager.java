/*
 * Sends messages to components and gathers their replies. send and sendAsync build a request
 * through the a_2 chain from a CMessage's target, service and params, wrapping the reply in a
 * CResult; sendResult is how a component answers a message id. broadcast and broadcastAsync look
 * up a type's subscribers in CComponentManager and send each its own message, in turn or
 * asynchronously with an AsyncBroadcastHelper merging replies. A static listener relays UI events.
 */
package com.nornedor.audio.rt.component.core;

import android.util.Log;

import com.a.b.a.a.a_2;
import com.a.b.a.a.c_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CMessageManager {
    private static final long DEFAULT_ASYNC_TIMEOUT = 2000L;
    private static final String TAG = "CMessageManager";
    /**
     * Touched only in synchronized static methods, so the listener runs holding the class lock and
     * blocks other UI event calls until it returns.
     */
    private static UiEventListener listener = null;

    /**
     * UI向SDK发送事件消息
     *
     * @param listener 监听消息
     */
    public static synchronized void setUiEventListener(UiEventListener listener) {
        CMessageManager.listener = listener;
    }

    /**
     * UI发送事件消息，若{@code setUiEventListener}直接发送
     *
     * @param eventType 事件类型，业务自己约定
     * @param data  事件数据
     */
    public static synchronized void sendUiEvent(int eventType, Object data) {
        // With no listener set, the event is dropped.
        if (listener != null) {
            listener.onUiEvent(eventType, data);
        }
    }

    /**
     * 如上，直接无参数发送
     *
     * @param eventType 事件类型
     */
    public static synchronized void sendUiEvent(int eventType) {
        sendUiEvent(eventType, null);
    }

    /**
     * UI事件约定
     */
    public interface UiEventListener {
        void onUiEvent(int eventType, Object data);
    }

    /**
     * 生成新的消息对象，后续流程直接发送，而不用在调用再反复构造
     *
     * @param componentId Component名字，消息发到的地方
     * @return 新生成的消息
     */
    public static CMessage obtainMessage(String componentId) {
        return new CMessage(componentId);
    }

    /**
     * 同步方式发送消息，就卡在这里等返回，Component方面要尽量快的处理
     *
     * @param message 要发送的消息
     * @return 当前消息的处理结果
     */
    public static CResult send(CMessage message) {
        c_2 rst = a_2.a(message.getComponentId())
                .a("" + message.getService())
                .b(message.getParams())
                .c()
                .q();
        return new CResult(rst);
    }

    /**
     * 异步发消息
     *
     * @param message   要发送的消息
     * @param callback  处理结果回调
     * @param timeoutMs 超时时间
     * @return 当前消息的id, 可用于匹配消息请求和回调
     */
    public static String sendAsync(CMessage message, CCallback callback, long timeoutMs) {
        return a_2.a(message.getComponentId())
                .a("" + message.getService()) // Message.service 就是 a_2.service
                .b(message.getParams())
                .a(timeoutMs)
                .c()
                .a((id, rst) -> {
                    if (callback != null) {
                        callback.onResult(message, new CResult(rst));
                    }
                });
    }

    /**
     * {@code sendAsync(CMessage, CCallback, long)}, 使用默认超时时间2000ms
     *
     * @param message  要发送的消息
     * @param callback 处理结果回调
     * @return 当前消息的id, 可用于匹配消息请求和回调
     */
    public static String sendAsync(CMessage message, CCallback callback) {
        return sendAsync(message, callback, DEFAULT_ASYNC_TIMEOUT);
    }

    /**
     * Component方调用，回复消息的处理结果
     * @param messageId 当前消息的id
     * @param isSuccess 是否处理成功
     * @param componentName 消息处理方
     */
    public static void sendResult(String messageId, boolean isSuccess, String componentName) {
        if (isSuccess) {
            // Success and failure use different c_2.a overloads; both carry the component name.
            a_2.a(messageId, c_2.a("info", componentName));
        } else {
            a_2.a(messageId, c_2.a(componentName));
        }
    }

    /**
     * 同步广播消息，都是本地调用，所以等待回复结果也不会耗时很长
     *
     * @param messageType  消息类型
     * @param payloadMap 消息参数
     * @return 消息处理结果，{@code CBroadcastResult}
     */
    public static CBroadcastResult broadcast(CMessage.MessageType messageType, Map<String, Object> payloadMap) {
        CopyOnWriteArrayList<String> handlers = CComponentManager.getMessageHandlers(messageType);
        // No subscribers gives a failed no-handlers result without sending anything.
        if (handlers == null) {
            return CBroadcastResult.createNoHandlersResult();
        }
        boolean isSuccess = true;
        List<String> errorMessages = new ArrayList<>(handlers.size());
        // Iterates a snapshot of the copy-on-write list, so components registering or leaving
        // meanwhile don't disturb the loop.
        for (String cName : handlers) {
            CMessage m = obtainMessage(cName);
            m.setService(messageType.value());
            // Each handler gets its own message, but the payload values are shared.
            m.addParams(payloadMap);

            CResult rst = send(m);
            if (!rst.isSuccess()) {
                isSuccess = false;
            }
            // Every handler's message is recorded, successes included; e.g. with A and B where
            // only B fails, isSuccess is false and the list holds two entries in handler order.
            errorMessages.add(rst.getErrorMessage());
        }
        return new CBroadcastResult(isSuccess, errorMessages);
    }

    /**
     * 异步发送消息
     *
     * @param messageType  消息类型
     * @param payloadMap 消息参数
     * @param callback   消息处理结果回调
     * @param timeoutMs  超时时间
     */
    public static void broadcastAsync(CMessage.MessageType messageType, Map<String, Object> payloadMap, CBroadcastCallback callback, long timeoutMs) {
        CopyOnWriteArrayList<String> handlers = CComponentManager.getMessageHandlers(messageType);
        if (callback == null) {
            // A null callback becomes a logging one, so the helper always has a target for the
            // merged result.
            callback = result -> Log.d(TAG, "broadcastAsync: got result:" + result.toString());
        }
        if (handlers == null) {
            callback.onResult(CBroadcastResult.createNoHandlersResult());
            return;
        }
        AsyncBroadcastHelper helper = new AsyncBroadcastHelper(callback, handlers.size());
        for (String cName : handlers) {
            CMessage m = obtainMessage(cName);
            m.setService(messageType.value());
            m.addParams(payloadMap);
            sendAsync(m, helper.createChildCallback(), timeoutMs);
        }
    }

    /**
     * 异步发送消息, 默认超时时间
     *
     * @param messageType  消息类型
     * @param payloadMap 消息参数
     * @param callback   处理结果回调
     */
    public static void broadcastAsync(CMessage.MessageType messageType, Map<String, Object> payloadMap, CBroadcastCallback callback) {
        broadcastAsync(messageType, payloadMap, callback, DEFAULT_ASYNC_TIMEOUT);
    }

    /**
     * 异步发送消息, 默认回调结果，超时时间
     *
     * @param messageType  消息类型
     * @param payloadMap 消息参数
     */
    public static void broadcastAsync(CMessage.MessageType messageType, Map<String, Object> payloadMap) {
        // no callback
        broadcastAsync(messageType, payloadMap, null);
    }

    /**
     * 异步广播消息回调聚合类，所有消息处理回调都发完回来了，再给callback 发一个通知
     */
    private static class AsyncBroadcastHelper {
        private volatile CBroadcastCallback broadcastCallback;
        /**
         * Starts at the handler count; each child callback decrements it once.
         */
        private volatile AtomicInteger callbacksNum = new AtomicInteger(0);
        /**
         * Synchronized so concurrent child callbacks can append; only failures are recorded,
         * unlike the synchronous broadcast.
         */
        private volatile List<String> errorMessages = Collections.synchronizedList(new LinkedList<>());
        /**
         * Only ever goes from true to false, so one failing handler fails the whole result.
         */
        private volatile boolean isSuccess = true;

        AsyncBroadcastHelper(CBroadcastCallback callback, int size) {
            if (callback == null) {
                return;
            }
            this.broadcastCallback = callback;
            this.callbacksNum.set(size);
        }

        CCallback createChildCallback() {
            if (broadcastCallback == null) {
                // With no callback, null is returned and sendAsync discards each reply.
                return null;
            }
            return (m, result) -> {
                if (!result.isSuccess()) {
                    errorMessages.add(result.getErrorMessage());
                    isSuccess = false;
                }
                // Whichever reply brings the count to zero delivers the result; e.g. with three
                // handlers the third reply triggers it, even if the first two failed.
                if (callbacksNum.decrementAndGet() == 0) {
                    broadcastCallback.onResult(new CBroadcastResult(isSuccess, errorMessages));
                }
            };
        }
    }
}
