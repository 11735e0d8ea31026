/*
 * Shows a live preview from a legacy android.hardware.Camera. The owner calls attach to supply the
 * camera and controller, optionally sets a preview callback and buffer mode, and then calls start,
 * which installs the callback, orientation and display and starts the preview. updatePreview
 * either restarts it or only updates the orientation. stop detaches the display and callback, and
 * release also frees the camera. A sibling CamImage in the parent can be shown as a backup in
 * place of the preview.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.CameraController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.ValueHolder;
import com.drarorex.sensemobils.management.cams.trial.R;

/**
 * <p>Surface view that shows the live preview of a {@link Camera}. If the context
 * is a {@link ValueHolder}, its value is registered as the surface callback.</p>
 *
 * <p>The camera and its model are set by {@link #attach(android.hardware.Camera, CameraController)},
 * which also looks up the backup image (id {@link #backupImageId}) in the parent view.
 * The backup image can be shown in place of the preview.</p>
 */
public class CameraView extends SurfaceView implements PreviewSurface {

    private CameraController model;
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private View.OnClickListener backupClickListener;
    /**
     * Selects which callback setter both start and stop use, so it should stay the same between
     * them or stop clears the other one.
     */
    private boolean useCallbackBuffers;
    private CamImage backupImage;
    private int backupImageId = R.id.backupCamView;

    public CameraView(final Context context, final AttributeSet attributes) {
        super(context, attributes);

        if (context instanceof ValueHolder) {
            // The holder's value must be a SurfaceHolder.Callback, otherwise the cast throws.
            addSurfaceCallback((SurfaceHolder.Callback) ((ValueHolder) context).getValue());
        }
    }

    private void addSurfaceCallback(final SurfaceHolder.Callback surfaceCallback) {
        getHolder().addCallback(surfaceCallback);
        // Push buffers were required for camera preview before Honeycomb; later versions ignore
        // the type.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void start() {
        try {
            if (previewCallback != null) {
                // With the buffer variant, frames arrive only while buffers are queued through
                // addCallbackBuffer.
                if (useCallbackBuffers) {
                    camera.setPreviewCallbackWithBuffer(previewCallback);
                } else {
                    camera.setPreviewCallback(previewCallback);
                }
            }

            camera.setDisplayOrientation(model.getDisplayRotation());
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            // Any failure, including a null camera or model, is only logged, and the preview stays
            // off.
            Log.d("ContentValues", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void attach(final Camera camera, final CameraController model) {
        setCamera(camera);
        setModel(model);
        // The parent must be a ViewGroup, so attach only works after the view is in a layout; if
        // the id is not found, backupImage stays null and the backup methods do nothing.
        backupImage = ((ViewGroup) getParent()).findViewById(backupImageId);
    }

    public void updatePreview(final boolean doMinorChanges) {
        // A full update restarts the preview; a minor one only changes the orientation, which from
        // Ice Cream Sandwich can be done while the preview runs.
        if (!doMinorChanges) {

            try {
                // A failing stop is ignored so the restart is still attempted.
                camera.stopPreview();
            } catch (Exception ignored) {
            }

            start();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            camera.setDisplayOrientation(model.getDisplayRotation());
    }

    @Override
    public void stop() {
        try {
            // The preview is stopped before its display and callback are removed.
            camera.stopPreview();
            camera.setPreviewDisplay(null);
            if (useCallbackBuffers) {
                camera.setPreviewCallbackWithBuffer(null);
            } else {
                camera.setPreviewCallback(null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the backup image and hides the preview.
     */
    public void showBackup() {
        // Acts only on a state change; the click listener is attached when the backup is shown and
        // is not removed when it is hidden.
        if (backupImage != null && backupImage.getVisibility() != View.VISIBLE) {
            backupImage.setVisibility(View.VISIBLE);

            if (backupClickListener != null) {
                backupImage.setOnClickListener(backupClickListener);
            }

            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the backup image and shows the preview.
     */
    public void hideBackup() {
        if (backupImage != null && backupImage.getVisibility() != View.INVISIBLE) {
            setVisibility(View.VISIBLE);

            backupImage.setVisibility(View.INVISIBLE);
        }
    }

    public void release() {
        // Calling this twice is harmless: stop's exceptions on a null camera are swallowed, and
        // the null check skips the second release.
        stop();

        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public Surface getSurface() {
        return getHolder().getSurface();
    }

    /**
     * Set a backup image.
     *
     * @param image Bitmap to show
     */
    public void setBackupImageBitmap(Bitmap image) {
        // Needs attach and a model, since both backupImage and model are used without null checks.
        backupImage.setImageRotation(model.getDisplayRotation());
        // The rotation set just before is applied only if this bitmap's size differs from the one
        // shown.
        backupImage.setImageBitmap(image);
    }

    /**
     * Set a backup image click listener.
     *
     * @param listener listener set on the backup image when it is shown
     */
    public void setBackupOnClickListener(View.OnClickListener listener) {
        this.backupClickListener = listener;
    }

    public void setCamera(final Camera c) {
        this.camera = c;
    }

    public void setCameraPrevCallback(final Camera.PreviewCallback cameraPrevCallback) {
        this.previewCallback = cameraPrevCallback;
    }

    public void setModel(final CameraController cameraModel) {
        this.model = cameraModel;
    }

    public void setProvideCallbackBuffers(final boolean useBuffers) {
        this.useCallbackBuffers = useBuffers;
    }
}
