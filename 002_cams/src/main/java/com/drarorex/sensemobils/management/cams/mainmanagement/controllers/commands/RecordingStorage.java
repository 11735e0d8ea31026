package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.content.Context;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.trial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Controls recording storage, media scanning and notifications.
 */
public class RecordingStorage implements MediaRecorder.OnInfoListener {

    /**
     * Callback invoked when the recorder reaches its maximum file size.
     */
    interface SpaceCallback {

        /**
         * Performs on low space action.
         */
        void onOutOfSpace();
    }

    /**
     * Notifies {@link android.media.MediaStore}(media item database) that file was added with media scanner.
     */
    private class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {

        private String scanPath;
        private MediaScannerConnection.OnScanCompletedListener listener;
        /**
         * Time allowed after connecting before message 2 completes the scan anyway, with a null
         * uri.
         */
        private int delayMs = 500;
        private MediaScannerConnection connection;

        /**
         * Initializes connection to {@link android.media.MediaScannerConnection}.
         *
         * @param context calling context(Activity)
         */
        MediaScannerWrapper(Context context) {
            connection = new MediaScannerConnection(context, this);
        }

        /**
         * Completes the current scan without a uri; used as a delayed fallback.
         */
        void completeWithoutUri() {
            // Listeners must accept a null uri. A normal completion removes this fallback, so it
            // never completes a later scan.
            onScanCompleted(scanPath, null);
        }

        /**
         * Sets up scanning for specific path. May specify optional listener to notify when scanning
         * is done.
         *
         * @param path     file path to scan
         * @param listener optional callback for scan done
         */
        void scan(String path, MediaScannerConnection.OnScanCompletedListener listener) {
            // Only one scan is tracked; a new call replaces the previous path and listener.
            scanPath = path;
            this.listener = listener;
            // Disconnecting first makes connect() fire onMediaScannerConnected again for the new
            // path.
            if (connection.isConnected()) {
                connection.disconnect();
            }
            connection.connect();
        }

        /**
         * Is called at starting scan time.
         */
        public void onMediaScannerConnected() {
            // The fallback is armed before scanning, so the scan completes after delayMs even if
            // the scanner never reports back.
            handler.sendEmptyMessageDelayed(2, delayMs);
            connection.scanFile(scanPath, null);
        }

        /**
         * Cleans up after finishing scan task.
         *
         * @param path scanned path
         * @param uri  {@link android.media.MediaStore} source
         */
        public synchronized void onScanCompleted(String path, Uri uri) {
            // The pending fallback is dropped, and the lock lets only one of the scanner's thread
            // and the fallback call the listener. The listener is optional; cleanup runs either
            // way.
            handler.removeMessages(2);
            if (listener != null) {
                listener.onScanCompleted(path, uri);
            }
            connection.disconnect();
            scanPath = null;
            listener = null;
        }
    }

    /**
     * Static and read once at class load; shared by every instance and by the static hasSpace.
     */
    private static String storagePath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Each constructor call replaces this. hasSpace requires at least one instance to have been
     * constructed first.
     */
    private static StatFs statFs;
    private MediaScannerWrapper scanner;
    /**
     * Bound to the main looper so toasts and fallbacks run on the UI thread whichever thread posts.
     * Message 0 is a setup error with text in obj, 1 means max file size reached, 2 is the scan
     * fallback.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(context, context.getString(R.string.media_dir_setup_error_message_1)
                            + msg.obj + context.getString(R.string.media_dir_setup_error_message_2), Toast.LENGTH_LONG)
                            .show();
                    break;
                case 1:
                    // If the callback throws, the message is reposted and the toast is skipped, so
                    // the callback runs again until it returns normally.
                    if (spaceCallback != null) {
                        try {
                            spaceCallback.onOutOfSpace();
                        } catch (Exception e) {
                            sendEmptyMessage(1);
                            break;
                        }
                    }
                    // Shown after the callback returns, or on its own when no callback is set.
                    showLowSpaceToast();
                    break;
                case 2:
                    scanner.completeWithoutUri();
            }
        }
    };
    private Context context;
    private SpaceCallback spaceCallback;

    /**
     * All actions with storage initialization.
     *
     * @param context caller context(activity)
     */
    public RecordingStorage(Context context) {
        this.context = context;
        // The external storage root is the path used for every space check.
        statFs = new StatFs(storagePath);
        scanner = new MediaScannerWrapper(context);
    }

