/*
 * Wraps a MediaRecorder with a private SnapshotController that takes still pictures from the same
 * camera, one after another, and hands each JPEG to the caller's PictureCallback. prepare chooses
 * the path. With video snapshot support, the controller saves the current camera parameters,
 * applies small-JPEG settings and becomes ready. Otherwise the caller's preview callback is set on
 * the view, and the controller stays in PREPARING, so takePictureIfReady and restoreSettings do
 * nothing. The calls must come in the order prepare, takePictureIfReady, restoreSettings, and the
 * listener given to setStateListener hears about each of those steps.
 */
package com.drarorex.sensemobils.collection.cam.bluetooth;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;

import com.drarorex.sensemobils.collection.cam.datapresentation.views.CameraView;
import com.drarorex.sensemobils.collection.cam.datapresentation.views.PreviewSurface;

/**
 * MediaRecorder that also takes video snapshots while recording, so frames keep reaching the
 * manager; the states tested here are the SnapshotController constants SNAPSHOT_READY and
 * TAKE_PICTURE.
 */
public class CameraRecorder extends MediaRecorder {
    /**
     * Created together with the recorder, so setPictureSize and setStateListener can be called
     * before prepare; the outer class reads its state field directly in its guards.
     */
    private SnapshotController snapshot = new SnapshotController();

    public CameraRecorder() {
    }

    /**
     * Has no effect until prepare has moved the controller to SNAPSHOT_READY.
     */
    public void takePictureIfReady() {
        if (snapshot.state == SnapshotController.SNAPSHOT_READY) {
            snapshot.takePicture();
        }
    }

    /**
     * getCamera must not return null here, because the camera's parameters are read at once; the
     * same view goes to the controller as its PreviewSurface.
     */
    public void prepare(Camera.PictureCallback pictureCallback, Camera.PreviewCallback previewCallback, CameraView previewSurface) {
        Camera camera = previewSurface.getCamera();
        // Video snapshots need camera support; otherwise frames arrive through the preview
        // callback instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && camera.getParameters().isVideoSnapshotSupported()) {
            snapshot.prepare(pictureCallback, camera, previewSurface);
        } else {
            // On this path the controller is never prepared, so its state stays PREPARING and both
            // snapshot methods have no effect.
            previewSurface.setCameraPrevCallback(previewCallback);
        }
    }

    /**
     * Only stored; applySettings uses it at the next prepare, so a size set after prepare has no
     * effect until then.
     */
    public void setPictureSize(Camera.Size pictureSize) {
        snapshot.setPictureSize(pictureSize);
    }

    public void setStateListener(StateListener listener) {
        snapshot.setListener(listener);
    }

    /**
     * Only restores after a capture was started, so calling it earlier does nothing.
     */
    public void restoreSettings() {
        if (snapshot.state == SnapshotController.TAKE_PICTURE) {
            snapshot.restore();
        }
    }

    /**
     * onPrepared comes after the snapshot settings are committed, onCaptureFinished right after
     * the first takePicture request rather than when its JPEG arrives, and onRestored between
     * stopping and restarting the preview.
     */
    public interface StateListener {
        void onPrepared();

        void onCaptureFinished();

        void onRestored();
    }

    /**
     * Registers itself as the camera's PictureCallback, so every JPEG comes back to
     * onPictureTaken, which chains the next capture and then forwards the data.
     */
    private class SnapshotController implements Camera.PictureCallback {
        private static final int PREPARING = -1;
        private static final int TAKE_PICTURE = 0;
        private static final int SNAPSHOT_READY = 1;
        private static final int RESTORING_SETTINGS = 2;

        private Camera camera;
        private PreviewSurface previewSurface;
        private Camera.PictureCallback userCallback;
        /**
         * Output of Camera.Parameters.flatten read in prepare; restore unflattens it over the
         * current parameters.
         */
        private String savedParams;
        /**
         * When this is null the camera keeps its current picture size.
         */
        private Camera.Size pictureSize;
        private StateListener listener;
        /**
         * Moves PREPARING, then SNAPSHOT_READY in prepare, then TAKE_PICTURE in takePicture, then
         * RESTORING_SETTINGS in restore.
         */
        private int state = PREPARING;

        /**
         * Changes a copy from getParameters, and nothing takes effect until the single
         * setParameters call at the end.
         */
        private void applySettings() {
            Camera.Parameters params = camera.getParameters();
            // Quality 20 on the camera's 1 to 100 JPEG scale keeps each picture small.
            params.setJpegQuality(20);
            // A 0 x 0 thumbnail size leaves the JPEG without a thumbnail.
            params.setJpegThumbnailSize(0, 0);
            params.removeGpsData();
            params.setRotation(0);
            // Antibanding is switched off only when the camera lists "off"; a null list leaves the
            // setting alone.
            if (params.getSupportedAntibanding() != null && params.getSupportedAntibanding().contains("off")) {
                params.setAntibanding("off");
            }
            if (pictureSize != null) {
                params.setPictureSize(pictureSize.width, pictureSize.height);
            }
            camera.setParameters(params);
        }

        /**
         * While the state stays TAKE_PICTURE, each finished picture starts the next one, so
         * capture repeats until restore changes the state.
         */
        private void takePictureIfPending() {
            if (state == TAKE_PICTURE) {
                try {
                    // No shutter or raw callback is passed, so only the JPEG reaches this object;
                    // if the call throws, no onPictureTaken follows and the chain stops.
                    camera.takePicture(null, null, this);
                } catch (Exception e) {
                }
            }
        }

        void takePicture() {
            // Set before the call, so the later onPictureTaken sees TAKE_PICTURE and queues the
            // next capture.
            state = TAKE_PICTURE;
            try {
                camera.takePicture(null, null, this);
            } catch (Exception e) {
            }
            // The listener is told as soon as the capture has been requested, whether or not the
            // call threw.
            if (listener != null) {
                listener.onCaptureFinished();
            }
        }

        void prepare(Camera.PictureCallback callback, Camera camera, PreviewSurface previewSurface) {
            this.userCallback = callback;
            this.camera = camera;
            this.previewSurface = previewSurface;
            // Clears the preview callback, so preview frames stop arriving while snapshots are in
            // use.
            camera.setPreviewCallback(null);
            // Flattened before applySettings so that restore puts back the values in effect before
            // the snapshots.
            savedParams = camera.getParameters().flatten();
            applySettings();
            // takePictureIfReady accepts calls only from this point, after the settings are
            // committed.
            state = SNAPSHOT_READY;
            if (listener != null) {
                listener.onPrepared();
            }
        }

        void setPictureSize(Camera.Size pictureSize) {
            this.pictureSize = pictureSize;
        }

        void setListener(StateListener listener) {
            this.listener = listener;
        }

        /**
         * The preview is stopped and started around onRestored, and the saved parameters are
         * applied only after the restart.
         */
        void restore() {
            // Leaving TAKE_PICTURE first means a picture still in flight does not start another
            // one.
            state = RESTORING_SETTINGS;
            previewSurface.stopPreview();
            if (listener != null) {
                listener.onRestored();
            }
            previewSurface.startPreview();
            Camera.Parameters params = camera.getParameters();
            // unflatten overwrites the keys held in savedParams, so everything applySettings
            // changed goes back to the values read in prepare.
            params.unflatten(savedParams);
            camera.setParameters(params);
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The next capture is queued before the data is handed to the user callback.
            takePictureIfPending();
            // userCallback was set in prepare, which always comes before any picture.
            this.userCallback.onPictureTaken(data, camera);
        }
    }
}
