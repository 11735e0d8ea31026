/*
 * Takes a still photo with the camera given through setCamera, which must be set before dismiss.
 * takePicture checks storage, sets still-photo flash, rotation and recording hint, and requests
 * JPEG data. onPictureTaken starts a SaveImageTask on a new thread when space and a pictures
 * directory exist, then restores video parameters and restarts the preview. The task stamps a
 * scaled watermark near the bottom-right corner, writes the JPEG and posts itself to a main-thread
 * Handler that asks storage to scan the file.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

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
import android.os.Process;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraControlContract;
import com.drarorex.sensemobils.management.cams.datapresentation.views.CameraView;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.CameraController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TakePictureCommand implements Camera.PictureCallback, MediaScannerConnection.OnScanCompletedListener, Dismissable {

    private CameraContract contract;
    private Camera camera;
    private RecordingStorage storage;
    private String sceneMode;

    /**
     * Static and bound to the main looper, so each scan request from a save thread is made on the
     * UI thread. Only what 0, which carries a SaveImageTask, is handled.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    SaveImageTask task = (SaveImageTask) msg.obj;
                    task.command.storage.scanFile(task.file, null);
                    break;
            }
        }
    };

    public TakePictureCommand(CameraContract contract, RecordingStorage storage) {
        this.contract = contract;
        this.storage = storage;
    }

    /**
     * A null supported-flash list becomes empty, so no mode matches and the camera keeps its
     * current flash. Rotation comes from the controller, and on API 14 and later the recording
     * hint is turned off for stills.
     */
    private void applyPictureParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null) {
            flashModes = new ArrayList<>();
        }
        parameters.setRotation(((CameraController)contract.getController()).getCaptureRotation());
        String flashMode = null;
        // 0: flash off, 1: flash on, anything else: auto
        switch (contract.getFlashMode()) {
            case 0:
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                }
                break;
            // For flash on, tries on, then torch, then red-eye, and takes the first one the camera
            // supports.
            case 1:
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    flashMode = Camera.Parameters.FLASH_MODE_ON;
                } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                    flashMode = Camera.Parameters.FLASH_MODE_RED_EYE;
                }
                break;
            default:
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                }
                break;
        }
        if (flashMode != null) {
            parameters.setFlashMode(flashMode);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            parameters.setRecordingHint(false);
        }
        camera.setParameters(parameters);
    }

    /**
     * With no camera set, the NullPointerException in takePicture is caught and the failure toast
     * is shown.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public void dismiss() {
        takePicture();
    }

    private void takePicture() {
        if (storage.isStorageFull()) {
            storage.showLowSpaceToast();
        }
        else {
            try {
                applyPictureParameters(camera);
                // Only the JPEG callback is passed, so onPictureTaken receives compressed image
                // bytes.
                camera.takePicture(null, null, this);
            } catch (Exception ex) {
                Context context = contract.getView().getContext();
                Toast.makeText(context, context.getString(R.string.cannot_message) +
                        context.getString(R.string.action_take_pic_message) +
                        context.getString(R.string.retry_sub_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Keeps a reference to its command so the main-thread Handler can reach that command's
     * storage.
     */
    private static class SaveImageTask implements Runnable {

        private byte[] data;
        private File file;
        private BitmapFactory.Options options;
        private TakePictureCommand command;

        SaveImageTask(byte[] data, File file, TakePictureCommand command) {
            this.data = data;
            this.file = file;
            this.command = command;
            options = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel instead of 4, halving decode memory. inMutable is
            // needed because the Canvas below can draw only on a mutable bitmap.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                options.inMutable = true;
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                Drawable watermark = command.contract.getView().getResources().getDrawable(R.drawable.ic_mark);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                int iw = watermark.getIntrinsicWidth();
                int ih = watermark.getIntrinsicHeight();
                // Worked example: for 3264x2448, targetHeight = 816. A 48 px high mark gives factor
                // 17, so it becomes 816 px high. Integer division means a mark taller than
                // targetHeight gets factor 0 and empty bounds.
                int targetHeight = (w < h ? w : h) / 3;
                // A watermark whose intrinsic height is 0 makes this division throw. The catch
                // swallows it and no file is written.
                int factor =  targetHeight / ih;
                iw *= factor;
                ih *= factor;
                // Continuing the example with a 48x48 mark, the scaled size is 816x816, so x =
                // 3264 - 816 - 40 = 2408 and y = 2448 - 816 - 40 = 1592.
                int x = w - iw - 40;
                int y = h - ih - 40;
                watermark.setBounds(x, y, x + iw, y + ih);
                watermark.draw(new Canvas(bitmap));
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // Closed before the scan is triggered, so no handle is left open per picture.
                out.close();
                //trigger handler
                handler.obtainMessage(0, this).sendToTarget();
            }
            catch (Exception ex) {
                //ignore
            }
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
       if (RecordingStorage.hasSpace(data.length)) {
            CameraView view = (CameraView)contract.getView();
            File picturesDir = storage.pictureDir(view.getResources().getString(R.string.
                    app_name));
            // Without a directory no picture is saved, but the preview still restarts below.
            if (picturesDir != null) {
                File pictureFile = storage.buildPhotoFile(picturesDir);
                // Saving runs on its own thread so decoding, drawing and writing stay off the
                // camera callback. The preview restart below does not wait for it.
                new Thread(new SaveImageTask(data, pictureFile, this)).start();
            }
        }
        else {
            storage.showLowSpaceToast();
        }
        // Undoes applyPictureParameters for video: restores the contract's flash value, sets the
        // scene mode when one is set, and turns the recording hint back on at API 14 and later.
        applyRecordParameters(camera);
        // The camera stops its preview when it takes a picture, so the preview must be restarted
        // here after every shot.
        camera.startPreview();
    }

    private void applyRecordParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        if (((CameraControlContract) contract).getFlashModeValue() != null) {
            parameters.setFlashMode(((CameraControlContract) contract).getFlashModeValue());
        }
        if (sceneMode != null) {
            parameters.setSceneMode(sceneMode);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            parameters.setRecordingHint(true);
        }
        camera.setParameters(parameters);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {

    }

}
