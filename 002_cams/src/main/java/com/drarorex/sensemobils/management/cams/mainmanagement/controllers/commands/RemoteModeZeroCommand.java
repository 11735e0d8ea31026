package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.view.View;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.bluetooth.FrameSender;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;

import java.io.IOException;

/**
 * Disables flash light on remote camera and sets the button in corresponding state(first).
 */
public class RemoteModeZeroCommand implements View.OnClickListener, Dismissable {
    /**
     * Must also implement RemoteCamContract, or sendModeZero fails on the cast.
     */
    private CameraContract presenter;

    /**
     * Creates a command that sets the last active mode to zero.
     *
     * @param presenter interface to access camera view
     */
    public RemoteModeZeroCommand(CameraContract presenter) {
        // The presenter supplies the sender, mode state and controls.
        this.presenter = presenter;
    }

    /**
     * Activates first option for flash light(switches it off).
     */
    private void sendModeZero() {
        // Casting to RemoteCamContract fails unless the presenter implements it.
        FrameSender device = ((RemoteCamContract) presenter).getSender();
        try {
            // Sends 3 then the mode value 0. Local mode and button change only after the write
            // succeeds; an IOException leaves both unchanged with no message.
            device.writeTwoBytes((byte) 3,
                    (byte) 0);
            presenter.setMode(0);
            ((CamControls) presenter.getControls()).showFlashOff();
        } catch (IOException ignored) {
        }
    }

    /**
     * Executes callback event.
     */
    @Override
    public void dismiss() {
        sendModeZero();
    }

    /**
     * Performs action when user presses button to deactivate mode.
     *
     * @param v view to get access to UI
     */
    @Override
    public void onClick(View v) {
        // A click and dismiss do the same thing.
        dismiss();
    }
}
