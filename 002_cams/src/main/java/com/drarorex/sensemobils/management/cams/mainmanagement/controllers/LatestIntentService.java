/*
 * Runs handleIntent on one background thread and keeps only the newest pending intent: each start
 * overwrites a single slot, and the worker polls that slot and empties it. onCreate starts the
 * worker. Every start after the first also calls doWork on the calling thread. After handling an
 * intent, the worker stops the service with that request's start id.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.util.concurrent.atomic.AtomicReference;

public abstract class LatestIntentService extends Service {
    private String name;
    /**
     * Set only in the constructor, so only the first start of a service instance skips doWork.
     */
    private boolean skipFirst;

    public LatestIntentService(String name) {
        this.name = name;
        skipFirst = true;
    }

    private WorkerThread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new WorkerThread("LatestIntentService[" + name + "]");
        worker.start();
    }

    @Override
    public void onDestroy() {
        worker.interrupt();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The start id travels in arg1 so the worker can pass it to stopSelf. A message still
        // waiting here is replaced by the next start, and its intent is never handled.
        worker.enqueue(Message.obtain(null /* target, not used */, 0 /* what, not used */,
                startId, 0 /* arg2, not used */, intent));
        if (skipFirst)
            skipFirst = false;
        else
            doWork();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    protected abstract void handleIntent(Intent intent);

    protected abstract void doWork();

    private class WorkerThread extends Thread {
        private final AtomicReference<Message> msg = new AtomicReference<>();

        WorkerThread(String name) {
            super(name);
        }

        final void enqueue(Message msg) {
            this.msg.set(msg);
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Only the most recently enqueued message is handled
            while (!isInterrupted()) {
                Message msg = this.msg.getAndSet(null);
                if (msg != null) {
                    handleIntent((Intent) msg.obj);
                    // stopSelf with a start id stops the service only when no later start has
                    // arrived, so a newer request keeps the service running.
                    stopSelf(msg.arg1);
                }
            }
        }
    }
}
