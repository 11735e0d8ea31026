package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;

/**
 * Sets last pressed mode to zero in local camera's manager. Disables flash light.
 */
public class ModeZeroCommand implements Dismissable {
    /**
     * The presenter holds the mode and controls this command updates.
     */
    private CameraContract presenter;

    /**
     * Creates a command that sets the last pressed mode to zero.
     *
     * @param presenter interface to get access to a current camera view
     */
    public ModeZeroCommand(CameraContract presenter) {
        this.presenter = presenter;
    }

    /**
     * Switches button's in to first state and sets current mode disabled(off).
     */
    private void showOff() {
        // Mode and button are set together so the stored mode matches the shown flash state; the
        // controls must be CamControls.
        presenter.setMode(0);
        ((CamControls) presenter.getControls()).showFlashOff();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dismiss() {
        // Local only; nothing is sent to a remote device.
        showOff();
    }
}
