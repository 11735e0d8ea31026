/*
 * Passes each device orientation reading, in degrees, to the camera controller as both capture and
 * display rotation. Readings of ORIENTATION_UNKNOWN, reported when the device lies near flat, are
 * skipped. The owner enables and disables it.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.preview;

import android.app.Activity;
import android.view.OrientationEventListener;

import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.CameraController;

class OrientationListener extends OrientationEventListener
{
    private CameraController controller;

    OrientationListener(Activity activity, CameraController controller){
        super(activity);
        this.controller = controller;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation != ORIENTATION_UNKNOWN) {
            controller.setCaptureRotation(orientation);
            controller.applyDisplayRotation(orientation);
        }
    }
}
