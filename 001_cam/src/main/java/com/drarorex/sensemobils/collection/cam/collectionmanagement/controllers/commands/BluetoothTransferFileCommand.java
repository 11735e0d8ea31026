/*
 * Sends one media file over a Bluetooth RFCOMM socket to the device whose address arrives in the
 * intent. onHandleIntent starts a TransferThread that runs this object's run() to connect, and
 * waits on the shared static lock's condition until that thread marks itself finished. It then
 * calls execute(), which streams the file. Progress and outcome go as message codes 0 to 5 to a
 * main-looper handler, which builds and updates a custom-view notification, shows toasts and
 * broadcasts start, progress and finish actions. The static lock guards the socket and
 * transferThread, which are touched by the service thread, the connecting thread and
 * onRepeatedStart or onDestroy.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.LatestIntentService;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothTransferFileCommand
        extends LatestIntentService implements Command, Runnable {

    /**
     * Static, so one lock and one condition are shared by every instance. onHandleIntent awaits
     * the condition and finishThread signals it.
     */
    private static final Lock lock = new ReentrantLock();
    private static final Condition condition = lock.newCondition();
    private String address;
    private BluetoothSocket socket;
    /**
     * Fixed service record UUID for the RFCOMM socket; a connection succeeds only if the remote
     * device offers a service under this same UUID.
     */
    private UUID uuid = UUID.fromString("937d4259-97a7-4ba6-97fa-3d42df528588");
    private long fileId;
    private TransferThread transferThread;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private NotificationCompat.Builder builder;
    private Notification.Builder notificationBuilder;
    private Context appContext;
    /**
     * Runs on the main looper, so notification updates and toasts happen on the UI thread. Codes:
     * 0 sets up the notification, 1 means connected, 2 is progress (arg1 = total bytes, arg2 =
     * bytes sent), 3 means done, 4 means failed and 5 means storage is not mounted. Message 0 must
     * be handled before any other, since the others use the views and builders it creates.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // Always posts under id 0, so each call replaces the one transfer notification instead of
        // adding another.
        private void showNotification() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationManager.notify(0, builder.build());
            } else {
                notificationManager.notify(0, notificationBuilder.build());
            }
        }

        // Keeps the notification visible but no longer ongoing, so the user can swipe it away once
        // the transfer ends either way.
        private void clearOngoing() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationManager.notify(0, builder.setOngoing(false).build());
            } else {
                notificationBuilder.setOngoing(false);
                Notification notification = notificationBuilder.build();
                notificationManager.notify(0, notification);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Builds a new RemoteViews and builder on each message 0, so each transfer
                    // starts from a fresh notification.
                    appContext = getApplicationContext();
                    remoteViews = new RemoteViews(getPackageName(), R.layout.file_transfer_view);
                    remoteViews.setTextViewText(R.id.notificationTitle, getString(R.string.app_name)
                            + " " + getString(R.string.bt_file_transfer_title));
                    notificationManager = (NotificationManager)
                            getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        builder = new NotificationCompat.Builder(appContext);
                        builder.setContent(remoteViews).setSmallIcon(R.drawable.ic_notifier).setOngoing(true).setOnlyAlertOnce(true);
                    } else {
                        // The channel is created only when it is missing, so later transfers reuse
                        // it.
                        String channelId = getPackageName() + ".btTransferFileChannel";
                        if (notificationManager.getNotificationChannel(channelId) == null) {
                            CharSequence name = getString(R.string.app_name) + " "
                                    + getString(R.string.bt_file_transfer_title);
                            NotificationChannel channel = new NotificationChannel(channelId, name,
                                    NotificationManager.IMPORTANCE_DEFAULT);
                            notificationManager.createNotificationChannel(channel);
                        }
                        notificationBuilder = new Notification.Builder(appContext, channelId);
                        notificationBuilder.setCustomContentView(remoteViews)
                                .setSmallIcon(R.drawable.ic_notifier)
                                .setOngoing(true)
                                .setOnlyAlertOnce(true);
                    }
                    break;
                case 1:
                    // A maximum of 0 and a progress of 0 show an empty, determinate bar when the
                    // connection is made.
                    remoteViews.setProgressBar(R.id.notifyProgress, 0, 0, false);
                    showNotification();
                    sendBroadcast(new Intent(getString(R.string.action_send_file_started)));
                    break;
                case 2:
                    // For example, arg1 100000 and arg2 40960 draw the bar about 41% full.
                    remoteViews.setProgressBar(R.id.notifyProgress, msg.arg1, msg.arg2, false);
                    showNotification();
                    sendBroadcast(new Intent(getString(R.string.action_send_file_progress)));
                    break;
                case 3:
                    remoteViews.setTextViewText(R.id.notificationTitle,
                        getString(R.string.app_name) + " "
                                + getString(R.string.bt_file_transfer_done_title));
                    clearOngoing();

                    Toast.makeText(appContext,
                            getString(R.string.bt_transfer_file_done),
                            Toast.LENGTH_SHORT).show();

                    sendBroadcast(new Intent(getString(R.string.action_send_file_finished)));
                    break;
                case 4:
                    clearOngoing();

                    Toast.makeText(appContext,
                            getString(R.string.bt_transfer_file_failed)
                                    + getString(R.string.bt_transfer_file_failed_message),
                            Toast.LENGTH_LONG).show();

                    sendBroadcast(new Intent(getString(R.string.action_send_file_finished)));
                    break;
                case 5:
                    clearOngoing();

                    Toast.makeText(appContext,
                            getString(R.string.bt_transfer_file_failed)
                                    + getString(R.string.bt_receive_file_failed_media),
                            Toast.LENGTH_LONG).show();

                    sendBroadcast(new Intent(getString(R.string.action_send_file_finished)));
                    break;
                default:
                    break;
            }
        }
    };

    public BluetoothTransferFileCommand() {
        super("BluetoothTransferFileCommand");
    }

    /**
     * Sets the flag and signals while holding the lock, so the wait loop in onHandleIntent sees
     * the new value when it wakes and leaves.
     */
    private void finishThread(TransferThread thread) {
        //noinspection LockAcquiredButNotSafelyReleased
        lock.lock();
        try {
            //noinspection ConstantConditions
            thread.markFinished();

            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callers hold the lock. Setting the field to null also ends the wait loop in onHandleIntent
     * at its next check.
     */
    private void interruptTransfer() {
        if (transferThread != null) {
            transferThread.interrupt();
            transferThread = null;
        }
    }

    /**
     * When no socket exists yet, the NullPointerException is swallowed, so this is a no-op before
     * the first connection.
     */
    private void closeSocket() throws IOException {
        //noinspection LockAcquiredButNotSafelyReleased
        lock.lock();
        try {
            socket.close();
        } catch (NullPointerException e) {
            // no socket available
        } finally {
            lock.unlock();
        }
    }

    private void closeSocketQuietly() {
        try {
            closeSocket();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Wire format: a 10-byte header holding the file size as decimal ASCII digits padded with zero
     * bytes, followed by exactly that many raw bytes. It ends by posting message 3 on success, 4
     * on any exception, or 5 if storage is not mounted.
     */
    private void transferFile() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            handler.obtainMessage(5).sendToTarget();
            return;
        }
        InputStream stream = null;
        try {
            ContentResolver resolver = getContentResolver();

            // The same id is tried as a video first and, if no video opens, as an image.
            Uri uri = getMediaUri(fileId, 0);
            try {
                stream = resolver.openInputStream(uri);
            } catch (FileNotFoundException fnf) {
                uri = getMediaUri(fileId, 1);
                stream = resolver.openInputStream(uri);
            }

            byte[] header = new byte[10];
            // The size is the media store's: available() only counts the bytes ready now.
            Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.SIZE}, null, null, null);
            cursor.moveToFirst();
            int fileSize = cursor.getInt(0);
            cursor.close();
            // For a size of 123456, the six digit bytes fill header[0..5] and header[6..9] stay 0.
            // A positive int has at most 10 digits, so it fits.
            byte[] digits = ("" + fileSize).getBytes();

            System.arraycopy(digits, 0, header, 0, digits.length);

            OutputStream os;
            //noinspection LockAcquiredButNotSafelyReleased
            lock.lock();
            try {
                os = socket.getOutputStream();
                os.write(header);
            } finally {
                lock.unlock();
            }

            // Drops progress messages still queued from an earlier transfer so they cannot show
            // stale numbers.
            handler.removeMessages(2);
            byte[] buff = new byte[4096];
            long lastUpdate = SystemClock.uptimeMillis();
            // Up to 4096 bytes go at a time, as many as each read gives, until fileSize are sent.
            int sent = 0;
            while (sent < fileSize) {
                // Each read is capped at the bytes still owed, so no more than fileSize bytes go
                // out even if the stream is longer. With fileSize 10000, the reads ask for 4096,
                // 4096 and then 1808.
                int read = stream.read(buff, 0, Math.min(buff.length, fileSize - sent));
                // A stream that ends before fileSize bytes ends in message 4 through the catch
                // below.
                if (read == -1) throw new EOFException();
                //noinspection LockAcquiredButNotSafelyReleased
                lock.lock();
                try {
                    os.write(buff, 0, read);
                } finally {
                    lock.unlock();
                }
                sent += read;
                // Throttles progress updates to at most one every 2 seconds.
                if (SystemClock.uptimeMillis() - lastUpdate >= 2000) {
                    handler.obtainMessage(2, fileSize, sent).sendToTarget();
                    lastUpdate = SystemClock.uptimeMillis();
                }
            }

            os.flush();
            // The last progress message always shows a full bar before the done message.
            handler.obtainMessage(2, fileSize, sent).sendToTarget();
            handler.obtainMessage(3).sendToTarget();
        } catch (Exception ioEx) {
            handler.obtainMessage(4).sendToTarget();
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * mediaType 0 gives a video URI and 1 an image URI. Any other value gives null.
     */
    public Uri getMediaUri(long fileId, int mediaType) {
        if (mediaType == 0) {
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    fileId);
        } else if (mediaType == 1) {
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    fileId);
        }
        return null;
    }

    @Override
    protected void onRepeatedStart() {
        // Closing the socket makes a transfer still writing end in its catch; the interrupt stops
        // one still trying to connect.
        closeSocketQuietly();
        //noinspection LockAcquiredButNotSafelyReleased
        lock.lock();
        try {
            interruptTransfer();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Message 0 is sent before the extras are read, even when no address is given. In that case
     * nothing else happens. A missing file id defaults to 0.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        handler.sendEmptyMessage(0);

        //noinspection ConstantConditions
        address = intent.getStringExtra("com.drarorex.sensemobils.collection.cam.sendfile.extra.ADDR");
        if (address != null) {
            fileId = intent.getLongExtra("com.drarorex.sensemobils.collection.cam.sendfile.extra.FILE_ID", 0L);
            //noinspection LockAcquiredButNotSafelyReleased
            lock.lock();
            try {
                // Stops any earlier connecting thread before a new one starts, so at most one
                // runs.
                interruptTransfer();
                transferThread = new TransferThread(this);
                transferThread.start();

                while (transferThread != null && transferThread.isRunning()) {
                    // await releases the lock while waiting, which lets run() take it in
                    // finishThread. An interrupted wait is ignored and execute still runs.
                    condition.await();
                }
            } catch (InterruptedException ie) {
                // ignored
            } finally {
                lock.unlock();
            }

            // Runs after the lock is released and whether or not a connection was made. If the
            // socket is missing or not connected, the write in transferFile throws and message 4
            // follows.
            execute();
        }
    }

    @Override
    public void execute() {
        transferFile();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the socket as a last resort if the service is collected with the socket still
        // open.
        closeSocketQuietly();
    }

    @Override
    public void onDestroy() {
        // Closing the socket first ends a transfer that is still writing. The interrupt then stops
        // a connect loop that is sleeping.
        closeSocketQuietly();
        //noinspection LockAcquiredButNotSafelyReleased
        lock.lock();
        try {
            interruptTransfer();
        } finally {
            lock.unlock();
        }
        super.onDestroy();
    }

    /**
     * Must run on a TransferThread: the cast in the finally block needs it. The thread lowers its
     * priority, closes any earlier socket, resolves the device and tries to connect. On success
     * the socket stays open for transferFile. The finally block always marks the thread finished
     * and wakes the waiter, whether the connection succeeded, failed or was interrupted.
     */
    @Override
    public void run() {
        try {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            closeSocket();

            BluetoothDevice device;
            // BluetoothManager exists only from API 18, so older versions use the default adapter.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            } else {
                BluetoothManager btManager = (BluetoothManager)
                        getSystemService(BLUETOOTH_SERVICE);
                device = btManager.getAdapter().getRemoteDevice(address);
            }

            // The manager starts listening only after it sent its request, so a refused
            // connection is tried again, 5 times in all, half a second apart.
            for (int attempt = 0; device != null && attempt < 5; attempt++) {
                // If the thread is interrupted, this sleep throws and the outer catch ends the
                // loop.
                if (attempt > 0) Thread.sleep(500);
                try {
                    socket = device.createRfcommSocketToServiceRecord(uuid);
                } catch (IOException connEx) {
                    // ignored
                }

                if (socket != null) {
                    try {
                        socket.connect();
                        // Message 1 is sent only after connect() returns, so the notification
                        // shows only once a link exists.
                        handler.sendEmptyMessage(1);
                        break;
                    } catch (IOException connEx) {
                        try {
                            socket.close();
                        } catch (IOException closeEx) {
                            // ignored
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignored: finally block will tell thread instance
        } finally {
            //noinspection ConstantConditions,CastCanBeRemovedNarrowingVariableType
            finishThread((TransferThread) Thread.currentThread());
        }
    }

    /**
     * Carries the finished flag that the wait loop in onHandleIntent reads. The flag is written in
     * finishThread and read in that loop, both while holding the shared lock.
     */
    private static class TransferThread extends Thread {
        private boolean finished;

        TransferThread(Runnable runnable) {
            super(runnable);
        }

        boolean isRunning() {
            return !finished;
        }

        void markFinished() {
            finished = true;
        }
    }
}
