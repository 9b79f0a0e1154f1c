/*
 * Extends the standard thread pool so that starting queued tasks can be held back and released. A
 * paused flag guarded by pauseLock is checked in beforeExecute, where each worker about to run a
 * task waits on resumeCondition until resume clears it. A task implementing PausableRunnable can
 * set the flag through afterExecute once it finishes. Running tasks are never stopped; only tasks
 * not yet started are delayed.
 */
package com.pritanor.android.executor;

import com.pritanor.android.logger.SMTLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Read and written only while pauseLock is held.
     */
    private boolean paused;
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition resumeCondition = pauseLock.newCondition();

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public void pause() {
        pauseLock.lock();
        try {
            paused = true;
        } catch (Throwable throwable) {
            SMTLogger.INSTANCE.printStackTrace(throwable);
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * Clears the flag and wakes every worker waiting in beforeExecute.
     */
    public void resume() {
        pauseLock.lock();
        try {
            paused = false;
            resumeCondition.signalAll();
        } catch (Throwable throwable) {
            SMTLogger.INSTANCE.printStackTrace(throwable);
        } finally {
            pauseLock.unlock();
        }
    }

    @Override public void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);

        // shouldPause is asked after the task has run, so the pause affects the tasks that follow
        // it, not this one.
        if (runnable instanceof PausableRunnable) {
            try {
                boolean shouldPause = ((PausableRunnable) runnable).shouldPause();
                if (shouldPause) pause();
            } catch (Throwable throwable1) {
                SMTLogger.INSTANCE.printStackTrace(throwable1);
            }
        }
    }

    @Override
    public void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        // The loop rechecks the flag after every wake-up, so a pause set again before this worker
        // gets the lock keeps it waiting; on interruption the interrupt status is restored and the
        // task still runs.
        try {
            while (paused) resumeCondition.await();
        } catch (InterruptedException ie) {
            SMTLogger.INSTANCE.printStackTrace(ie);
            t.interrupt();
        } catch (Throwable throwable) {
            SMTLogger.INSTANCE.printStackTrace(throwable);
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    public interface PausableRunnable extends Runnable {
        boolean shouldPause();
    }
}
