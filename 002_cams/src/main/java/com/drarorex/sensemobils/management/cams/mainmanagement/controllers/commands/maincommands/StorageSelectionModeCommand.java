/*
 * Runs a multi-camera picture selection on the same overlay and shared CameraGridController state
 * as the recording selection. The first dismiss, while busy is clear, disables the add-device and
 * both recording buttons, sets busy, shows the overlay, pauses device views and fills the shared
 * controls and DragSelector lists. Each later dismiss, once storage permission is granted, makes
 * every selected idle camera perform its action and leaves the overlay open. Only the undo button
 * ends the session: it restores controls and views, clears data and busy, and shows an
 * interstitial ad.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.DragSelector;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.Selectable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.AdsManager;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.DeviceController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.CameraGridController;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.util.List;

public class StorageSelectionModeCommand extends BaseCommand implements Dismissable {

    /**
     * Layout controller from the activity, used for the overlay, buttons and shared camera data.
     */
    private CameraGridController selection;

    public StorageSelectionModeCommand(MainActivity context){
        super(context);
        selection = context.getLayoutController();
    }

    private void enterSelectionMode(){
        // Only the WRITE_EXTERNAL_STORAGE result is checked; if it differs from PERMISSION_GRANTED,
        // that name goes to the permission request with code 4. Pictures are taken without closing
        // the overlay or clearing busy, so later dismisses take more pictures until undo.
        if(CameraGridController.isBusy()){
            if(ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 4);
            }
            else {
                takeSelectedPictures();
            }
        }
        else {
            // The picture button stays enabled, while record-multiple is disabled here.
            disableControls();
            CameraGridController.setBusy(true);
            if(!selection.hasOverlay()) {
                View overlay;
                // An inflated ViewStub removes itself, so a null stub with no registered overlay
                // means a stale selectionMode view may remain. That view is removed and the stub
                // layout is re-inflated into paddedContentMain.
                ViewStub stub = (ViewStub)activity.findViewById(R.id.selectionStub);
                if(stub == null){
                    ViewGroup content = (ViewGroup)activity.findViewById(R.id.paddedContentMain);
                    View oldOverlay = content.findViewById(R.id.selectionMode);
                    if (oldOverlay != null) {
                        content.removeView(oldOverlay);
                    }
                    LayoutInflater.from(activity).inflate(R.layout.select_cam_view_stub, content);
                    overlay = ((ViewStub)content.findViewById(R.id.selectionStub)).inflate();
                }
                else {
                    overlay = stub.inflate();
                }
                selection.startScaleInAnimation(overlay, 0.95f, 1f);
                View undo = overlay.findViewById(R.id.undoSelections);
                undo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Busy is cleared after the shared data and before the ad, so the next
                        // dismiss starts a fresh session.
                        selection.hideOverlay();
                        selection.applyClickListeners();
                        selection.clearCamData();
                        restoreControls();
                        CameraGridController.setBusy(false);
                        AdsManager.showInterstitial(activity);
                    }
                });
                // Later sessions reuse this registered overlay through showOverlay.
                selection.setOverlay(overlay);
            }
            else {
                View overlay = selection.showOverlay();
                View undo = overlay.findViewById(R.id.undoSelections);
                // Each session sets the undo listener again, replacing the previous one.
                undo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        selection.hideOverlay();
                        selection.applyClickListeners();
                        selection.clearCamData();
                        restoreControls();
                        CameraGridController.setBusy(false);
                        AdsManager.showInterstitial(activity);
                    }
                });
            }
            // Appends one controls entry and one DragSelector per camera, in getCameras order. The
            // lists are not reset here; undo calls clearCamData before busy is cleared.
            for(MainController item : activity.getCameras()){
                if(item instanceof DeviceController){
                    ((DeviceController) item).pauseView();
                }
                CameraGridController.getCamItems().add(item.getControls());
                CameraGridController.getCamStates().add(new DragSelector(item.getPresenter()));
            }
        }
    }

    private void disableControls(){
        selection.disableAddDeviceButton();
        selection.disableRecAll();
        selection.disableRecMult();
    }

    /**
     * Restores everything disableControls disabled and resumes the paused device views.
     */
    private void restoreControls(){
        selection.enableAddDeviceButton();
        selection.enableRecAll();
        selection.enableRecMult();
        notifyItemsSelectionEnd();
    }

    /**
     * Resumes only DeviceController views, the ones paused when the session opened.
     */
    private void notifyItemsSelectionEnd(){
        for(MainController item : activity.getCameras()){
            if(item instanceof DeviceController){
                ((DeviceController) item).resumeView();
            }
        }
    }

    /**
     * Scans the states from last to first: a selected idle camera performs its action, and a
     * selected recording camera is skipped. Example: with A and B selected and A recording, B
     * performs, A is skipped, and one toast says pictures are unsupported while recording, however
     * many cameras were skipped. Nothing is cleared, so the same selection can be used again.
     */
    public void takeSelectedPictures(){
        List<Selectable> states = CameraGridController.getCamStates();
        int end = states.size() - 1;
        boolean isRecording = false;
        for(int i = end; i > -1; i--){
            Selectable entry = states.get(i);
            if(entry.isSelected()){
                CameraContract item = entry.getItem();
                if(!item.isRecording()){
                    item.performAction();
                }
                else {
                    isRecording = true;
                }
            }
        }
        if(isRecording){
            Toast.makeText(activity, R.string.pic_in_rec_unsupported_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void dismiss() {
        enterSelectionMode();
    }
}
