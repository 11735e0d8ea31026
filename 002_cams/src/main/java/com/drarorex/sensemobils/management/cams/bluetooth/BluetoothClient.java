/*
 * Keeps one Bluetooth link to a remote camera: it connects in the background, reads one-byte
 * commands from the socket and passes the results to the attached views. setConfig starts a
 * SocketConnector, which on success calls attachSocket. attachSocket wraps the socket in a
 * StreamPair, marks the link connected and runs run on the controller pool, where initConnection
 * sends byte 2 and readLoop dispatches each incoming byte. A read failure goes through
 * handleError, which records the error in the DisconnectWaiter and then either restarts the
 * connector or detaches the views. UI work is posted as numbered messages to a main-thread
 * Handler, and one ReentrantLock guards the views, the streams and the session state.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.io.Converter;
import com.drarorex.sensemobils.management.cams.io.PhotoData;
import com.drarorex.sensemobils.management.cams.io.StreamHelper;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.BluetoothDeviceWrapper;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.PacketCommand;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The client also lends its lock through ConditionLock, so DisconnectWaiter and SocketConnector
 * wait on conditions of the same lock that guards writes and view updates.
 */
public class BluetoothClient extends ConnectionBase implements FrameSender, ConditionLock, StateHolder {
    /**
     * One static handler on the main looper serves every client: each message carries its
     * BluetoothClient as obj, so handleUiMessage runs on the UI thread for the right instance.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            ((BluetoothClient) msg.obj).handleUiMessage(msg);
        }
    };

    /**
     * True from attachSocket until clearConnected or resetState; because clearConnected uses
     * compareAndSet, only one of handleError and finishRun acts on a given drop.
     */
    private AtomicBoolean connected;
    /**
     * resetState sets this false, and then the next resumeOrReset detaches the views instead of
     * restarting the connector; each new run sets it true again.
     */
    private AtomicBoolean reconnect;
    private final Lock lock = new ReentrantLock();
    private final MainActivity activity;
    /**
     * Null until the first attachSocket. The three write-through methods skip output while it is
     * null, but readBytes, writeLong, setInputDecoder and resetState need it to be set.
     */
    private StreamPair streams;

    /**
     * Comes from the first view passed to setFrameSink while the list was empty; command 2 applies
     * it to the input stream.
     */
    private Converter<Byte, byte[], InputStream> viewDecoder;
    /**
     * Holds what the decoder built around the current input stream; getInputDecoder and getState
     * read it under the lock.
     */
    private Converter<Byte, byte[], InputStream> inputDecoder;
    /**
     * Replaced by a new array on every readBytes call and every photo packet, and readResponse
     * returns it as it is.
     */
    private byte[] buffer;

    private PacketCommand commandHandler;

    /**
     * Every loop over this list runs under lock, so adding or clearing views cannot overlap a
     * notification.
     */
    private List<RemoteCamContract> views;
    private BluetoothDeviceWrapper camera;

    /**
     * connector and monitor are both created in setConfig, so handleError and writeByte need
     * setConfig to have run first; flush checks monitor for null.
     */
    private CameraTask connector;
    private DisconnectWaiter monitor;

    /**
     * Only the first view attached to an empty list; close and prepareSession stop its recording.
     */
    private RemoteCamContract currentView;

    public BluetoothClient(MainActivity activity) {
        this.activity = activity;
        this.views = new ArrayList<>();
        this.connected = new AtomicBoolean();
        // Reconnect is on by default, so a first read failure restarts the connector unless a
        // reset came before it.
        reconnect = new AtomicBoolean(true);
    }

    /**
     * Always stops the current view first. It then either restarts the connector (reconnect) or,
     * after a reset, detaches every view.
     */
    private void resumeOrReset() {
        close();
        if (reconnect.get()) {
            TaskExecutor.executeWorker(connector);
        } else {
            detachViews();
        }
    }

