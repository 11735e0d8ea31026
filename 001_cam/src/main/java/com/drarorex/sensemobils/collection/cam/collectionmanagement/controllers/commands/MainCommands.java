/*
 * Handles the external storage used for captures. A shared StatFs answers free-space questions,
 * createDir and createFile build timestamped paths under the public Pictures and Movies
 * directories, and scanFile makes saved files visible. It is also the MediaRecorder's info
 * listener: configureRecorder caps the file at the free space, and onInfo posts message 1 to the
 * main-thread handler, which calls the registered SpaceCallback and shows a toast. A storage that
 * is not mounted takes the same route with message 0.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands;

import android.content.Context;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.widget.Toast;

import com.drarorex.sensemobils.collection.cam.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Storage of the pictures and recordings: free space, directories, file names and media scans.
 */
public class MainCommands implements MediaRecorder.OnInfoListener {

    /**
     * Called when the recorder reaches its maximum file size
     */
    interface SpaceCallback {
        void onMaxFileSizeReached();
    }

    /**
     * Read once at class load; shared by every instance and by the static hasFreeSpace.
     */
    private static String storagePath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Each constructor call replaces this; hasFreeSpace needs one instance first.
     */
    private static StatFs statFs;
    private Context context;
    private SpaceCallback spaceCallback;
    /**
     * Bound to the main looper so toasts show whichever thread posts. Message 0 means the storage
     * is not mounted, 1 means the maximum file size was reached.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(context, R.string.media_dir_error_message, Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    // The callback is optional; the storage-full toast shows either way.
                    if (spaceCallback != null) spaceCallback.onMaxFileSizeReached();
                    showStorageFullMessage();
                    break;
            }
        }
    };

    public MainCommands(Context context) {
        this.context = context;
        // Every instance reads the same storagePath, and the StatFs made by the latest instance is
        // the one all of them use.
        statFs = new StatFs(storagePath);
    }

    /**
     * @param size Size in bytes
     * @return Whether the storage has at least size bytes free
     */
    public static boolean hasFreeSpace(int size) {
        // restat refreshes the counts before each read, so the result reflects space used or freed
        // since the last call.
        statFs.restat(storagePath);
        // size is widened to long for the comparison, so sizes up to Integer.MAX_VALUE bytes can
        // be checked.
        return statFs.getAvailableBytes() >= size;
    }

    private long availableBytes() {
        statFs.restat(storagePath);
        return statFs.getAvailableBytes();
    }

    /**
     * @return Whether the storage is full: no free block at all
     */
    public boolean isStorageFull() {
        statFs.restat(storagePath);
        // Counts blocks, not bytes: with 4096-byte blocks and one block free, this says not full,
        // while hasFreeSpace(8192) is false.
        return statFs.getAvailableBlocksLong() < 1;
    }

    /**
     * Tells the user that the storage is full
     */
    public void showStorageFullMessage() {
        Toast.makeText(context, R.string.ext_space_low_message, Toast.LENGTH_LONG).show();
    }

    private File createDir(String type, String name) {
        File dir = null;
        // Returns null when the storage is not mounted, which also posts a toast, or when mkdirs
        // fails.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = new File(Environment.getExternalStoragePublicDirectory(type), name);
            // exists is checked first because mkdirs returns false for a directory that already
            // exists.
            if (!dir.exists() && !dir.mkdirs()) {
                dir = null;
            }
        } else {
            // Posted rather than shown directly, so a call from a background thread still shows
            // the toast on the main thread.
            handler.sendEmptyMessage(0);
        }
        return dir;
    }

    private File createFile(File dir, String prefix, String extension) {
        // Second resolution; Locale.ROOT keeps ASCII digits on any device locale.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        return new File(dir, prefix + timestamp + extension);
    }

    /**
     * @return Pictures/name, or null when unusable
     */
    public File createOutputDir(String name) {
        return createDir(Environment.DIRECTORY_PICTURES, name);
    }

    /**
     * @return A new CPIC_yyyyMMdd_HHmmss.jpeg file in dir; the manager tells pictures by ".jpeg"
     */
    public File createPictureFile(File dir) {
        return createFile(dir, "CPIC_", ".jpeg");
    }

    /**
     * @return Movies/name, or null when unusable
     */
    File videoDir(String name) {
        return createDir(Environment.DIRECTORY_MOVIES, name);
    }

    File buildVideoFile(File dir) {
        return createFile(dir, "CVID_", ".mp4");
    }

    /**
     * Caps the recording at the current free space
     */
    void configureRecorder(MediaRecorder recorder) {
        recorder.setOnInfoListener(this);
        // The limit is the free space at this moment; when the recorder reaches it, onInfo
        // receives MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED.
        recorder.setMaxFileSize(availableBytes());
    }

    void setSpaceCallback(SpaceCallback spaceCallback) {
        this.spaceCallback = spaceCallback;
    }

    /**
     * @return A stream to the file, or null on failure
     */
    FileOutputStream openOutput(File file) {
        try {
            // Any failure, including a null file or a missing directory, returns null, so callers
            // must check the result.
            return new FileOutputStream(file);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            // Posted to the main-looper handler, so the callback and the toast run on the main
            // thread whatever thread calls onInfo.
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Adds the saved file to the media store
     * @param listener Told when the scan is done; may be null
     */
    public void addToMediaStore(File file, MediaScannerConnection.OnScanCompletedListener listener) {
        if (file != null) {
            // A null MIME type lets the scanner infer the type from the extension, such as .jpeg
            // or .mp4.
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, listener);
        }
    }
}
