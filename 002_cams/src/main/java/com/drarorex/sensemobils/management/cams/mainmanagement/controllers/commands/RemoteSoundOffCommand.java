/*
 * Shows a short "remote sound off" toast and switches the controls to their sound-off look. A
 * click and dismiss both end in the same method.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.view.View;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;

public class RemoteSoundOffCommand implements View.OnClickListener, Dismissable {

    private CameraContract contract;

    public RemoteSoundOffCommand(CameraContract contract) {
        this.contract = contract;
    }

    /**
     * This creates a Toast and touches views, so it must run on the UI thread; neither entry point
     * switches threads.
     */
    private void announceSoundOff() {
        Toast.makeText(contract.getView().getContext(), "remote sound off", Toast.LENGTH_SHORT).
                show();
        ((CamControls)contract.getControls()).showSoundOff();
    }

    @Override
    public void dismiss() {
        announceSoundOff();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
