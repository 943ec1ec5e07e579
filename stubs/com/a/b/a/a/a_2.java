// Small replacement for the component-call bus that no registry serves, written from its callers
// in component/core: components register by name; a call goes to one of them, sync (q) or async
// (a(callback)), and gets exactly one answer.
package com.a.b.a.a;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

public class a_2 {
    private static final Map<String, n> components = new ConcurrentHashMap<>();
    private static final Map<String, a_2> running = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private final String id = "call-" + ids.incrementAndGet();
    private final String name;
    private final String action;
    private final Map<String, Object> params;
    private final long timeoutMs;
    private final AtomicReference<c_2> result = new AtomicReference<>();
    private volatile boolean async;
    private volatile BiConsumer<a_2, c_2> callback;

    private a_2(Builder builder) {
        name = builder.name;
        action = builder.action;
        params = builder.params;
        timeoutMs = builder.timeoutMs;
    }

    public static Builder a(String componentName) {
        return new Builder(componentName);
    }

    public static void a(n component) {
        components.put(component.getName(), component);
    }

    public static void b(n component) {
        components.remove(component.getName());
    }

    public static boolean b(String componentName) {
        return components.containsKey(componentName);
    }

    /** A component's answer to a running call; an answer to a finished or unknown call is ignored. */
    public static void a(String callId, c_2 answer) {
        a_2 call = running.get(callId);
        if (call != null) {
            call.finish(answer);
        }
    }

    /** Runs onCall on this thread and returns the answer given during it, else a failure. */
    public c_2 q() {
        n component = components.get(name);
        if (component == null) {
            return finish(c_2.a("component not found: " + name));
        }
        running.put(id, this);
        component.onCall(this);
        return finish(c_2.a("no answer from " + name));
    }

    /** Runs onCall on the pool; the callback gets the answer, or a failure once the timeout passes. */
    public String a(BiConsumer<a_2, c_2> callback) {
        this.callback = callback;
        async = true;
        n component = components.get(name);
        if (component == null) {
            finish(c_2.a("component not found: " + name));
            return id;
        }
        running.put(id, this);
        h.a(() -> component.onCall(this));
        h.a(() -> finish(c_2.a("timeout: " + name)), timeoutMs);
        return id;
    }

    private c_2 finish(c_2 answer) {
        if (result.compareAndSet(null, answer)) {
            running.remove(id);
            b_2.b(id);
            if (callback != null) {
                callback.accept(this, answer);
            }
        }
        return result.get();
    }

    public String g() {
        return id;
    }

    public String b() {
        return action;
    }

    public Map<String, Object> c() {
        return params;
    }

    /** True for an async call, whose answer may come after onCall returns. */
    public boolean d() {
        return async;
    }

    public static class Builder {
        private final String name;
        private String action;
        private Map<String, Object> params;
        private long timeoutMs;

        private Builder(String name) {
            this.name = name;
        }

        public Builder a(String action) {
            this.action = action;
            return this;
        }

        public Builder b(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        public Builder a(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public a_2 c() {
            return new a_2(this);
        }
    }
}
