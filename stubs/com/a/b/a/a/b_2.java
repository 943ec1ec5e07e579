// Small replacement for the component-call bus that no registry serves, written from its callers
// in component/core: listeners that hear the id of each finished call.
package com.a.b.a.a;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class b_2 {
    private static final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    public static void a(Consumer<String> listener) {
        listeners.add(listener);
    }

    static void b(String callId) {
        for (Consumer<String> listener : listeners) {
            listener.accept(callId);
        }
    }
}
