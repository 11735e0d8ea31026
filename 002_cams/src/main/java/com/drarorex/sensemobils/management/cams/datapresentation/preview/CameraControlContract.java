/*
 * Controls only the local camera offers: the permission request, flash and focus values read back
 * from the camera, starting capture, and settings.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.preview;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.CameraSettings;

public interface CameraControlContract extends LifecycleContract{

    void requestPermissions();

    String getFlashModeValue();

    String getFocusMode();

    void startCapture();

    CameraSettings getSettings();
}
