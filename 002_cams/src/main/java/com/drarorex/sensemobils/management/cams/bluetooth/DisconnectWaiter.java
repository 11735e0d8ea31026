/*
 * Ends a connection session on a pool thread. It asks the client to end its session, and if a
 * recording was stopped it waits until the next single-byte write releases it. It then resets the
 * client and records a socket-closed error. throwPendingError reports that error to writers until
 * reset is called for a new connection. All fields are guarded by the client's lock.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

class DisconnectWaiter implements Job {
    private static final IOException socketClosedError = new IOException("socket closed");

    private boolean active;
    private boolean released;
    private IOException pendingError;
    private final Condition condition;
    private final ConditionLock lock;
    private final ConnectionBase client;

    DisconnectWaiter(BluetoothClient client) {
        this.client = client;
        this.lock = client;
        this.condition = lock.getCondition();
    }

    private void awaitRelease() {
        try {
            while (!released){
                // Each one-minute timeout just checks released again. await gives up the lock
                // meanwhile so writeByte can get in and call release, and an interrupt ends the
                // wait early.
                condition.await(1, TimeUnit.MINUTES);
            }
        } catch (InterruptedException ignore) {}
    }

    void reset(){
        pendingError = null;
    }

    void setError(IOException e) {
        lock.acquire();
        try {
            pendingError = e;
        } finally {
            lock.release();
        }
    }

    void throwPendingError() throws IOException {
        lock.acquire();
        try {
            if (pendingError != null) {
                throw pendingError;
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Has an effect only while run is active; a release made before run starts is not remembered.
     */
    void release(){
        lock.acquire();
        try {
            if (active) {
                released = true;
                condition.signalAll();
            }
        } finally {
            lock.release();
        }
    }

    @Override
    public void run() {
        lock.acquire();
        try {
            active = true;
            if (client.prepareSession()) {
                awaitRelease();
            }
            client.resetState();
            // the socket is closed now, so later writes report this error
            setError(socketClosedError);
            // Clearing both flags lets the same waiter run again for the next session.
            released = false;
            active = false;
        } finally {
            lock.release();
        }
    }
}