    /**
     * Buffer layout is getMaxBufferSize() bytes of bitmap followed by getTextSize() bytes of text
     * "id&name&date". For example, "42&img1&x" gives id 42, name img1 and date x.
     * trim drops space or NUL padding. Fields beyond the third are ignored.
     */
    private PhotoData parsePacket() {
        final int bitmapSize = PhotoData.getMaxBufferSize();
        final int textSize = PhotoData.getTextSize();
        // decodeByteArray returns null for bytes that are not a valid image, and the packet is
        // then built with a null bitmap.
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, bitmapSize);
        byte[] nameBuffer = new byte[textSize];
        // The text region starts right after the bitmap region: with a bitmap size of N, bytes N
        // to N + textSize - 1 are copied.
        System.arraycopy(buffer, bitmapSize, nameBuffer, 0, textSize);
        // The bytes are decoded with the platform default charset.
        String name = new String(nameBuffer);
        String[] fields = name.trim().split("&");
        // Fewer than three fields or a non-numeric id drops the packet. The caller then
        // skips it without error.
        if (fields.length < 3) {
            return null;
        }
        long fileId;
        try {
            fileId = Long.parseLong(fields[0]);
        } catch (NumberFormatException e) {
            return null;
        }
        String imageName = fields[1];
        String fileDate = fields[2];
        return new PhotoData(fileId, bitmap, imageName, fileDate);
    }

    /**
     * Called from initConnection on the connection thread, so the views get onConnected off the UI
     * thread.
     */
    private void notifyViewsConnected() {
        lock.lock();
        try {
            for (RemoteCamContract view : views) {
                view.onConnected();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Both branches post with id 0, so each call replaces the previous notification from this
     * method. Before Android O it uses the compat builder with an empty Intent as the content
     * action. From O on, a notification must go to an existing channel, so the channel is created
     * first when it is missing.
     */
    public static void showNotification(Context context, String title, String message) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setSmallIcon(R.drawable.ic_notifier);
            notificationManager.notify(0, builder.build());
        } else {
            // The channel id is the package name plus a fixed suffix, so it is the same on every
            // call and the channel is created only once.
            String id = context.getPackageName() + ".btClientsChannel";
            if (notificationManager.getNotificationChannel(id) == null){
                NotificationChannel notificationChannel = new NotificationChannel(id, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Notification.Builder builder = new Notification.Builder(context, id);
            builder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notifier);
            notificationManager.notify(0, builder.build());
        }
    }

    /**
     * Runs on the main thread and holds the client lock so the view list cannot change during a
     * loop. Codes 0, 3 and 4 come from the post methods, code 1 from initConnection, 2 and 5 are
     * the delayed follow-ups of 0 and 4, and 16 and 17 are forwarded by dispatchCommand. Any other
     * code does nothing.
     */
    private void handleUiMessage(Message msg) {
        lock.lock();
        try {
            switch(msg.what) {
                case 0: {
                    for (RemoteCamContract view : views) {
                        view.hideRefresh();
                        view.showMessage(activity.getString(R.string.bt_connect_message));
                    }
                    // Code 0 always schedules code 2 two seconds later; code 2 shows its text only
                    // if the link has dropped again by then.
                    Message message = mainHandler.obtainMessage(2, BluetoothClient.this);
                    mainHandler.sendMessageDelayed(message, 2000);
                    break;
                }
                case 1:
                    for (RemoteCamContract view : views) {
                        view.removeLoading();
                    }
                    break;
                case 2:
                    if (isReady()) {
                        break;
                    }
                    for (RemoteCamContract view : views) {
                        view.showMessage(activity.getString(R.string.bt_conn_err_message));
                    }
                    break;
                case 3:
                    for (RemoteCamContract view : views) {
                        view.showMessage(activity.getString(R.string.bt_sd_err_message));
                    }
                    break;
                case 4: {
                    for (RemoteCamContract view : views) {
                        view.showMessage(activity.getString(R.string.bt_read_err_message));
                        view.bindRefreshButton();
                    }
                    // This is the same pattern as code 0 with a 30-second delay: code 5 shows the
                    // reset message only if the link is still down.
                    Message message = mainHandler.obtainMessage(5,
                            BluetoothClient.this);
                    mainHandler.sendMessageDelayed(message, 30000);
                    break;
                }
                case 5:
                    // Like code 2, it keeps a link that is up again as it is.
                    if (isReady()) {
                        break;
                    }
                    for (RemoteCamContract view : views) {
                        view.hideRefresh();
                        view.showMessage(activity.getString(R.string.bt_reset_err_message));
                    }
                    break;
                // camera is set in setConfig; codes 16 and 17 only arrive from a running read
                // loop, so it is set by then.
                case 16: {
                    String toastMsg = activity.getString(R.string.ext_space_low_remote_message_1) + camera.getName() +
                            activity.getString(R.string.ext_space_low_remote_message_2);
                    Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show();
                    String notificationTitle = camera.getName() + ": " + activity.getString(R.string.ext_space_low_message_1);
                    showNotification(activity, notificationTitle, activity.getString(R.string.ext_space_low_message_2));
                    break;
                }
                case 17: {
                    String toastMsg = activity.getString(R.string.battery_low_remote_message_1) + camera.getName() +
                            activity.getString(R.string.battery_low_remote_message_2);
                    Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show();
                    String notificationTitle = camera.getName() + ": " + activity.getString(R.string.battery_low_message_1);
                    showNotification(activity, notificationTitle, activity.getString(R.string.battery_low_message_2));
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only the first failure after a connect records the error and restarts or resets, because
     * clearConnected succeeds just once. Later calls, and calls after resetState already cleared
     * the flag, do nothing.
     */
    private void handleError(IOException e) {
        lock.lock();
        try {
            if (clearConnected()) {
                monitor.setError(e);
                resumeOrReset();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Bytes other than 2, 8, 16 and 17 need no payload and are consumed with no action here;
     * readLoop still reports each byte through notifyProgress.
     */
    private void dispatchCommand(int command) throws IOException {
        switch (command) {
            case 2: {
                // switch the input to the first view's decoder
                setInputDecoderSafely(viewDecoder);
                break;
            }
            case 8:
                // a photo packet: bitmap bytes followed by text fields
                final int photoBufferSize = PhotoData.getMaxBufferSize() + PhotoData.getTextSize();
                // Reads the whole fixed-size photo packet into a fresh buffer. An IOException here
                // goes up to readLoop and ends the connection.
                allocateBuffer(photoBufferSize);
                streams.readInto(buffer, 0, photoBufferSize);
                PhotoData photoData = parsePacket();
                if (photoData != null) {
                    commandHandler.handlePacket(photoData);
                }
                break;
            case 16:
                // Codes 16 and 17 go through the main handler because they show a Toast and a
                // notification.
                mainHandler.obtainMessage(16, BluetoothClient.this).sendToTarget();
                break;
            case 17:
                mainHandler.obtainMessage(17, BluetoothClient.this).sendToTarget();
                break;
        }
    }

    private void allocateBuffer(int size) {
        this.buffer = new byte[size];
    }

    /**
     * Runs for every command byte after dispatchCommand, including unknown bytes and photo packets
     * that failed to parse.
     */
    private void notifyProgress(int command) {
        lock.lock();
        try {
            for (RemoteCamContract view : views) {
                view.handleResponse(command);
            }
        } finally {
            lock.unlock();
        }
    }

    private void markConnected() {
        connected.compareAndSet(false, true);
    }

    /**
     * Returns true only to the caller that changed the flag from true to false, which decides
     * whether handleError or finishRun tears the link down.
     */
    private boolean clearConnected() {
        return connected.compareAndSet(true, false);
    }

    /**
     * Runs on the controller pool after attachSocket. readLoop catches every Exception, so
     * finishRun flushes only when an Error escaped, because after an IOException handleError has
     * already cleared connected.
     */
    @Override
    public void run() {
        try {
            initConnection();
            readLoop();
        } finally {
            finishRun();
        }
    }

    /**
     * Clears the connector's running flag so a later executeWorker can start it again, and re-arms
     * reconnect before the UI and views are told. The greeting byte goes through writeByte, which
     * also releases a waiting DisconnectWaiter; a failed write is ignored.
     */
    private void initConnection() {
        ((SocketConnector) connector).clearRunning();
        reconnect.set(true);
        mainHandler.obtainMessage(1, BluetoothClient.this).sendToTarget();
        notifyViewsConnected();
        try {
            writeByte((byte) 2);
        } catch (IOException ignored) {}
    }

    /**
     * flush runs the DisconnectWaiter on the task pool, which stops a recording, detaches the
     * views and closes the socket.
     */
    private void finishRun() {
        if (clearConnected()) {
            flush();
        }
    }

    /**
     * An IOException from the socket ends the loop; end of stream (-1) is turned into one. Every
     * other exception is swallowed, and reading resumes at the next byte, even mid-packet.
     */
    private void readLoop() {
        while (true) {
            try {
                while (true) {
                    // Blocks until the camera sends the next command byte.
                    int command = streams.read();
                    if (command == -1) {
                        throw new IOException("socket closed");
                    }
                    dispatchCommand(command);
                    notifyProgress(command);
                }
            } catch (Exception e) {
                if (e instanceof IOException) {
                    handleError((IOException) e);
                    return;
                }
            }
        }
    }

    /**
     * Fails fast with the error recorded by handleError or DisconnectWaiter, then writes under
     * lock, then wakes a DisconnectWaiter that is waiting for this write. Only this write method
     * checks the pending error and releases the waiter; writeTwoBytes and writeByteArray do
     * neither.
     */
    @Override
    public void writeByte(byte data) throws IOException {
        monitor.throwPendingError();
        lock.lock();
        try {
            if (streams != null) {
                streams.writeByte(data);
            }
        } finally {
            lock.unlock();
        }
        monitor.release();
    }

    @Override
    public void writeTwoBytes(byte data, byte data2) throws IOException {
        lock.lock();
        try {
            if (streams != null) {
                streams.writeByte(data).writeByte(data2);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void writeByteArray(byte cmd, byte[] data) throws IOException {
        lock.lock();
        try {
            if (streams != null) {
                streams.writeByte(cmd).writeBytes(data);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void readBytes(int size) throws IOException {
        allocateBuffer(size);
        streams.readInto(buffer, 0, size);
    }

    /**
     * Sends command byte 9, then the file id, then flushes. Write errors are dropped.
     */
    @Override
    public void writeLong(long fileId) {
        lock.lock();
        try {
            streams.writeByte((byte) 9).writeLong(fileId).flush();
        } catch (IOException ignore) {}
        finally {
            lock.unlock();
        }
    }

    /**
     * Called from the connector thread after a successful connect. The old socket is closed first.
     */
    void attachSocket(BluetoothSocket socket) {
        lock.lock();
        try {
            if (streams != null) {
                streams.close();
            }
            streams = new StreamPair(socket);
            markConnected();
            // Clears the socket-closed error left by the last session, so writes work again on the
            // new socket.
            monitor.reset();
            // Starts run on the controller pool and returns without waiting for the read loop.
            TaskExecutor.executeController(this);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The argument must be a RemoteCamContract, because it is cast before it is stored.
     */
    public void addView(Releasable view)  {
        lock.lock();
        try {
            views.add((RemoteCamContract) view);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Applies the decoder to the current input stream, stores the result and then calls release on
     * every view. It takes no lock of its own; setInputDecoderSafely wraps it in the lock.
     */
    public void setInputDecoder(Converter<Byte, byte[], InputStream> inputDecoder) {
        this.inputDecoder = streams.decode(inputDecoder);
        notifyViewsReady();
    }

    @Override
    public void setFrameSink(final RemoteCamContract remoteCamContract) {
        lock.lock();
        try {
            if (views.isEmpty()) {
                this.currentView = remoteCamContract;
                this.viewDecoder = currentView.createDecoder();
            }
            remoteCamContract.setSender(this);
        } finally {
            lock.unlock();
        }
        addView(remoteCamContract);
    }

    @Override
    public void setConfig(DeviceInfo config) {
        camera = (BluetoothDeviceWrapper) config;
        connector = new SocketConnector(BluetoothClient.this, camera);
        monitor = new DisconnectWaiter(BluetoothClient.this);
        TaskExecutor.executeWorker(connector);
    }

    @Override
    public void setCommand(PacketCommand packetCommand) {
        this.commandHandler = packetCommand;
    }

    @Override
    boolean prepareSession() {
        lock.lock();
        try {
            if (currentView == null) {
                return false;
            }
            if (!currentView.isRecording()) {
                detachViews();
                return false;
            }
            currentView.stopRecording();
            detachViews();
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called by DisconnectWaiter while it holds the lock. Setting reconnect to false makes a later
     * handleError detach instead of reconnecting.
     */
    @Override
    void resetState() {
        reconnect.set(false);
        connected.set(false);
        streams.close();
    }

    /**
     * Any exception from setInputDecoder, including a NullPointerException while streams is still
     * null, is dropped, and the lock is released in every case.
     */
    public void setInputDecoderSafely(Converter<Byte, byte[], InputStream> transform) {
        lock.lock();
        try {
            setInputDecoder(transform);
        } catch (Exception ignore) {
        } finally {
            lock.unlock();
        }
    }

    @Override
    public CameraTask getTask() {
        return connector;
    }

    @Override
    public DeviceInfo getConfig() {
        return camera;
    }

    boolean isBluetoothEnabled() {
        return activity.isBluetoothEnabled();
    }

    boolean isBluetoothDiscovering() {
        return activity.isBluetoothDiscovering();
    }

    /**
     * acquire and release lend the client lock to DisconnectWaiter and SocketConnector.
     */
    @Override
    public void acquire() {
        lock.lock();
    }

    @Override
    public void release() {
        lock.unlock();
    }

    @Override
    public Condition getCondition() {
        // Each call makes a new Condition, so a signal reaches only threads waiting on that same
        // Condition object.
        return lock.newCondition();
    }

    @Override
    public boolean isReady() {
        return connected.get();
    }

    @Override
    public void flush() {
        if (monitor != null) {
            // Ends the session on the task pool without waiting for it.
            TaskExecutor.executeTask(monitor);
        }
    }

    /**
     * Only stops currentView's recording; the socket and the views stay as they are.
     */
    @Override
    public void close() {
        lock.lock();
        try {
            if (currentView!= null && currentView.isRecording()) {
                currentView.stopRecording();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public byte[] readResponse() {
        // Returns the buffer itself, not a copy; a later read replaces the field but does not
        // change this array.
        return buffer;
    }

    /**
     * Called from the connector thread. Code 0 shows the connect message and schedules the
     * 2-second check.
     */
    void postConnecting() {
        mainHandler.obtainMessage(0, BluetoothClient.this).sendToTarget();
    }

    void postConnectionError() {
        mainHandler.obtainMessage(3, BluetoothClient.this).sendToTarget();
    }

    void postReadError() {
        mainHandler.obtainMessage(4, BluetoothClient.this).sendToTarget();
    }

    public void clearViews() {
        lock.lock();
        try {
            this.views.clear();
        } finally {
            lock.unlock();
        }
    }

    public Converter<Byte, byte[], InputStream> getInputDecoder() {
        lock.lock();
        try {
            return inputDecoder;
        } finally {
            lock.unlock();
        }
    }

    /**
     * clearViews takes and releases the lock on its own, so for a short time views is empty while
     * currentView is still set.
     */
    public void detachViews() {
        clearViews();
        lock.lock();
        try {
            this.currentView = null;
        } finally {
            lock.unlock();
        }
    }

    public void notifyViewsReady() {
        lock.lock();
        try {
            for (Releasable view : views) {
                view.release();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Object getState() {
        // The state handed out is the current decoded input, read under the lock.
        return getInputDecoder();
    }

    /**
     * Binds one socket to its two streams for the life of one connection. If getting the streams
     * throws, both fields stay null.
     */
    private class StreamPair extends StreamHelper {
        private final InputStream input;
        private final OutputStream output;
        private final BluetoothSocket socket;

        StreamPair(BluetoothSocket socket) {
            this.socket = socket;
            InputStream in = null;
            OutputStream out = null;

            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException ignore) {}

            this.input = in;
            this.output = out;
        }

        int read() throws IOException {
            return input.read();
        }

        StreamPair writeByte(byte data) throws IOException {
            this.output.write(data);
            return this;
        }

        StreamPair writeLong(long value) throws IOException {
            // Hands the encoding to the inherited writeLong(OutputStream, long).
            writeLong(this.output, value);
            return this;
        }

        Converter<Byte, byte[], InputStream> decode(Converter<Byte, byte[], InputStream> decoder) {
            // Gives the raw input stream to the decoder's transform and returns its result.
            return decoder.transform(input);
        }

        void writeBytes(byte[] data) throws IOException {
            output.write(data);
        }

        public void readInto(byte[] data, int offset, int bytesRemaining) throws IOException {
            readFully(input, data, offset, bytesRemaining);
        }

        StreamPair flush() throws IOException {
            output.flush();
            return this;
        }

        /**
         * Closing the socket also makes a read blocked on it fail, which ends readLoop.
         */
        void close() {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Also closes the socket when the pair is garbage-collected; an IOException from a
            // second close is ignored.
            close();
        }
    }
}
