/*
 * Uses one background thread per service instance. onStart puts the newest intent and its start id
 * into the worker's single slot and unparks the worker. The worker takes the slot, calls
 * onHandleIntent, then calls stopSelf with that id. Subclasses supply onHandleIntent, which runs
 * on the worker, and onRepeatedStart, which runs on the thread that started the service.
 * onStartCommand returns START_NOT_STICKY, so a killed service is not restarted with a null
 * intent.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * Each start replaces the pending intent, and one worker thread handles whichever is latest.
 * Intents it has not yet taken are dropped.
 */
public abstract class LatestIntentService extends Service {
    private String name;
    /**
     * Cleared by the first onStart, so onRepeatedStart is skipped only once per instance.
     */
    private boolean skipFirst;
    private WorkerThread worker;

    public LatestIntentService(String name) {
        this.name = name;
        skipFirst = true;
    }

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
        // Interrupting ends the worker loop once its current onHandleIntent call returns.
        worker.interrupt();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        worker.enqueue(Message.obtain(null, 0, startId, 0, intent));
        // The first start only queues its intent. Every later start also calls onRepeatedStart on
        // the calling thread.
        if (skipFirst)
            skipFirst = false;
        else
            onRepeatedStart();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    protected abstract void onHandleIntent(Intent intent);

    protected abstract void onRepeatedStart();

    private class WorkerThread extends Thread {
        /**
         * A single slot: set overwrites any message not yet taken, which is how older intents are
         * dropped.
         */
        private final AtomicReference<Message> msg = new AtomicReference<>();

        WorkerThread(String name) {
            super(name);
        }

        final void enqueue(Message msg) {
            this.msg.set(msg);
            // An unpark that comes before the worker parks makes its next park return at once, so
            // a message set between getAndSet and park is not missed.
            LockSupport.unpark(this);
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Only the most recently enqueued message is handled; without one the thread waits.
            while (!isInterrupted()) {
                Message msg = this.msg.getAndSet(null);
                if (msg != null) {
                    onHandleIntent((Intent) msg.obj);
                    // Stops the service only if no newer start arrived in the meantime.
                    stopSelf(msg.arg1);
                } else {
                    // park can also return spuriously or on interrupt; the loop then checks the
                    // interrupt flag and the slot again.
                    LockSupport.park(this);
                }
            }
        }
    }
}
