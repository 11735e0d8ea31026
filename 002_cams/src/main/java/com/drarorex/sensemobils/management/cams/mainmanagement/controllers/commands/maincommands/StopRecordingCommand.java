/*
 * Ends a multi-camera recording session. Every selected camera in the shared selection states that
 * is still recording is stopped, the shared data is cleared, and the record-all, picture and
 * record-multiple controls come back.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.Selectable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.CameraGridController;

import java.util.List;

public class StopRecordingCommand extends BaseCommand implements Dismissable {

    private CameraGridController selection;

    public StopRecordingCommand(MainActivity context){
        super(context);
        selection = context.getLayoutController();
    }

    private void stopRecording(){
        // These states are the DragSelector entries built when selection mode opened; an empty
        // list skips the loop and only resets the controls.
        List<Selectable> states = CameraGridController.getCamStates();
        int end = states.size() - 1;
        // stop every selected camera that is recording.
        for(int i = end; i > -1; i--){
            Selectable entry = states.get(i);
            if(entry.isSelected()){
                CameraContract item = entry.getItem();
                if (item.isRecording()) {
                    item.stopRecording();
                }
            }
        }
        // Clearing comes after the loop, since the loop reads the selection states.
        selection.clearCamData();
        resetSelectionUi();
        selection.showRecMultButton();
    }

    private void resetSelectionUi(){
        selection.enableRecAll();
        selection.enableTakePic();
    }

    @Override
    public void dismiss() {
        stopRecording();
    }
}
