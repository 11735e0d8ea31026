/*
 * Opens the Bluetooth socket to one camera on a background worker thread and retries until it
 * connects, is stopped, or hits a service discovery failure. While Bluetooth is off or discovery
 * is running it waits 1.5 seconds between checks; after a failed connect it closes the socket and
 * waits 2 seconds. The waits use a Condition of the client's lock, so finish can wake them early
 * by clearing running and signalling. On success it posts the connecting message and hands the
 * socket to the client's attachSocket, which starts reading.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Process;
import android.os.SystemClock;

import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.BluetoothDeviceWrapper;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;

class SocketConnector implements CameraTask {
    private BluetoothSocket socket;
    /**
     * Counts connect errors that contain "read failed". The check sees the value before the
     * increment, so the 61st such error posts the read-error message and the count starts over.
     */
    private int failCount = 0;

    /**
     * Tid of the thread executing run, or -1 when no run is active.
     */
    private int threadId;
    /**
     * Nice delta applied by the last lowerPriority, kept so restorePriority can subtract it.
     */
    private int priorityDelta;
    /**
     * Set through tryStart in run and cleared by clearRunning, finish or an interrupt; the loop
     * and every wait check it.
     */
    private AtomicBoolean running;
    private UUID serviceUuid;

    private final BluetoothDeviceWrapper camera;
    private final FrameSender controller;
    private final Condition condition;
    private ConditionLock lock;

    SocketConnector(FrameSender controller, BluetoothDeviceWrapper camera) {
        this.running = new AtomicBoolean();
        this.serviceUuid = UUID.fromString("43710fc5-70e8-4404-8315-80a92babd596");
        this.threadId = -1;
        this.camera = camera;
        this.controller = controller;
        this.lock = (ConditionLock) controller;
        this.condition = lock.getCondition();
    }

    private int adjustPriority(int delta, int currentPriority) {
        // Android nice values range from -20, highest priority, to 19, lowest.
        return clampToRange(delta, currentPriority, -20, 19);
    }

    /**
     * Shrinks delta so that current plus delta lands in [minVal, maxVal]. For example, current 10
     * and delta 40 give 50, which is 31 past 19, so delta becomes 9 and the result is 19.
     */
    private int clampToRange(int delta, int currentPriority, int minVal, int maxVal) {
        int value = currentPriority + delta;
        if(value > maxVal){
            delta -= value - maxVal;
        } else if(value < minVal){
            delta -= value - minVal;
        }
        return delta;
    }

    // waits up to 'timeout' milliseconds while running, with the thread priority shifted meanwhile
    private void waitWithPriority(int timeout, int delta) {
        // The one-argument setThreadPriority acts on the calling thread. This local priorityDelta
        // shadows the field, so the delta from lowerPriority is left alone.
        int currentPriority = Process.getThreadPriority(Process.myTid());
        int priorityDelta = adjustPriority(delta, currentPriority);
        int newPriority = currentPriority + priorityDelta;
        Process.setThreadPriority(newPriority);
        lock.acquire();
        try {
            long start = SystemClock.uptimeMillis();
            long elapsed = 0, timeoutLeft = timeout;

            // Loops past early wakeups until the time is spent or running is cleared. An interrupt
            // ends the wait and stops the connector. The priority is shifted back afterwards.
            while (elapsed <= timeout && timeoutLeft > 0 && running.get()) {
                condition.await(timeoutLeft, TimeUnit.MILLISECONDS);
                elapsed = SystemClock.uptimeMillis() - start;
                timeoutLeft = timeout - elapsed;
            }
        } catch (InterruptedException e) {
            clearRunning();
            Thread.currentThread().interrupt();
        } finally{
            lock.release();
        }
        // Sets back exactly the priority read before the wait, so any change made to this thread
        // during the wait is undone.
        Process.setThreadPriority(newPriority - priorityDelta);
    }

    /**
     * Returns false if close throws, including when socket is still null; connectLoop then stops
     * retrying.
     */
    private boolean closeSocket() {
        try {
            socket.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void stopAndSignal() {
        lock.acquire();
        try {
            clearRunning();
            condition.signalAll();
        } finally {
            lock.release();
        }
    }

    private void connectLoop() {
        while (running.get()) {
            if (!((BluetoothClient) controller).isBluetoothEnabled()) {
                waitWithPriority(1500, 3);
                continue;
            }

            socket = camera.createSocket(serviceUuid);
            if (((BluetoothClient) controller).isBluetoothDiscovering()) {
                closeSocket();
                waitWithPriority(1500, 3);
                continue;
            }

            try {
                socket.connect();
            } catch (IOException e) {
                // Connect errors are told apart by their message text: "read failed" errors count
                // toward the read-error notice, "Service Discovery" errors stop the connector, and
                // any other error just retries.
                if (e.getMessage().contains("read failed")) {
                    if (failCount++ == 60) {
                        ((BluetoothClient) controller).postReadError();
                        failCount = 0;
                    }
                } else if (e.getMessage().contains("Service Discovery")) {
                    ((BluetoothClient) controller).postConnectionError();
                    // finish closes the socket and clears running before the loop is left.
                    finish();
                    break;
                }
                if (closeSocket()) {
                    waitWithPriority(2000, 5);
                    continue;
                }
                break;
            }
            ((BluetoothClient) controller).postConnecting();
            ((BluetoothClient) controller).attachSocket(socket);
            // Once the socket is handed off the loop ends; run then clears running in its finally.
            break;
        }
    }

    private boolean tryStart() {
        // Returns true when running was already set, so run returns at once; false means this call
        // set the flag and owns the loop.
        return !running.compareAndSet(false, true);
    }

    /**
     * Raises the nice value by 40, clamped to 19, and keeps the delta so restorePriority can undo
     * it.
     */
    @Override
    public void lowerPriority() {
        // it can happen before thread starts
        if (threadId != -1) {
            int priority = Process.getThreadPriority(threadId);
            priorityDelta = adjustPriority(40, priority);
            Process.setThreadPriority(threadId, priority + priorityDelta);
        }
    }

    @Override
    public void restorePriority() {
        // it can happen before thread starts
        if (threadId != -1) {
            // Subtracts the delta stored by the last lowerPriority; before any lowerPriority it is
            // 0 and the priority stays the same.
            int priority = Process.getThreadPriority(threadId);
            Process.setThreadPriority(threadId, priority - priorityDelta);
        }
    }

    @Override
    public void finish() {
        // A successful connect clears running, so after that finish leaves open the socket the
        // client now owns.
        if (running.get()) {
            closeSocket();
            stopAndSignal();
        }
    }

    void clearRunning() {
        running.compareAndSet(true, false);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the socket on collection only while the client is not connected, so a socket the
        // client is using stays open.
        if (!controller.isReady()) {
            closeSocket();
        }
    }

    @Override
    public void run() {
        // Skips the run when the client is already connected or another run holds running. The
        // finally clears threadId and running even if connectLoop throws.
        if (controller.isReady() || tryStart()) {
            return;
        }
        try {
            threadId = Process.myTid();
            // Connect attempts run at background priority, and the default priority is set again
            // after the loop.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            connectLoop();
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        } finally {
            threadId = -1;
            clearRunning();
        }
    }
}
