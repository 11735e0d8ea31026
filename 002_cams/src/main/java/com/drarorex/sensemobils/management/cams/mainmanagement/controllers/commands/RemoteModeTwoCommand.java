package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.view.View;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.bluetooth.FrameSender;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;

import java.io.IOException;

/**
 * Activates automatic mode for remote camera's manager.
 */
public class RemoteModeTwoCommand implements View.OnClickListener, Dismissable {
    /**
     * Must also implement RemoteCamContract, or sendModeTwo fails on the cast.
     */
    private CameraContract presenter;

    /**
     * Remote mode two activation.
     *
     * @param presenter interface to access view
     */
    public RemoteModeTwoCommand(CameraContract presenter) {
        // The presenter supplies the sender, mode state and controls.
        this.presenter = presenter;
    }

    /**
     * Switches button's state to pressed with automatic mode.
     */
    private void sendModeTwo() {
        // Casting to RemoteCamContract fails unless the presenter implements it.
        FrameSender device = ((RemoteCamContract) presenter).getSender();
        try {
            // Sends 3 then the mode value 2. Local mode and button change only after the write
            // succeeds; an IOException leaves both unchanged with no message.
            device.writeTwoBytes((byte) 3, (byte) 2);
            presenter.setMode(2);
            ((CamControls) presenter.getControls()).showFlashAuto();
        } catch (IOException ignored) {
        }
    }

    /**
     * Executes callback event.
     */
    @Override
    public void dismiss() {
        sendModeTwo();
    }

    /**
     * Performs action when user presses button to activate remote mode two.
     *
     * @param v view to get access to UI
     */
    @Override
    public void onClick(View v) {
        // A click and dismiss do the same thing.
        dismiss();
    }
}
