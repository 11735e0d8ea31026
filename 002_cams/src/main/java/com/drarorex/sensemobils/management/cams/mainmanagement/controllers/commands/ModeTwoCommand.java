package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;

/**
 * Activates automatic mode for local camera's manager.
 */
public class ModeTwoCommand implements Dismissable {
    /**
     * The presenter holds the mode and controls this command updates.
     */
    private CameraContract presenter;

    /**
     * Creates a command that activates automatic mode for the internal camera.
     *
     * @param presenter interface to get access to a view
     */
    public ModeTwoCommand(CameraContract presenter) {
        this.presenter = presenter;
    }

    /**
     * Switches button's in to second state and sets current mode automatic.
     */
    private void showAuto() {
        // Mode and button are set together so the stored mode matches the shown flash state; the
        // controls must be CamControls.
        presenter.setMode(2);
        ((CamControls) presenter.getControls()).showFlashAuto();
    }

    /**
     * Executes callback event.
     */
    @Override
    public void dismiss() {
        // Local only; nothing is sent to a remote device.
        showAuto();
    }
}