    /**
     * Checks for specified storage space available.
     *
     * @param size size to compare
     * @return true if greater space size or equals, false otherwise
     */
    public static boolean hasSpace(int size) {
        boolean hasSpace = true;
        // Refreshes the figures, which go stale as files are written.
        statFs.restat(storagePath);
        // getAvailableBytes exists from API 18 on. Older versions multiply blocks by block size,
        // casting to long first: 1,000,000 blocks of 4096 bytes is 4,096,000,000, beyond int
        // range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            hasSpace = statFs.getAvailableBytes() >= size;
        } else {
            hasSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize() >= size;
        }
        return hasSpace;
    }

    /**
     * @return size of available space in bytes.
     */
    private long availableBytes() {
        // Same API split as hasSpace; the result becomes the recorder's file size cap.
        long availBytes = 0;
        statFs.restat(storagePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availBytes = statFs.getAvailableBytes();
        } else {
            availBytes = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        }
        return availBytes;
    }

    /**
     * Builds video file path with unique name.
     *
     * @param videoDir parent directory
     * @return result file object
     */
    File buildVideoFile(File videoDir) {
        // Second resolution, giving CVID_yyyyMMdd_HHmmss.mp4; two calls within one second give the
        // same name. Locale.ROOT keeps ASCII digits on any device locale.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        return new File(videoDir.getPath() + File.separator + "CVID_" + timestamp + ".mp4");
    }

    /**
     * Creates video file parent directory if not exists.
     *
     * @param dir new parent directory child
     * @return created directory or null if creation failed
     */
    File videoDir(String dir) {
        File videoDir = null;
        // Returns null in two cases: storage not mounted, which also posts a toast, or mkdirs
        // failing, which posts none.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File moviesDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            videoDir = new File(moviesDir, dir);
            if (!videoDir.exists() && !videoDir.mkdirs()) {
                videoDir = null;
            }
        } else {
            // Posted through the handler so the toast shows on the main thread even when called
            // from another thread.
            handler.obtainMessage(0, context.getString(R.string.action_record_message)).sendToTarget();
        }
        return videoDir;
    }

    /**
     * Sets up record actions.
     *
     * @param recorder recorder driver
     */
    void configureRecorder(MediaRecorder recorder) {
        // The listener is set so the size limit below is reported to onInfo.
        recorder.setOnInfoListener(this);
        // Caps the file at the current free bytes; reaching the cap raises MAX_FILESIZE_REACHED.
        recorder.setMaxFileSize(availableBytes());
    }

    /**
     * Sets up callback to notify when space is over.
     *
     * @param spaceCallback {@link SpaceCallback} implementation instance
     */
    public void setSpaceCallback(SpaceCallback spaceCallback) {
        this.spaceCallback = spaceCallback;
    }

    /**
     * Informs if storage can be used for recording or taking photo.
     *
     * @return true if space isn't enough, false otherwise
     */
    public boolean isStorageFull() {
        // Full means no free block at all, not merely low space.
        boolean isFull = false;
        statFs.restat(storagePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isFull = statFs.getAvailableBlocksLong() < 1;
        } else {
            isFull = statFs.getAvailableBlocks() < 1;
        }
        return isFull;
    }

    /**
     * Notifies user that external storage space is low.
     */
    public void showLowSpaceToast() {
        Toast.makeText(context, R.string.ext_space_low_local_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds photo file path with unique name.
     *
     * @param photoDir parent directory
     * @return result file object
     */
    File buildPhotoFile(File photoDir) {
        // Same scheme as video files, with the CPIC_ prefix and .jpeg extension.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT)
                .format(new Date());
        return new File(photoDir.getPath() + File.separator + "CPIC_" + timestamp
                + ".jpeg");
    }

    /**
     * Creates photo file parent directory if not exists.
     *
     * @param dir new parent directory child
     * @return created directory or null if creation failed
     */
    File pictureDir(String dir) {
        File picDir = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File picturesDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            picDir = new File(picturesDir, dir);
            if (!picDir.exists() && !picDir.mkdirs()) {
                picDir = null;
            }
        } else {
            handler.obtainMessage(0, context.getString(R.string.action_take_pic_message)).sendToTarget();
        }
        return picDir;
    }

    /**
     * Prepares new file stream.
     *
     * @param outputFile media stream container
     * @return created stream or null on failure
     */
    FileOutputStream openOutput(File outputFile) {
        // Any failure yields null.
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(outputFile);
        } catch (Exception ignored) {
        }
        return stream;
    }

    /**
     * Posts a low space notice when the maximum file size is reached.
     *
     * @param mr       recorder driver
     * @param what     info code to compare with
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Other info codes are ignored; message 1 runs the callback and toast on the main thread.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Scans new file path to notify {@link android.media.MediaStore} about file that appeared
     * on a storage.
     *
     * @param file     target path to scan
     * @param listener callback to notify when task is finished
     */
    void scanFile(File file, MediaScannerConnection.OnScanCompletedListener listener) {
        // A null file is skipped without notice.
        if (file != null) {
            scanner.scan(file.getPath(), listener);
        }
    }
}
