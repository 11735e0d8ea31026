/*
 * Runs on its own thread. run accepts one manager socket and closes the server socket, then serve
 * reads command bytes and dispatches them to the CaptureController until the stream ends. Outgoing
 * bytes from any thread pass through writeLock, which guards socket and channel as a pair: process
 * sends an encoded frame, and write, sendCommand and dispatch send a command byte with optional
 * data. closeSocket clears the shared pair only when it still belongs to the link being closed.
 * disconnect sets stopped and closes both sockets, which unblocks accept or the read loop.
 */
package com.drarorex.sensemobils.collection.cam.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CameraSession;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CaptureController;
import com.drarorex.sensemobils.collection.cam.datapresentation.encoding.FrameProcessor;
import com.drarorex.sensemobils.collection.cam.stream.codec.BigEndianIo;
import com.drarorex.sensemobils.collection.cam.stream.codec.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Bluetooth RFCOMM server for the manager: accepts one manager at a time, reads its command
 * bytes and sends the frames and replies. Every write goes out under one lock and is flushed.
 * The connection payload passed to the controller is the manager's BluetoothSocket.
 */
public class Transport<T, D, S extends Codec<T, D, OutputChannel>> implements Runnable {
    /**
     * The manager must connect with this UUID; it is registered with the service name on every
     * pass of the listen loop.
     */
    private static final UUID uuid = UUID.fromString("43710fc5-70e8-4404-8315-80a92babd596");
    private final CaptureController controller;
    private final Object writeLock = new Object();
    private final BigEndianIo io = new BigEndianIo();
    /**
     * Bound to the main looper, so messages from forward reach controller.handleCommandMessage on
     * the UI thread, whatever thread posts them.
     */
    private final Handler mainHandler;
    private Thread thread;
    /**
     * volatile because disconnect writes these from the caller's thread while the transport thread
     * reads them.
     */
    private volatile boolean stopped;
    private volatile BluetoothServerSocket serverSocket;
    private volatile BluetoothSocket socket;
    /**
     * Guarded by writeLock together with socket; it is null whenever no manager is connected,
     * which makes process drop frames and write throw.
     */
    private OutputChannel channel;
    /**
     * Replaced on each readInto call; getBuffer returns the latest array, with no locking.
     */
    private byte[] buffer;

