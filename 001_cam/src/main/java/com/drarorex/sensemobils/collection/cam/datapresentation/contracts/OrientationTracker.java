/*
 * Listens to the device's orientation sensor and passes each known angle to the shared
 * CameraConfig, which stores the picture rotation and the display orientation. getOrientation
 * reads the rotation back as quarter turns. Events arrive only between the enable and disable
 * calls inherited from OrientationEventListener.
 */
package com.drarorex.sensemobils.collection.cam.datapresentation.contracts;

import android.app.Activity;
import android.view.OrientationEventListener;

import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.CameraConfig;

/**
 * Forwards the device orientation in degrees to the configuration, for both picture and display
 * rotation.
 */
public class OrientationTracker extends OrientationEventListener {
    private CameraConfig config;

    public OrientationTracker(Activity activity, CameraConfig config) {
        super(activity);
        this.config = config;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN arrives while the device lies flat; the last rotation is kept then.
        if (orientation != ORIENTATION_UNKNOWN) {
            config.setPictureRotation(orientation);
            config.updateDisplayOrientation(orientation);
        }
    }

    /**
     * @return The picture rotation in quarter turns, 0 to 3
     */
    public byte getOrientation() {
        // Example: a stored rotation of 270 gives 3.
        return (byte) (config.getPictureRotation() / 90);
    }
}
