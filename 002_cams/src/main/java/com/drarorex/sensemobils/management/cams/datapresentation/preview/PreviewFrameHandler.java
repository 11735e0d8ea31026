/*
 * Turns camera frames into Bitmaps on a background thread and shows the newest one in a
 * CameraView. submitFrame stores the latest buffer under bufferLock. The worker in run holds that
 * lock except while waiting; it converts the frame with process (mode 0 decodes JPEG bytes, mode 1
 * shrinks an NV21 preview buffer and re-encodes it) and posts message 0 to the main looper, where
 * handleMessage sets the backup image. stopWorker interrupts the thread and re-adds the
 * CameraView, which later posts message 1 to hide the backup.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.drarorex.sensemobils.management.cams.bluetooth.CameraRecorder;
import com.drarorex.sensemobils.management.cams.datapresentation.decoding.Processor;
import com.drarorex.sensemobils.management.cams.datapresentation.views.CameraView;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.ResolutionPreset;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Performs JPEG or YUV frames processing and displays the most recent result
 */
public class PreviewFrameHandler extends Handler
        implements ViewGroup.OnHierarchyChangeListener, CameraRecorder.SnapshotListener, Processor<Integer,byte[],Bitmap>, Runnable {
    private static final int minPixels = ResolutionPreset.QVGA.width * ResolutionPreset.QVGA.height;
    private BitmapFactory.Options decodeOptions;
    private ByteArrayOutputStream jpegStream;
    private byte[][] callbackBuffers;
    private byte[] pendingFrame;

    private Thread worker;
    private Rect previewRect;
    private byte[] scratchBuffer;

    private CameraView cameraView;
    private int previewWidth, previewHeight;
    private int fps = 30;
    private int mode;
    private int sampleFactor;
    private int lastSampleSize;
    private int lastMode;
    private boolean reattachPending;

    private final ReentrantLock bufferLock = new ReentrantLock();
    private final Condition frameReady = bufferLock.newCondition();

    PreviewFrameHandler(int width, int height, CameraView cameraView) {
        super(Looper.getMainLooper());
        previewWidth = width;
        previewHeight = height;
        this.cameraView = cameraView;

        int area = width * height;
        // The per-axis reduction grows with frame area counted in QVGA areas: at least 64 gives
        // 16, at least 36 gives 8, at least 16 gives 4, at least 1 gives 2, and anything smaller
        // gives 1; a frame of four QVGA areas is reduced by 2.
        sampleFactor = area >= minPixels * 64 ? 16
                : area >= minPixels * 36 ? 8
                : area >= minPixels * 16 ? 4
                : area >= minPixels ? 2 : 1;
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            decodeOptions.inMutable = true;
        }
        decodeOptions.inTempStorage = new byte[16 * 1024];
        lastSampleSize = 0;
        lastMode = 0;

        // Three buffers of width × height × 1.5 bytes, the NV21 size: a full Y plane plus half as
        // much interleaved chroma.
        callbackBuffers = new byte[3][area / 2 + area];
        requeueBuffers();
    }

    /**
     * Keeps every factor-th byte of every factor-th row in the Y part (first two thirds), then
     * copies a 2-byte chroma pair every 2·factor bytes in rows whose index is a multiple of
     * factor. For a 4×4 frame (24 bytes, factor 2), Y indices 0, 2, 8 and 10 are kept, bytes 16–17
     * are copied, and row 5 at 20 is skipped, giving 6 bytes = 24 / 4. With factor 1 the input
     * comes back as is.
     */
    private byte[] downsample(int factor, byte[] input, int inputSize, int rowBytes,
                              byte[] output) {
        if (factor > 1) {
            // The output array is reused when large enough and otherwise replaced, so callers must
            // use the returned array.
            if (output == null || output.length < inputSize / (factor * factor)) {
                output = new byte[inputSize / (factor * factor)];
            }

            int uvBoundary = inputSize - (inputSize / 3);
            int srcIncrement = factor;
            int dstPos = 0;
            for (int i = 0; i < inputSize; i += srcIncrement) {
                if (i < uvBoundary && (i / rowBytes) % factor == 0) {
                    output[dstPos++] = input[i];
                } else if (i >= uvBoundary) {
                    // The step only doubles if i lands exactly on uvBoundary, so uvBoundary must
                    // be a multiple of factor.
                    if (i == uvBoundary) {
                        srcIncrement *= 2;
                    }
                    if ((i / rowBytes) % factor == 0) {
                        System.arraycopy(input, i, output, dstPos, 2);
                        dstPos += 2;
                    }
                }
            }

            input = output;
        }
        return input;
    }

    /**
     * Called from the constructor and from onRestoring, after restore has stopped the preview, so
     * the camera again holds all three buffers.
     */
    private void requeueBuffers() {
        bufferLock.lock();
        try {
            for (int x = 0; x < callbackBuffers.length; ++x) {
                cameraView.getCamera().addCallbackBuffer(callbackBuffers[x]);
            }
        }
        finally{
            bufferLock.unlock();
        }


    }

    private void interruptWorker() {
        if (worker != null) worker.interrupt();
    }

    @Override
    public Bitmap process(byte[] source) {
        Bitmap result = null;
        switch (mode) {
            case 0:
                if (lastMode == 1) {
                    lastSampleSize = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) decodeOptions.inBitmap = null;
                }
                int size = source.length;
                // Sample size is picked by comparing a quarter of the JPEG byte length with 16 KB.
                // For 100,000 bytes, 25,000 is not below 16,384 but 6,250 is, so inSampleSize is
                // 2. From 4,194,304 bytes up no branch matches and the previous value stays.
                if (size / 4 < 16 * 1024) decodeOptions.inSampleSize = 1;
                else if (size / 4 / 4 < 16 * 1024) decodeOptions.inSampleSize = 2;
                else if (size / 4 / 16 < 16 * 1024) decodeOptions.inSampleSize = 4;
                else if (size / 4 / 36 < 16 * 1024) decodeOptions.inSampleSize = 8;
                else if (size / 4 / 64 < 16 * 1024) decodeOptions.inSampleSize = 16;
                // A reused bitmap is dropped when the new sample size is smaller, since the
                // decoded image would then be larger than it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && decodeOptions.inSampleSize < lastSampleSize)
                    decodeOptions.inBitmap = null;

                // Between API 11 and 18 a bitmap is only reused when both this and the last decode
                // use sample size 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                        && (decodeOptions.inSampleSize != 1 || lastSampleSize != 1))
                    decodeOptions.inBitmap = null;
                result = BitmapFactory.decodeByteArray(source, 0, source.length, decodeOptions);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The decoded Bitmap is kept as inBitmap, so a later decode may draw into the
                    // same object the view is showing.
                    decodeOptions.inBitmap = result;
                    lastSampleSize = decodeOptions.inSampleSize;
                }
                lastMode = mode;
                break;
            case 1:
                // Downsampling already shrinks NV21 frames, so coming from mode 0 the decoder's
                // own sampling is reset to 1 and the old bitmap dropped.
                if (lastMode == 0) {
                    decodeOptions.inSampleSize = 1;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) decodeOptions.inBitmap = null;
                }
                if (jpegStream == null) {
                    // toByteArray returns the internal array without copying, which is why the
                    // decode below passes size() as the length.
                    jpegStream = new ByteArrayOutputStream() {
                        @Override
                        public synchronized byte[] toByteArray() {
                            return buf;
                        }
                    };
                    int previewArea = previewWidth * previewHeight;
                    scratchBuffer = new byte[(previewArea + previewArea / 2) / (sampleFactor * sampleFactor)];
                    previewRect = new Rect();
                } else {
                    jpegStream.reset();
                }
                byte[] buffer = downsample(sampleFactor, source, source.length, previewWidth,
                        scratchBuffer);
                int scaledWidth = previewWidth / sampleFactor;
                int scaledHeight = previewHeight / sampleFactor;
                previewRect.set(0, 0, scaledWidth, scaledHeight);
                new YuvImage(buffer, ImageFormat.NV21, scaledWidth,
                        scaledHeight, null).compressToJpeg(previewRect, 50, jpegStream);
                result = BitmapFactory.decodeByteArray(jpegStream.toByteArray(), 0, jpegStream.size(),
                        decodeOptions);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) decodeOptions.inBitmap = result;
                lastMode = mode;
                break;
        }
        return result;
    }

    @Override
    public void onPrepared() {
    }

    void setFps(int fps) {
        this.fps = fps;
    }

    public void setMode(Integer mode) {
        if (mode != this.mode) this.mode = mode;
    }

    /**
     * Only the latest frame is kept; a newer frame replaces one the worker has not yet taken, and
     * a replaced preview buffer (mode 1) goes back to the camera.
     */
    void submitFrame(byte[] buffer, int mode) {
        bufferLock.lock();
        try {
            // this.mode is read before setMode changes it, so the replaced buffer is handled by
            // the mode it was submitted with.
            if (pendingFrame != null && this.mode == 1) cameraView.getCamera().addCallbackBuffer(pendingFrame);
            pendingFrame = buffer;
            setMode(mode);
        }
        finally {
            bufferLock.unlock();
        }

    }

    @Override
    public void onCaptureStarted() {
    }

    @Override
    public void onRestoring() {
        requeueBuffers();
    }

    public void startWorker() {
        if (cameraView != null && (worker == null || !worker.isAlive())) {
            cameraView.showBackup();
            worker = new Thread(this);
            worker.start();
        }
    }

    public void stopWorker() {
        // Interrupting ends the worker loop. Removing the parent's first child starts the re-add
        // exchange in onChildViewRemoved and onChildViewAdded, which only act while
        // reattachPending is set and the child is a CameraView.
        if (cameraView != null && worker != null && worker.isAlive()) {
            interruptWorker();
            ViewGroup hierarchy = (ViewGroup) cameraView.getParent();
            hierarchy.setOnHierarchyChangeListener(this);
            reattachPending = true;
            hierarchy.removeViewAt(0);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                cameraView.setBackupImageBitmap((Bitmap) msg.obj);
                break;
            case 1:
                cameraView.hideBackup();
                cameraView.setCameraPrevCallback(null);
                break;
        }
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if (child instanceof CameraView && reattachPending) {
            // Hiding the backup and clearing the preview callback is posted 500 ms later as
            // message 1 and runs on the main looper.
            sendEmptyMessageDelayed(1, 500);
            reattachPending = false;
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (child instanceof CameraView && reattachPending) {
            ((ViewGroup) parent).addView(child, 0);
        }
    }

    @Override
    public void run() {
        // Nice value 9 runs the decoder below the default thread priority.
        android.os.Process.setThreadPriority(9);
        bufferLock.lock();
        try {
            while (true) {
                if (pendingFrame != null) {
                    obtainMessage(0, process(pendingFrame)).sendToTarget();
                    if (mode == 1) cameraView.getCamera().addCallbackBuffer(pendingFrame);
                    pendingFrame = null;
                }
                // await releases bufferLock while waiting, letting submitFrame in, and returns
                // within 1000/fps ms (33 ms at the default 30); an fps of 0 would throw
                // ArithmeticException here. An interrupt from stopWorker ends the loop through the
                // catch.
                frameReady.await(1000 / fps, TimeUnit.MILLISECONDS);
            }
        }
        catch (InterruptedException ex) {
        } finally {
            bufferLock.unlock();
        }
    }
}
