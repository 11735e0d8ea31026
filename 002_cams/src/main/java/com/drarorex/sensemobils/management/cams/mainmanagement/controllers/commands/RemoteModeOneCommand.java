package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.view.View;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.bluetooth.FrameSender;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;

import java.io.IOException;

/**
 * Activates remote camera flash light.
 */
public class RemoteModeOneCommand implements View.OnClickListener, Dismissable {
    /**
     * Must also implement RemoteCamContract, or sendModeOne fails on the cast.
     */
    private CameraContract presenter;

    /**
     * Prepares for remote mode one activating.
     *
     * @param presenter interface to access view
     */
    public RemoteModeOneCommand(CameraContract presenter) {
        // The presenter supplies the sender, mode state and controls.
        this.presenter = presenter;
    }

    /**
     * Sends activation message to the remote device.
     */
    private void sendModeOne() {
        // Casting to RemoteCamContract fails unless the presenter implements it.
        FrameSender device = ((RemoteCamContract) presenter).getSender();
        try {
            // Sends 3 then the mode value 1. Local mode and button change only after the write
            // succeeds; an IOException leaves both unchanged with no message.
            device.writeTwoBytes((byte) 3,
                    (byte) 1);
            presenter.setMode(1);
            ((CamControls) presenter.getControls()).showFlashOn();
        } catch (IOException ignored) {
        }
    }

    /**
     * Executes callback event.
     */
    @Override
    public void dismiss() {
        sendModeOne();
    }

    /**
     * Performs action when user presses button to activate remote mode one.
     *
     * @param v view to get access to UI
     */
    @Override
    public void onClick(View v) {
        // A click and dismiss do the same thing.
        dismiss();
    }
}
