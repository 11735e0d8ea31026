/*
 * Receives one file over a Bluetooth RFCOMM connection and saves it to public Pictures or Movies
 * storage, reporting progress through a notification, broadcasts and a saved progress record.
 * handleIntent cancels any earlier receive and starts a StoppableThread running run(), which opens
 * a server socket and accepts one connection, then blocks on doneCondition until that thread
 * signals it is done. It then picks a unique target file and calls dismiss() on the same thread,
 * which reads a 10-byte decimal length header followed by that many bytes. All UI work goes
 * through a main-looper Handler using message codes 0 to 6, and the shared socket state is guarded
 * by the static ioLock.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.ConditionWaiter;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.LatestIntentService;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.ReceiveFileActivity;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothReceiveFileCommand extends LatestIntentService implements Dismissable, Runnable {

    /**
     * cancelReceive() closes this to unblock accept() in run(), and run() closes it once a client
     * has connected, so only one connection is taken per intent.
     */
    private BluetoothServerSocket serverSocket;

    /**
     * Taken from the intent's "file_name" extra; it picks the media folder and the base name of
     * targetFile.
     */
    private String fileName;
    private File targetFile;
    private Context context;
    /**
     * RFCOMM service UUID; a sending device must connect with this same UUID for accept() to
     * return its socket.
     */
    private UUID serviceUuid = UUID.fromString("937d4259-97a7-4ba6-97fa-3d42df528588");
    private RemoteViews notificationView;
    private NotificationCompat.Builder compatBuilder;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    /**
     * Bound to the main looper so notification, toast and broadcast work runs on the UI thread
     * while the transfer runs elsewhere. Messages are handled in send order, so code 0, sent first
     * by handleIntent, builds notificationView and the builders before codes 1 to 6 use them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        // Reposts notification id 0 with whichever builder code 0 created for this API level, so
        // changes to the RemoteViews become visible.
        private void updateNotification() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                BluetoothReceiveFileCommand.this.notificationManager.notify(0, compatBuilder.build());
            } else {
                BluetoothReceiveFileCommand.this.notificationManager.notify(0, BluetoothReceiveFileCommand.this.notificationBuilder.build());
            }
        }

        // Uses the same id 0 but clears the ongoing flag, so the user can swipe the final
        // notification away.
        private void showFinishedNotification() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                BluetoothReceiveFileCommand.this.notificationManager.notify(0, BluetoothReceiveFileCommand.this.compatBuilder.setOngoing(false).build());
            } else {
                BluetoothReceiveFileCommand.this.notificationManager.notify(0, BluetoothReceiveFileCommand.this.notificationBuilder.setOngoing(false).build());
            }
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                // Code 0 builds the custom view, the notification manager and the builder; nothing
                // is posted yet, because only case 1 and later call notify.
                case 0:
                    context = BluetoothReceiveFileCommand.this.getApplicationContext();

                    //Set up notification appearance
                    notificationView = new RemoteViews(BluetoothReceiveFileCommand.this.getPackageName(), R.layout.file_reception_view);
                    notificationView.setTextViewText(
                            R.id.notificationTitle,
                            BluetoothReceiveFileCommand.this.getString(R.string.app_name) + " " +
                                    BluetoothReceiveFileCommand.this.getString(R.string.bt_file_reception_title));

                    //Make notification be displayed
                    notificationManager = (NotificationManager) BluetoothReceiveFileCommand.this.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent intent = new Intent(context, ReceiveFileActivity.class);
                    // CLEAR_TASK exists only from Honeycomb, so older versions get NEW_TASK alone,
                    // which a non-activity context needs to start an activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        compatBuilder = new NotificationCompat.Builder(context);
                        compatBuilder.setContentIntent(contentIntent)
                                .setContent(notificationView)
                                .setSmallIcon(R.drawable.ic_notifier)
                                .setOngoing(true)
                                .setOnlyAlertOnce(true);
                    } else {
                        // From Oreo a notification must name a channel; the channel is created
                        // once and reused on later receives.
                        String id = getPackageName() + ".btReceiveFileChannel";
                        if (notificationManager.getNotificationChannel(id) == null) {
                            NotificationChannel channel = new NotificationChannel(
                                    id,
                                    getString(R.string.app_name) + " " + getString(R.string.bt_file_reception_title),
                                    NotificationManager.IMPORTANCE_DEFAULT
                            );

                            notificationManager.createNotificationChannel(channel);
                        }

                        notificationBuilder = new Notification.Builder(context, id);
                        notificationBuilder.setContentIntent(contentIntent)
                                .setCustomContentView(notificationView)
                                .setSmallIcon(R.drawable.ic_notifier)
                                .setOngoing(true)
                                .setOnlyAlertOnce(true);
                    }
                    break;

                // Code 1 means the target file is chosen, and obj is its path. A 0/0 bar and a 1/0
                // progress record mark the start before any length is known.
                case 1:
                    notificationView.setProgressBar(
                            R.id.notifyProgress,
                            0,
                            0,
                            false);
                    updateNotification();

                    //Save progress
                    saveProgress((String) message.obj, 1, 0);

                    sendBroadcast(new Intent(getString(R.string.action_get_file_started)));
                    break;

                // Code 2 carries the total length in arg1, the bytes received so far in arg2, and
                // the reused progress intent with the file path in obj.
                case 2:
                    Intent progressIntent = (Intent) message.obj;
                    final int total = message.arg1;
                    final int progress = message.arg2;

                    //Report progress to notification
                    notificationView.setProgressBar(
                            R.id.notifyProgress,
                            total,
                            progress,
                            false);
                    updateNotification();

                    //Report progress to activity
                    progressIntent.putExtra("length", total);
                    progressIntent.putExtra("offset", progress);
                    sendBroadcast(progressIntent);

                    //Save progress
                    saveProgress(progressIntent.getStringExtra("file_name"), total, progress);
                    break;

                // Code 3 means the media scan finished; obj is the scanned path, shown between the
                // two parts of the toast.
                case 3:
                    notificationView.setTextViewText(
                            R.id.notificationTitle,
                            BluetoothReceiveFileCommand.this.getString(R.string.app_name) + " " +
                                    BluetoothReceiveFileCommand.this.getString(R.string.bt_file_reception_done_title));
                    showFinishedNotification();
                    Toast.makeText(
                            context,
                            getString(R.string.bt_receive_file_done1) +
                                    message.obj +
                                    getString(R.string.bt_receive_file_done2),
                            Toast.LENGTH_LONG
                    ).show();

                    sendBroadcast(new Intent(getString(R.string.action_get_file_finished)));
                    break;

                // Codes 4, 5 and 6 differ only in the toast text: transfer error, storage not
                // mounted, and not enough free space.
                case 4:
                    showFinishedNotification();
                    Toast.makeText(context, getString(R.string.bt_receive_file_failed) + getString(R.string.bt_transfer_file_failed_message), Toast.LENGTH_LONG).show();
                    sendBroadcast(new Intent(getString(R.string.action_get_file_finished)));
                    break;

                case 5:
                    showFinishedNotification();
                    Toast.makeText(context, getString(R.string.bt_receive_file_failed) + getString(R.string.bt_receive_file_failed_media), Toast.LENGTH_LONG).show();
                    sendBroadcast(new Intent(getString(R.string.action_get_file_finished)));
                    break;

                case 6:
                    showFinishedNotification();
                    Toast.makeText(context, getString(R.string.bt_receive_file_failed) + getString(R.string.bt_receive_file_ext_sto_low), Toast.LENGTH_LONG).show();
                    sendBroadcast(new Intent(getString(R.string.action_get_file_finished)));
                    break;
            }
        }
    };
    private BluetoothSocket socket;
    /**
     * Computed once at class load, so hasFreeSpace() must call restat() to get current figures.
     */
    private static String storagePath = Environment.getExternalStorageDirectory().getPath();
    private static StatFs statFs = new StatFs(storagePath);
    private StoppableThread receiveThread;
    /**
     * Static, so every instance shares it; it guards the socket, the receive thread reference and
     * the stopped flag. Because it is reentrant, readLength() can call readFully() and
     * handleIntent() can call cancelReceive() while already holding it.
     */
    private static final Lock ioLock = new ReentrantLock();
    /**
     * stopReceiveThread() signals this when the accepting thread ends, which wakes handleIntent()
     * out of await().
     */
    private static final Condition doneCondition = ioLock.newCondition();

    public BluetoothReceiveFileCommand() {
        super("BluetoothReceiveFileCommand");
    }

    /**
     * Fills the whole buffer, then trims padding and parses it as a decimal number, so a 10-byte
     * header "      2048" gives 2048. A short stream throws EOFException and non-digits throw
     * NumberFormatException; dismiss() catches both.
     */
    private int readLength(InputStream in, byte[] buffer) throws IOException {
        int length;

        ioLock.lock();
        try {
            readFully(in, buffer, 0, buffer.length);
            length = Integer.parseInt(new String(buffer).trim());
        } finally {
            ioLock.unlock();
        }
        return length;
    }

    /**
     * Loops because a single read may return fewer bytes than asked. It returns the final fill
     * position, which equals length, so with offset 0 it is the byte count.
     */
    private int readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int filled = offset;

        ioLock.lock();
        try {
            while (filled < length) {
                int read = in.read(buffer, filled, length - filled);
                if (read == -1) throw new EOFException();
                filled += read;
            }
        } finally {
            ioLock.unlock();
        }

        return filled;
    }

    /**
     * The flag is set and the signal sent under the same lock handleIntent holds while checking
     * isRunning(), so the wakeup cannot be missed and the new flag value is visible.
     */
    private void stopReceiveThread(StoppableThread thread) {
        ioLock.lock();
        try {
            thread.requestStop();
            doneCondition.signalAll();
        } finally {
            ioLock.unlock();
        }
    }

    /**
     * Stores "path&total&progress" (38 is '&') in a private app file named by ReceiveFileActivity,
     * replacing any previous record. For example, path /x/a.mp4 with 2048 total and 1024 progress
     * gives "/x/a.mp4&2048&1024". Write errors are ignored.
     */
    private void saveProgress(String filePath, int total, int progress) {
        String prefsName = ReceiveFileActivity.getPrefsName();
        new File(getFilesDir(), prefsName).delete();
        try (FileOutputStream out = openFileOutput(prefsName, MODE_PRIVATE)) {
            out.write(filePath.getBytes());
            out.write(38);
            out.write(("" + total).getBytes());
            out.write(38);
            out.write(("" + progress).getBytes());
        } catch (Exception e) {}
    }

    private static boolean hasFreeSpace(int requiredSize) {
        statFs.restat(storagePath);
        // getAvailableBytes() exists from API 18; before that the block count is widened to long
        // before multiplying, so large volumes do not overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return (statFs.getAvailableBytes() >= requiredSize);
        } else {
            return ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() >= requiredSize);
        }
    }

    /**
     * Closing the server socket makes a blocked accept() throw, which ends run(). Dropping the
     * thread reference lets handleIntent's wait loop see no running thread. Callers hold ioLock.
     */
    private void cancelReceive() {
        try {
            serverSocket.close();
        } catch (Exception e) {}
        if (receiveThread != null) {
            receiveThread.interrupt();
            receiveThread = null;
        }
    }

    /**
     * When nothing has been accepted the socket is null, and the resulting NullPointerException is
     * treated as already closed.
     */
    private void closeSocket() throws IOException {
        ioLock.lock();
        try {
            socket.close();
        } catch (NullPointerException e) {
            return;
        } finally {
            ioLock.unlock();
        }
    }

    private void closeSocketQuietly() {
        try {
            closeSocket();
        } catch (IOException ignored) {
        }
    }

    /**
     * Deletes the partly written file so a failed transfer leaves nothing behind, then drops the
     * connection.
     */
    private void cleanupFailedFile() {
        if (targetFile != null) {
            targetFile.delete();
        }
        closeSocketQuietly();
    }

    /**
     * Compares canonical paths with a trailing separator, so a name containing "../" that resolves
     * outside dir is rejected, and a sibling such as "Movies2" does not match "Movies".
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns false when no client connected, and handleIntent then skips the transfer.
     */
    private boolean prepareTargetFile() {
        if (socket == null) {
            return false;
        }

        // Any name containing ".jpeg" goes to Pictures and everything else to Movies, in a
        // subfolder named after the app.
        String dirType = fileName.contains(".jpeg") ?
                Environment.DIRECTORY_PICTURES :
                Environment.DIRECTORY_MOVIES;

        File dir = new File(
                Environment.getExternalStoragePublicDirectory(
                        dirType),
                getString(R.string.app_name)
        );

        // mkdir creates only the last level, so the public parent directory must already exist.
        if (!dir.exists() && !dir.mkdir()) {
            return false;
        }

        targetFile = new File(dir, fileName);
        if (targetFile.exists()) {
            // The suffix goes before the last dot, or at the end when there is none: "clip.mp4"
            // becomes "clip_1.mp4" then "clip_2.mp4", and "clip" becomes "clip_1".
            int dot = fileName.contains(".") ? fileName.lastIndexOf('.') : fileName.length();
            int index = 1;

            while (targetFile.exists()) {
                targetFile = new File(dir, fileName.substring(0, dot) + "_" + index + fileName.substring(dot));
                ++index;
            }
        }

        if (!isInsideDir(dir, targetFile)) {
            targetFile = null;
            return false;
        }

        // The final path is known only at this point, so the start of the transfer is announced
        // here.
        handler.obtainMessage(1, targetFile.toString()).sendToTarget();

        return true;
    }

    @Override
    protected void doWork() {
        // Cancels any pending accept under the lock, then closes a connected socket.
        ioLock.lock();
        try {
            cancelReceive();
        } finally {
            ioLock.unlock();
        }
        release();
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Sent before anything else so the notification objects exist when later messages arrive.
        handler.sendEmptyMessage(0);
        fileName = intent.getStringExtra("file_name");

        if (fileName != null) {
            //Stop old receive thread
            ioLock.lock();
            try {
                cancelReceive();
                //Set up the new receive thread
                receiveThread = new StoppableThread(this);
                receiveThread.start();
                // await() releases ioLock while waiting, which lets run() take it in closeSocket()
                // and stopReceiveThread(). The loop ends when run() flags the thread stopped, or
                // when cancelReceive() on another path sets receiveThread to null.
                while (receiveThread != null && receiveThread.isRunning()) {
                    doneCondition.await();
                }
            } catch (InterruptedException ignored) {
            } finally {
                ioLock.unlock();
            }

            //Show the notification icon
            if (prepareTargetFile()) {
                // The file is read here on the intent's thread after the accepting thread has
                // finished, not on the StoppableThread.
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        // Checked before the output stream is opened, so no file is created on unmounted storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            handler.obtainMessage(5).sendToTarget();
        } else {
            //Receive the file and save it locally
            try (FileOutputStream out = new FileOutputStream(targetFile)) {
                InputStream in;
                ioLock.lock();
                try {
                    in = socket.getInputStream();
                } finally {
                    ioLock.unlock();
                }
                Intent progressIntent = new Intent(getString(R.string.action_get_file_progress));
                progressIntent.putExtra("file_name", targetFile.toString());

                // The incoming data is a 10-byte ASCII decimal length followed by exactly that
                // many file bytes.
                byte[] lengthField = new byte[10];
                int received = 0;
                int length = readLength(in, lengthField);
                if (hasFreeSpace(length)) {
                    //Clean up the old message for this file, if there were any
                    handler.removeMessages(2);

                    byte[] buffer = new byte[4096];
                    // Full 4096-byte chunks are read while received is below readLimit, and the
                    // remainder is read once afterwards. For length 10000, readLimit is 5904, two
                    // chunks bring received to 8192, and the last read takes 1808 bytes. For
                    // length 1000, readLimit is negative, so no chunk is read and the last read
                    // takes all 1000.
                    int readLimit = length - buffer.length;
                    long lastReport = SystemClock.uptimeMillis();

                    while (received < readLimit) {
                        // Progress is posted at most once every 2 seconds so the notification and
                        // broadcasts are not flooded.
                        if (SystemClock.uptimeMillis() - lastReport >= 2000) {
                            handler.obtainMessage(2, length, received, progressIntent).sendToTarget();
                            lastReport = SystemClock.uptimeMillis();
                        }
                        int bytesRead = readFully(in, buffer, 0, buffer.length);
                        out.write(buffer);
                        received += bytesRead;
                    }

                    int lastLength = length - received;
                    byte[] lastBuffer = new byte[lastLength];
                    int lastRead = readFully(in, lastBuffer, 0, lastLength);
                    out.write(lastBuffer);
                    received += lastRead;
                    // The final report has received equal to length, so the bar and the saved
                    // record reach the full size.
                    handler.obtainMessage(2, length, received, progressIntent).sendToTarget();
                    closeSocketQuietly();

                    //Make it show up in the gallery after scanning
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[] {targetFile.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // Completion is announced only after the scan, so the path in the
                            // toast is the one the scanner reported.
                            handler.obtainMessage(3, path).sendToTarget();
                        }
                    });

                } else {
                    handler.sendEmptyMessage(6);
                    cleanupFailedFile();
                }
            } catch (Exception e){
                handler.sendEmptyMessage(4);
                cleanupFailedFile();
            }
        }
    }

    //Make sure we clean up the socket afterwards
    public void release() {
        closeSocketQuietly();
    }

    @Override
    protected void finalize() throws Throwable {
        // Also closes the socket if the object is collected while still holding a connection.
        super.finalize();
        release();
    }

    @Override
    public void onDestroy() {
        // Stops a pending accept before closing the socket, so the worker is not left blocked
        // after the service is destroyed.
        ioLock.lock();
        try {
            cancelReceive();
        } finally {
            ioLock.unlock();
        }
        release();
        super.onDestroy();
    }

    /**
     * Carries a stop flag that is written in stopReceiveThread() and read in handleIntent(), both
     * only while ioLock is held.
     */
    private static class StoppableThread extends Thread {
        private boolean stopped;

        StoppableThread(Runnable runnable) {
            super(runnable);
        }

        boolean isRunning() {
            return !stopped;
        }

        void requestStop() {
            this.stopped = true;
        }
    }

    @Override
    public void run() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Drops any connection left from an earlier receive before listening again.
            closeSocket();

            //Give it 3 tries to open the server socket
            BluetoothAdapter btAdapter;
            // BluetoothManager gives the adapter from API 18; earlier versions use the static
            // default adapter.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                btAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            }
            ConditionWaiter waiter = null;
            short counter = 1;
            do {
                try {
                    serverSocket = btAdapter.listenUsingRfcommWithServiceRecord("GetSenseFile", serviceUuid);
                } catch (IOException ioe) {
                    try {
                        serverSocket.close();
                    } catch (Exception e) {}
                    serverSocket = null;

                    //Wait before trying again
                    if (waiter == null) {
                        waiter = new ConditionWaiter(ioLock);
                    }
                    // Each retry waits longer: after the first failure it passes 200 and 11, after
                    // the second 400 and 12. No wait happens after a success.
                    waiter.waitMillis(counter * 200, counter + 10);
                    ++counter;
                }

            } while (serverSocket == null && counter <= 3);

            // After three failed attempts the thread ends; the finally block still wakes
            // handleIntent, and socket stays null, so prepareTargetFile() returns false.
            if (serverSocket == null) {
                return;
            }

            //From this point, we have a server socket, so let us wait for an incoming file transfer
            do {
                try {
                    // Blocks until a client connects or cancelReceive() closes the server socket,
                    // which throws and ends the thread.
                    socket = serverSocket.accept();
                } catch (IOException ioe) {
                    return;
                }

                if (socket == null) {
                    //We continue to wait for new socket connection
                    continue;
                }

                break;
            } while (true);

            try {
                // Closed after the first accepted client, so later clients are not taken for this
                // intent.
                serverSocket.close();
            } catch (Exception ignored) {}

        } catch (Exception e) {} finally {
            // Runs on every exit path, including early returns and swallowed exceptions, so
            // handleIntent() is always woken. The cast holds when run() is started through the
            // StoppableThread created in handleIntent().
            stopReceiveThread((StoppableThread) Thread.currentThread());
        }
    }
}
