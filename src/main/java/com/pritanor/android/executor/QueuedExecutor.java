/*
 * Runs submitted tasks one at a time, in submission order, on a single worker of a
 * PausableThreadPoolExecutor backed by an unbounded queue.
 */
package com.pritanor.android.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QueuedExecutor {
    private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    private PausableThreadPoolExecutor executor = new PausableThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue);

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
