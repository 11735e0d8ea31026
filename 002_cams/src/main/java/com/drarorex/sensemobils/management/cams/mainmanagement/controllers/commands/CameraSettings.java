package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.media.CamcorderProfile;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraControlContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.CameraController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps a profile index and reapplies it on dismiss, but only while the settings are not disabled.
 */
public class CameraSettings implements Dismissable {

    public interface ProfileProvider {

        CamcorderProfile getProfile();
    }

    private int profileIndex;
    private CameraControlContract controlContract;
    private AtomicBoolean disabled = new AtomicBoolean(true);

    public CameraSettings(CameraControlContract controlContract) {
        this.controlContract = controlContract;
    }

    public int getProfileIndex() {
        return profileIndex;
    }

    public void setProfileIndex(int profileIndex) {
        this.profileIndex = profileIndex;
    }

    public void setDisabled(boolean disabled) {
        // Changes the value only when it differs from the new one, so the end state is the same as
        // set(disabled).
        this.disabled.compareAndSet(!disabled, disabled);
    }

    @Override
    public void dismiss() {
        // The profile list is rebuilt before selecting, so profileIndex points into the fresh
        // list. controlContract must also be a CameraContract.
        if (!disabled.get()) {
            CameraController cameraController = (CameraController)((CameraContract)controlContract).getController();
            cameraController.buildProfileList(((CameraContract)controlContract).getView().getContext());
            cameraController.selectProfileItem(profileIndex);
        }
    }

    public boolean isDisabled() {
        return disabled.get();
    }
}
