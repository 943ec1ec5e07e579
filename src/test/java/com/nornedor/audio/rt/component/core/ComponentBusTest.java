/*
 * Exercises CComponentManager and CMessageManager with Part components that subscribe to MIDI and
 * answer it with a fixed result, or not at all. Before each test the CORE and MIDI name lists are
 * copied aside and cleared in place. Afterwards they are refilled, and each Part made through
 * part() is unregistered. Tests register Parts, mark them ready, then check broadcast results,
 * readiness, reset and destroy counts, wait callbacks and sends to an unknown name.
 */
package com.nornedor.audio.rt.component.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nornedor.audio.rt.component.core.CMessage.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Components on the message bus, through CComponentManager and CMessageManager. The bus is
 * process-wide, so components other tests left on it are hidden while these run.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentBusTest {
    /**
     * Names taken out per type, so restoreOtherComponents can put them back into the same live
     * lists.
     */
    private final Map<MessageType, List<String>> hidden = new HashMap<>();
    private final List<Part> parts = new ArrayList<>();

    @Before
    public void hideOtherComponents() {
        for (MessageType type : new MessageType[]{MessageType.CORE, MessageType.MIDI}) {
            List<String> names = CComponentManager.getMessageHandlers(type);
            if (names != null) {
                hidden.put(type, new ArrayList<>(names));
                // Cleared in place rather than replaced: the test relies on this being the list
                // the manager reads, so other components stop receiving MIDI and CORE broadcasts.
                names.clear();
            }
        }
    }

    @After
    public void restoreOtherComponents() {
        for (Map.Entry<MessageType, List<String>> entry : hidden.entrySet()) {
            // Only types that had a list before the test are restored, since nothing was hidden
            // for the others.
            CComponentManager.getMessageHandlers(entry.getKey()).addAll(entry.getValue());
        }
        for (Part part : parts) {
            // Unregistering keeps a later test from reaching Parts left over from this one.
            CComponentManager.unregisterComponent(part);
        }
    }

    @Test
    public void syncBroadcastCollectsEveryAnswerWithoutBlockingOnASilentHandler() {
        part("ok", true);
        part("refuses", false);
        part("silent", null);

        // The silent Part never calls sendResult; the broadcast must still return, and it still
        // adds an entry for that Part.
        CBroadcastResult result = CMessageManager.broadcast(MessageType.MIDI, new HashMap<>());

        assertFalse(result.isSuccess);
        // One entry per Part in registration order; index 1 is the refusing Part, whose answer
        // message is its name.
        assertEquals(3, result.errorMessages.size());
        assertEquals("refuses", result.errorMessages.get(1));
    }

    @Test
    public void checkAllComponentsReadyNeedsEveryComponent() {
        Part a = part("a", null);
        Part b = part("b", null);
        a.ready();
        // Only a is ready, so the check stays false until b is ready too.
        assertFalse(CComponentManager.checkAllComponentsReady());
        b.ready();
        assertTrue(CComponentManager.checkAllComponentsReady());
    }

    @Test
    public void resetAndDestroyReachEveryComponentAndClearReadiness() {
        Part a = part("a", null);
        Part b = part("b", null);
        a.ready();
        b.ready();
        CComponentManager.resetAllComponents();
        assertFalse(CComponentManager.checkAllComponentsReady());
        a.ready();
        b.ready();
        CComponentManager.destroyAllComponents();
        assertFalse(CComponentManager.checkAllComponentsReady());
        // Each Part saw one reset and one destroy, shown per Part as resets/destroys.
        assertEquals("1/1 1/1", a.resets + "/" + a.destroys + " " + b.resets + "/" + b.destroys);
    }

    @Test
    public void waitAllComponentsReadyAnswersOnceTheLastBecomesReady() throws Exception {
        Part a = part("a", null);
        Part b = part("b", null);
        a.ready();
        CompletableFuture<CBroadcastResult> answer = new CompletableFuture<>();
        CComponentManager.waitAllComponentsReady(answer::complete, 5000);
        // Gives the waiter time to see that b is not ready; the answer must still be pending.
        Thread.sleep(100);
        assertFalse(answer.isDone());
        // b becomes ready on another thread, and the waiter is expected to notice within two
        // seconds.
        new Thread(b::ready).start();
        assertTrue(answer.get(2, TimeUnit.SECONDS).isSuccess);
    }

    @Test
    public void waitAllComponentsReadyFailsOncePastItsTimeout() throws Exception {
        part("a", null).ready();
        Part late = part("late", null);
        AtomicInteger answers = new AtomicInteger();
        CompletableFuture<CBroadcastResult> answer = new CompletableFuture<>();
        CComponentManager.waitAllComponentsReady(result -> {
            answers.incrementAndGet();
            answer.complete(result);
        }, 200);

        // Waits far past the 200 ms timeout; late becomes ready only after the answer arrives.
        CBroadcastResult result = answer.get(2, TimeUnit.SECONDS);
        late.ready();

        assertFalse(result.isSuccess);
        // One error entry, for the one Part not ready in time.
        assertEquals(1, result.errorMessages.size());
        // late.ready() after the timeout must not fire the callback a second time.
        assertEquals(1, answers.get());
    }

    @Test
    public void callToUnregisteredComponentFailsAtOnce() throws Exception {
        CMessage message = CMessageManager.obtainMessage("nobody");
        message.setService(MessageType.MIDI.value());
        // No component is named nobody, so the synchronous send fails.
        assertFalse(CMessageManager.send(message).isSuccess());

        CompletableFuture<CResult> answer = new CompletableFuture<>();
        CMessageManager.sendAsync(message, (m, result) -> answer.complete(result), 5000);
        // The async send must fail within one second, far under its 5000 ms timeout, rather than
        // wait it out.
        assertFalse(answer.get(1, TimeUnit.SECONDS).isSuccess());
    }

    /**
     * Tracks the Part so restoreOtherComponents can unregister it.
     */
    private Part part(String name, Boolean midiAnswer) {
        Part part = new Part(name, midiAnswer);
        CComponentManager.registerComponent(part);
        parts.add(part);
        return part;
    }

    /** Answers MIDI with midiAnswer, or not at all when it is null. */
    private static class Part extends CComponent {
        private final String name;
        /**
         * Boolean, not boolean: null means the Part never answers MIDI calls.
         */
        private final Boolean midiAnswer;
        int resets;
        int destroys;

        Part(String name, Boolean midiAnswer) {
            this.name = name;
            this.midiAnswer = midiAnswer;
        }

        void ready() {
            // Sets the readiness flag the manager's checks read; the reset test expects
            // resetAllComponents and destroyAllComponents to clear it again.
            setComponentReadyState(true);
        }

        @Override
        protected void init() {
        }

        @Override
        protected void onCall(CMessage message) {
            if (midiAnswer != null) {
                // Answers by message id with the Part's name as the message, which a broadcast
                // collects into errorMessages.
                CMessageManager.sendResult(message.getMessageId(), midiAnswer, name);
            }
        }

        @Override
        protected void onReset() {
            resets++;
        }

        @Override
        protected void onDestroy() {
            destroys++;
        }

        @Override
        protected List<Integer> getSubscribedMessages() {
            // Subscribing only to MIDI makes every MIDI broadcast reach each Part.
            return Collections.singletonList(MessageType.MIDI.value());
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
