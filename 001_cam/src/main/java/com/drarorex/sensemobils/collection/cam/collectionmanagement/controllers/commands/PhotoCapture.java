package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.CameraConfig;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CameraController;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CameraSession;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CaptureController;
import com.drarorex.sensemobils.collection.cam.datapresentation.views.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Command that takes a picture
 *
 */
public class PhotoCapture implements Camera.PictureCallback,
        MediaScannerConnection.OnScanCompletedListener, Command {
    // The Camera object used to take the picture
    private Camera camera;
    // The parent CaptureController
    private CaptureController host;
    private MainCommands storage;
    /**
     * The handler is static and bound to the main looper, so addToMediaStore always runs on the UI
     * thread, whichever save thread finishes. Message 0 carries the finished SavePictureTask as
     * obj; message 1 carries a task that failed.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            SavePictureTask task = (SavePictureTask) msg.obj;
            switch (msg.what) {
                case 0: // completed
                    // The handler is static, so storage is reached through the task's owner.
                    task.owner.storage.addToMediaStore(task.file, null);
                    break;
                case 1: // failed
                    Context context = task.owner.host.getView().getContext();
                    Toast.makeText(context, context.getString(R.string.cannot_message)
                            + context.getString(R.string.action_take_pic_message)
                            + context.getString(R.string.show_cam_sub_message), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Constructor
     * @param controller the parent CaptureController
     * @param storage commands that manage the picture files
     */
    public PhotoCapture(CaptureController controller, MainCommands storage) {
        // The parent controller
        host = controller;
        this.storage = storage;
    }

    /**
     * Sets the Camera instance
     * @param camera
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Applies the rotation and the flash mode for the picture to the Camera instance
     * @param camera
     */
    private void applyFlashMode(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        List<String> supportedModes = params.getSupportedFlashModes();
        // A null list of flash modes becomes an empty list. Every contains check below then fails
        // and the flash mode is left as it is.
        if(supportedModes == null) supportedModes = new ArrayList<String>();
        params.setRotation(
                ((CameraConfig)host.getConfig()).getPictureRotation());
        String flashMode = null;
        // Setting 0: flash off. 1: the first of on, torch or red-eye that is supported. Any other
        // value: auto. A mode the device does not list is never set.
        switch(host.getFlashSetting()) {
            case 0:
                if(supportedModes.contains(Camera.Parameters.FLASH_MODE_OFF)) { // does this device have a flash?
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                }
                break;
            case 1:
                if(supportedModes.contains(Camera.Parameters.FLASH_MODE_ON))
                    flashMode = Camera.Parameters.FLASH_MODE_ON;
                else if(supportedModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                    flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                else if (supportedModes.contains(Camera.Parameters.FLASH_MODE_RED_EYE))
                    flashMode = Camera.Parameters.FLASH_MODE_RED_EYE;
                break;
            default:
                if(supportedModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) { // does this device have a flash?
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                }
        }
        if(flashMode != null) params.setFlashMode(flashMode);
        // setRecordingHint exists from API 14 on. It is false for the still capture, and
        // restorePreviewParameters sets it back to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            params.setRecordingHint(false);
        }
        camera.setParameters(params);
    }

    /**
     * Triggers the actual capture
     */
    private void capture() {
        // While the storage is full, no picture is taken. The user is told, and the manager is
        // sent the storage-low notice instead.
        if(storage.isStorageFull()) {
            storage.showStorageFullMessage();
            host.sendStorageLow();
        } else {
            try {
                applyFlashMode(camera);
                // Only the JPEG callback is registered, so onPictureTaken receives compressed
                // data.
                camera.takePicture(null, null, this);
            } catch(Exception e) {
                // Any failure while setting parameters or starting the capture only shows a short
                // toast, and no picture callback follows.
                Context context = host.getView().getContext();
                Toast.makeText(context, context.getString(R.string.cannot_message)
                        + context.getString(R.string.action_take_pic_message)
                        + context.getString(R.string.show_cam_sub_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resumes the previous camera preview configuration
     * @param camera
     */
    private void restorePreviewParameters(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        // getFlashMode gives the flash mode stored when the camera was configured. If it is null,
        // the flash mode stays as the capture left it.
        if(((CameraSession)host).getFlashMode() != null)
            params.setFlashMode(((CameraSession)host).getFlashMode());
        // Activates the recording hint
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            params.setRecordingHint(true);
        }
        camera.setParameters(params);
    }

    /**
     * Asynchronous processing of the captured photo
     *
     */
    private static class SavePictureTask implements Runnable {
        private byte[] data;
        private File file;
        private PhotoCapture owner;
        private BitmapFactory.Options options;

        SavePictureTask(byte[] data, File file, PhotoCapture owner) {
            this.data = data;
            this.file = file;
            this.owner = owner;

            options = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, which halves the memory
            // of a full-size photo.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Drawing through a Canvas needs a mutable bitmap.
                options.inMutable = true;
            }
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                // If decoding returns null, the next calls throw, and the catch reports the
                // failure.
                Bitmap bitmap = BitmapFactory.decodeByteArray(
                        data, 0,data.length, options);
                Drawable watermark = (((View)owner.host.getView())).getResources()
                        .getDrawable(R.drawable.ic_mark);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int watermarkWidth = watermark.getIntrinsicWidth();
                int watermarkHeight = watermark.getIntrinsicHeight();
                // use the shorter dimension
                int shorterSide = width <= height ? width : height;
                // The watermark is scaled by a whole number to about a third of the shorter side.
                // Example: a 1080x1920 photo with a 48 px mark gives 1080/3/48 = 7, so the mark is
                // 336 px high. If the shorter side is under three mark heights, unit is 0 and the
                // mark has zero size.
                int unit = shorterSide / 3 / watermarkHeight;
                watermarkWidth = unit * watermarkWidth;
                watermarkHeight = unit * watermarkHeight;
                // Leaves a 40 px margin from the right and bottom edges.
                int left = width - watermarkWidth - 40;
                int top = height - watermarkHeight - 40;
                watermark.setBounds(left, top, left + watermarkWidth, top + watermarkHeight);
                watermark.draw(new Canvas(bitmap));
                FileOutputStream out = new FileOutputStream(file);
                // The stream is closed even if compress throws.
                try {
                    if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) throw new IOException();
                } finally {
                    out.close();
                }
                mainHandler.obtainMessage(0, this).sendToTarget();
            } catch (Exception e) {
                mainHandler.obtainMessage(1, this).sendToTarget();
            }
        }
    }

    /**
     * Saves the captured picture and restarts the preview
     * @param data
     * @param camera
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Perform post-capture operations
        if(MainCommands.hasFreeSpace(data.length)) {
            // Only a picture that fits the free space is saved. Otherwise the user and the manager
            // are told that the storage is low, as capture does.
            CameraView view = (CameraView)host.getView();
            File storageDir = storage.createOutputDir(view.getResources().getString(R.string.app_name));
            // Without an output directory nothing is saved, but the preview below still restarts.
            if(storageDir != null) {
                // Decoding and writing happen off the callback thread.
                File imagefile = storage.createPictureFile(storageDir);
                // Performs transformations asynchronously
                new Thread(new SavePictureTask(data, imagefile, this)).start();
            }
        } else {
            storage.showStorageFullMessage();
            host.sendStorageLow();
        }
        // The preview stops after takePicture. Parameters, the preview callback and the preview
        // are restored whether or not the picture fit.
        restorePreviewParameters(camera);
        camera.setPreviewCallback(((CameraController)host).getPreviewCallback());
        camera.startPreview();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {

    }

    @Override
    public void execute() {
        capture();
    }
}