    /**
     * @param controller Controller that is also a CameraSession
     */
    public Transport(CaptureController controller) {
        this.controller = controller;
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Transport.this.controller.handleCommandMessage(msg);
            }
        };
    }

    /**
     * Starts listening for the manager, unless already listening or connected
     */
    public synchronized void listen() {
        // Only disconnect clears thread, so after the first start this does nothing, even after a
        // lost link, because run keeps listening on its own.
        if (thread == null) {
            stopped = false;
            thread = new Thread(this, "camera_transport");
            thread.start();
        }
    }

    @Override
    public void run() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // After a lost link the server listens again, until disconnect.
        while (!stopped && adapter != null) {
            try {
                serverSocket = adapter.listenUsingRfcommWithServiceRecord("SenseMobilsCam", uuid);
                // Blocks until a manager connects, or until disconnect closes the server socket,
                // which makes it throw.
                BluetoothSocket accepted = serverSocket.accept();
                // Closed right after accepting, so no second manager can connect while this one is
                // served; the loop opens a new server socket afterwards.
                serverSocket.close();
                serve(accepted);
            } catch (Exception e) {
                // Bluetooth is off or not permitted yet: tries again a little later.
                if (!stopped) SystemClock.sleep(2000);
            }
        }
    }

    /**
     * Reads command bytes until the link is lost. 2 starts the frames, 8 asks for the media list,
     * 9 and an 8-byte id ask for one file; the others go to the controller.
     */
    private void serve(BluetoothSocket accepted) {
        try {
            // socket and channel are set together under the lock, so a writer never sees one
            // without the other.
            synchronized (writeLock) {
                socket = accepted;
                channel = new OutputChannel(accepted.getOutputStream());
            }
            InputStream in = accepted.getInputStream();
            int command;
            // Each read returns one command byte from 0 to 255; -1 at end of stream ends the loop,
            // and an IOException ends it through the catch.
            while ((command = in.read()) != -1) {
                switch (command) {
                    case 2:
                        ((CameraSession) controller).open();
                        break;
                    case 8:
                        controller.transferData(accepted);
                        break;
                    case 9:
                        // The id is read from the same stream before the loop reads its next
                        // command byte.
                        controller.sendFile(accepted.getRemoteDevice().getAddress(), io.readLong(in));
                        break;
                    default:
                        controller.handleMessage(command, accepted);
                }
            }
        } catch (IOException e) {
            // lost link
        } finally {
            ((CameraSession) controller).close();
            // Runs on every exit, so the session is closed before the socket, and run then listens
            // again.
            closeSocket(accepted);
        }
    }

    private void closeSocket(BluetoothSocket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
        synchronized (writeLock) {
            // Clears only the current link; closing an older socket leaves a newer connection's
            // socket and channel in place.
            if (socket == s) {
                socket = null;
                channel = null;
            }
        }
    }

    /**
     * Encodes the data and sends it as a frame: 2, then what the result writes. A failed write
     * closes the link.
     */
    public void process(FrameProcessor<Integer, D, S> processor, D data) {
        // Encoding happens before the lock is taken, so a slow encoder does not hold up other
        // writers.
        S result = processor.process(data);
        BluetoothSocket s;
        synchronized (writeLock) {
            // With no manager connected, the encoded frame is dropped.
            if (channel == null) return;
            // The socket is captured under the lock, so the close below targets the link that
            // failed and not one that replaced it meanwhile.
            s = socket;
            try {
                channel.write(2);
                result.write(channel);
                channel.flush();
                return;
            } catch (Exception e) {
                // closed below, outside the lock
            }
        }
        closeSocket(s);
    }

    /**
     * Posts a command to the controller's handleCommandMessage on the main thread
     */
    public void forward(int command) {
        mainHandler.obtainMessage(command).sendToTarget();
    }

    /**
     * Reads one byte of the payload connection
     * @return The byte's value as text
     */
    public String read(Object payload) throws IOException {
        // payload must be a BluetoothSocket, as serve passes to the controller; any other type
        // throws ClassCastException.
        int value = ((BluetoothSocket) payload).getInputStream().read();
        if (value == -1) throw new IOException("socket closed");
        return String.valueOf(value);
    }

    /**
     * Reads exactly size bytes of the payload connection into the buffer that getBuffer returns
     */
    public void readInto(Object payload, int size) throws IOException {
        // A new array of size bytes is made on each call, so size 0 leaves getBuffer returning an
        // empty array.
        buffer = new byte[size];
        io.readFully(((BluetoothSocket) payload).getInputStream(), buffer, 0, size);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * payload is not used; the command and data go to the current channel in one locked flush, so
     * no other writer's bytes land between them.
     */
    public void write(Object payload, byte command, byte[] data) throws IOException {
        synchronized (writeLock) {
            if (channel == null) throw new IOException("socket closed");
            channel.write(command);
            channel.write(data);
            channel.flush();
        }
    }

    public void write(Object payload, byte command) throws IOException {
        // An empty data array sends just the command byte.
        write(payload, command, new byte[0]);
    }

    /**
     * Sends one byte; a failure is ignored
     */
    public void sendCommand(byte command) {
        dispatch(command);
    }

    /**
     * Sends one byte
     * @return Whether it was sent
     */
    public boolean dispatch(byte command) {
        try {
            // write ignores the payload, so even a null socket here sends on the current channel,
            // or fails when there is none.
            write(socket, command);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return Whether a manager is connected
     */
    public boolean isConnected() {
        // Read without the lock, so the answer can be stale by the time the caller uses it.
        return socket != null;
    }

    /**
     * Stops listening and closes the link
     */
    public synchronized void disconnect() {
        stopped = true;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        closeSocket(socket);
        if (thread != null) thread.interrupt();
        // Clearing thread lets a later listen start a new transport thread.
        thread = null;
    }
}
