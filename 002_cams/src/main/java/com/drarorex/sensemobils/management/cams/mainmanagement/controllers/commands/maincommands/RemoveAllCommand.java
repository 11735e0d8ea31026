/*
 * Stops every camera that is recording, then puts the grid controls back into their idle state and
 * shows an interstitial ad; all of this runs when the command is dismissed.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.AdsManager;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.CameraGridController;

import java.util.List;

public class RemoveAllCommand extends BaseCommand implements Dismissable {

    /**
     * Layout controller taken from the activity at construction; every button change goes through
     * it.
     */
    private CameraGridController selection;

    public RemoveAllCommand(MainActivity context){
        super(context);
        selection = context.getLayoutController();
    }

    private void stopAllAndExit(){
        List<MainController> items = activity.getCameras();
        // Walks the camera list from last to first and stops only cameras whose presenter reports
        // recording; idle ones are left alone, and an empty list goes straight to the button
        // reset.
        for(int i = items.size() - 1; i > -1; i--){
            CameraContract item = items.get(i).getPresenter();
            if(item.isRecording()){
                item.stopRecording();
            }
        }
        selection.showRecAllButton();
        resetViews();
        AdsManager.showInterstitial(activity);
    }

    private void resetViews(){
        selection.enableRecMult();
        selection.enableTakePic();
    }

    @Override
    public void dismiss() {
        stopAllAndExit();
    }
}
