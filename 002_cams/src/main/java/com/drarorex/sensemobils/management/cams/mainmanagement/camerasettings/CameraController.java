/*
 * Declares the settings a camera controller exposes: display and capture rotation, output
 * resolution, the available recording profiles and which one is selected, and the preview size.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings;

import android.content.Context;
import android.media.CamcorderProfile;

public interface CameraController extends CameraIdentity {
    void setDisplayRotation (int surfaceRotation);
    void buildProfileList(Context context);
    /**
     * Takes Object so the implementation's size type stays out of this interface.
     */
    void setPreviewSize (Object object);
    int getDisplayRotation();
    int applyDisplayRotation(int rotationDegrees);
    void applyResolution(Resolution newResolution);
    int getCaptureRotation();
    void setCaptureRotation(int captureRotationDegrees);
    Resolution getResolution();
    void selectProfileItem(int index);
    boolean isProfileSelected();
    boolean isDefaultProfile();
    CamcorderProfile getDefaultProfile();
    void useDefaultProfile();
    CamcorderProfile getSelectedProfile();
}
