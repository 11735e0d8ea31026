/*
 * Shows a Camera's live preview on this SurfaceView and manages the camera's preview side. setup
 * must come before startPreview, which attaches the preview callback, applies the display
 * orientation from CameraConfig and sets the surface before starting. stopPreview undoes the same
 * steps, and release also frees the camera. The flag from setProvideCallbackBuffers chooses
 * whether frames go through caller-supplied buffers. It must not change between start and stop,
 * because stop clears the same kind of callback.
 */
package com.drarorex.sensemobils.collection.cam.datapresentation.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.CameraConfig;

/**
 * Surface view that shows the live preview of a {@link Camera}, set with
 * {@link #setup(Camera, CameraConfig, Camera.PreviewCallback)}.
 */
public class CameraView extends SurfaceView implements PreviewSurface {
    private CameraConfig config;
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private boolean useCallbackBuffers;

    public CameraView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public void setup(Camera camera, CameraConfig config, Camera.PreviewCallback callback) {
        this.camera = camera;
        this.config = config;
        this.previewCallback = callback;
    }

    @Override
    public void startPreview() {
        // Any failure, including a null camera after release, is only logged under the tag
        // ContentValues, so callers get no error back.
        try {
            if (previewCallback != null) {
                if (useCallbackBuffers) {
                    // With buffers, frames arrive only into buffers queued through
                    // Camera.addCallbackBuffer.
                    camera.setPreviewCallbackWithBuffer(previewCallback);
                } else {
                    camera.setPreviewCallback(previewCallback);
                }
            }
            camera.setDisplayOrientation(config.getDisplayOrientation());
            // The surface must be set before startPreview for the preview to draw into it.
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.d("ContentValues", "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * @param doMinorChanges true only updates the display orientation, false restarts the preview
     */
    public void refreshOrientation(boolean doMinorChanges) {
        if (!doMinorChanges) {
            try {
                // Stopping a preview that is not running may throw. The exception is ignored so
                // the restart still happens.
                camera.stopPreview();
            } catch (Exception ignored) {
            }
            startPreview();
        } else {
            camera.setDisplayOrientation(config.getDisplayOrientation());
        }
    }

    @Override
    public void stopPreview() {
        try {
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

    @Override
    public void toggleVisibility(View view) {
        // Views that are GONE count as not visible and become VISIBLE.
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Stops the preview and releases the camera
     */
    public void release() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Takes effect at the next startPreview; a running preview keeps its current callback.
     */
    public void setCameraPrevCallback(Camera.PreviewCallback callback) {
        this.previewCallback = callback;
    }

    public void setProvideCallbackBuffers(boolean use) {
        this.useCallbackBuffers = use;
    }
}
