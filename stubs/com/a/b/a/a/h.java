// Small replacement for the component-call bus that no registry serves, written from its callers
// in component/core: the bus's pool, and the timer for async call timeouts.
package com.a.b.a.a;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class h {
    private static final ExecutorService pool = Executors.newCachedThreadPool(h::thread);
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(h::thread);

    public static void a(Runnable task) {
        pool.execute(task);
    }

    static void a(Runnable task, long delayMs) {
        timer.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    private static Thread thread(Runnable task) {
        Thread thread = new Thread(task, "bus");
        thread.setDaemon(true);
        return thread;
    }
}
