package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;

/**
 * Sets up mode on for local camera. Switches flash light on.
 */
public class ModeOneCommand implements Dismissable {
    /**
     * The presenter holds the mode and controls this command updates.
     */
    private CameraContract presenter;

    /**
     * Creates a command that turns on the flash light of the internal camera.
     *
     * @param presenter interface to get access to the current camera's view
     */
    public ModeOneCommand(CameraContract presenter) {
        this.presenter = presenter;
    }

    /**
     * Switches button's state to on and sets current mode on.
     */
    private void showOn() {
        // Mode and button are set together so the stored mode matches the shown flash state; the
        // controls must be CamControls.
        presenter.setMode(1);
        ((CamControls) presenter.getControls()).showFlashOn();
    }

    /**
     * Executes callback event.
     */
    @Override
    public void dismiss() {
        // Local only; nothing is sent to a remote device.
        showOn();
    }
}
