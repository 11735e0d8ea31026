package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import android.os.Process;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helper for timer like operations
 */
public class ConditionWaiter {
    private final Condition condition;
    private final Lock lock;

    public ConditionWaiter() {
        this.lock = new ReentrantLock();
        this.condition = lock.newCondition();
    }

    /**
     * Uses the caller's lock, so other code holding the same lock can signal this condition.
     */
    public ConditionWaiter(Lock lock) {
        this.lock = lock;
        this.condition = lock.newCondition();
    }

    /**
     * Waits for timeoutMillis at the given priority and restores the old priority afterwards. A signal
     * does not end the wait, because the loop re-waits for the time left. Only the timeout or an
     * interrupt ends it. A timeout of 0 or less returns at once.
     */
    public void waitMillis(int timeoutMillis, int priority) {
        int oldPriority = Process.getThreadPriority(Process.myTid());
        Process.setThreadPriority(priority);
        long waitTime = timeoutMillis;
        long elapsed = 0;
        lock.lock();
        try {
            long startTime = SystemClock.uptimeMillis();
            while (elapsed <= timeoutMillis && waitTime > 0) {
                condition.await(waitTime, TimeUnit.MILLISECONDS);
                elapsed = SystemClock.uptimeMillis() - startTime;
                // Example: a 100 ms timeout woken after 30 ms waits another 70 ms.
                waitTime = timeoutMillis - elapsed;
            }
        } catch (InterruptedException ex) {
            // stop waiting, and keep the interrupt for the caller to see
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
        Process.setThreadPriority(oldPriority);
    }
}
