/*
 * Base class for components that receive routed requests. The n-interface onCall turns each a_2
 * request into a CMessage, answers core lifecycle messages itself, and hands everything else to
 * the subclass onCall. Readiness is a lock-guarded flag plus a queue of waiting message ids;
 * setComponentReadyState(true) answers the queue, while destroy and reset clear the flag.
 */
package com.nornedor.audio.rt.component.core;

import com.a.b.a.a.a_2;
import com.a.b.a.a.n;
import com.nornedor.audio.rt.component.core.message.BaseMessage;
import com.nornedor.audio.rt.component.core.message.CoreMessage;
import com.nornedor.audio.rt.component.core.message.InternalMessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class CComponent implements n {
    /**
     * Every component subscribes to CORE (999) besides its own ids, which is how
     * CComponentManager's lifecycle broadcasts reach all of them.
     */
    private static List<Integer> basicMessages = Arrays.asList(CMessage.MessageType.CORE.value());
    private final Lock lock = new ReentrantLock();
    private volatile boolean isReady = false;
    private List<String> waitingReadyMessageIds = new CopyOnWriteArrayList<>();

    protected CComponent() {
        // init runs inside the base constructor, before any subclass field initializers.
        init();
    }

    protected abstract void init();

    protected abstract void onCall(CMessage message);

    protected abstract void onReset();

    protected abstract void onDestroy();

    /**
     * 获取订阅消息的列表，不用包含{@code basicMessages}, 若Component不想订阅来自SDK的业务消息，返回{@code null}即可;
     * 若想订阅单个消息，不想装箱也可使用{@code Collections.singletonList(messageId)}.
     * @return 订阅消息的id列表
     */
    protected abstract List<Integer> getSubscribedMessages();

    /**
     * 获取SDK中自己约定好的消息列表
     * @return 消息的id列表
     */
    protected List<Integer> getAllSubscribedMessages() {
        // A fresh copy, so basicMessages is never altered; duplicates are kept, so a subclass also
        // listing CORE is registered for it twice.
        List<Integer> subscribedMessages = new ArrayList<>(basicMessages);
        List<Integer> ownMessages = getSubscribedMessages();
        if (ownMessages != null) {
            subscribedMessages.addAll(ownMessages);
        }
        return subscribedMessages;
    }

    @Override
    public boolean onCall(a_2 request) {
        CMessage message = new CMessage(getName());
        message.setMessageId(request.g());
        // CMessageManager sends the service as a decimal string; a non-numeric value makes
        // parseInt throw NumberFormatException.
        message.setService(Integer.parseInt(request.b()));
        message.addParams(request.c());

        // 处理基础消息
        BaseMessage base = message.getParamItem(CMessageParam.COMPONENT_MESSAGE);
        // Only a BaseMessage with the core id is handled here; it never reaches the subclass
        // onCall, and an unknown core type gets no reply.
        if (base != null && base.msgId == InternalMessageType.Id.INTERNAL_MSG_ID_CORE_MESSAGE) {
            switch (((CoreMessage) base).type) {
                case CoreMessage.Type.COMPONENT_CHECK_READY:
                    // 同步查询就绪状态
                    CMessageManager.sendResult(message.getMessageId(), isReady, getName());
                    break;
                case CoreMessage.Type.COMPONENT_WAIT_READY:
                    // 异步等待就绪
                    lock.lock();
                    if (isReady) {
                        CMessageManager.sendResult(message.getMessageId(), true, getName());
                    } else {
                        registerWaitReadyList(message.getMessageId());
                    }
                    lock.unlock();
                    break;
                case CoreMessage.Type.COMPONENT_DESTROY:
                    // 销毁
                    resetReadyState();
                    onDestroy();
                    CMessageManager.sendResult(message.getMessageId(), true, getName());
                    break;
                case CoreMessage.Type.COMPONENT_RESET:
                    // 重置
                    resetReadyState();
                    onReset();
                    CMessageManager.sendResult(message.getMessageId(), true, getName());
                    break;
                default:
                    break;
            }
            return request.d(); // 基础消息处理完了直接返回
        }

        // 各组件自身的onCall方法
        onCall(message);
        return request.d();
    }

    /**
     * 设置组件环境就绪状态，若有队列中等待组件回复，回复等待消息；
     * Component若接管了内部信号发送，<p/>
     * 或者用 {@code CComponentManager.waitAllComponentsReady(callback, timeout)} 监听组件就绪事件
     * Component若自己接管了回复等待消息，可以不调用此方法
     * @param ready 组件是否准备就绪
     */
    protected void setComponentReadyState(boolean ready) {
        // Setting false keeps queued ids waiting; setting true answers each with success and
        // empties the queue.
        lock.lock();
        isReady = ready;
        if (isReady) {
            for (String id : waitingReadyMessageIds) {
                CMessageManager.sendResult(id, true, getName());
            }
            waitingReadyMessageIds.clear();
        }
        lock.unlock();
    }

    private void registerWaitReadyList(String id) {
        waitingReadyMessageIds.add(id);
    }

    private void resetReadyState() {
        lock.lock();
        isReady = false;
        lock.unlock();
    }
}
