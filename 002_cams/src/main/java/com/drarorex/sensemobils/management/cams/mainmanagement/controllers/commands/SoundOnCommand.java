/*
 * Shows a short "sound on" toast and switches the controls to their sound-on look when dismissed.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;

public class SoundOnCommand implements Dismissable {

    private CameraContract contract;

    public SoundOnCommand(CameraContract contract) {
        this.contract = contract;
    }

    /**
     * Uses a Toast and views, so dismiss must be called on the UI thread; nothing here changes the
     * thread.
     */
    private void showSoundOnToast() {
        Toast.makeText(contract.getView().getContext(), "sound on", Toast.LENGTH_SHORT).show();
        ((CamControls)contract.getControls()).showSoundOn();
    }

    @Override
    public void dismiss() {
        showSoundOnToast();
    }
}
