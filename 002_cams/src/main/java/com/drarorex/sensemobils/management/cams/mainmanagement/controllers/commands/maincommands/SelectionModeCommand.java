/*
 * Runs a two-step multi-camera recording selection driven by repeated dismiss calls. The first
 * call, while the shared busy flag is clear, disables controls, sets busy, shows the selection
 * overlay and pauses device views. It also appends each camera's controls, and a DragSelector over
 * its presenter, to the shared lists in CameraGridController. The next call, while busy, checks
 * permissions and confirms, starting every selected camera that is idle. The overlay's undo button
 * instead closes the overlay, clears the shared data, restores the controls, resumes the views and
 * clears busy.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.DragSelector;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.Selectable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.DeviceController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.CameraGridController;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.util.List;

public class SelectionModeCommand extends BaseCommand implements Dismissable {

    /**
     * Layout controller from the activity; the overlay, click listeners, buttons and shared camera
     * data are all handled through it.
     */
    private CameraGridController selection;

    public SelectionModeCommand(MainActivity context){
        super(context);
        selection = context.getLayoutController();
    }

    private void enterSelectionMode(){

        // Busy means the overlay is already open, so this dismiss confirms. confirmSelection runs
        // only when both results equal PERMISSION_GRANTED; otherwise both permission names go to
        // the permission request with code 3, and the overlay and busy flag stay as they are.
        if(CameraGridController.isBusy()){
            if(ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"}, 3);
            }
            else {
                confirmSelection();
            }
        }
        else {
            // The add-device, record-all and picture buttons are disabled before busy is set. Undo
            // re-enables all three; confirm re-enables add-device always and the other two only
            // when no camera started recording.
            disableControls();
            CameraGridController.setBusy(true);
            // The stub can be found on the activity only until it has been inflated, because an
            // inflated ViewStub replaces itself in its parent. When the stub is gone and no
            // overlay is registered, any stale selectionMode view is removed from
            // paddedContentMain, and the stub layout is inflated there again before it is itself
            // inflated.
            if(!selection.hasOverlay()) {
                View overlay;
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
                // The overlay grows from 95 percent to full size.
                selection.startScaleInAnimation(overlay, 0.95f, 1f);
                View undo = overlay.findViewById(R.id.undoSelections);
                undo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Undo never starts recording. Busy is cleared last, so the next dismiss
                        // opens selection mode again rather than confirming.
                        selection.hideOverlay();
                        selection.applyClickListeners();
                        selection.clearCamData();
                        enableControls();
                        selection.enableAddDeviceButton();
                        notifyItemsSelectionEnd();
                        CameraGridController.setBusy(false);
                    }
                });
                // Registering the overlay makes later sessions take the showOverlay branch instead
                // of inflating a new one.
                selection.setOverlay(overlay);
            }
            else {
                View overlay = selection.showOverlay();
                View undo = overlay.findViewById(R.id.undoSelections);
                // The undo listener is set again each session, replacing the previous one on the
                // same view.
                undo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        selection.hideOverlay();
                        selection.applyClickListeners();
                        selection.clearCamData();
                        enableControls();
                        selection.enableAddDeviceButton();
                        notifyItemsSelectionEnd();
                        CameraGridController.setBusy(false);
                    }
                });
            }
            // The lists are appended to here, not reset, so each pair of entries lines up with one
            // camera in getCameras order. They are emptied by the clearCamData calls in undo, in
            // confirm when nothing started, and in StopRecordingCommand.
            for(MainController item :activity.getCameras()){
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
        selection.disableTakePic();
    }

    private void enableControls(){
        selection.enableRecAll();
        selection.enableTakePic();
    }

    /**
     * Resumes only DeviceController instances, the same ones the selection loop paused.
     */
    private void notifyItemsSelectionEnd(){
        for(MainController item : activity.getCameras()){
            if(item instanceof DeviceController){
                ((DeviceController) item).resumeView();
            }
        }
    }

    /**
     * Walks the states from last to first and starts each selected camera that is not recording.
     * Example: with A selected and already recording, and B selected and idle, B starts,
     * isRecording becomes true and the stop-multiple button appears. With only A selected, nothing
     * starts and the else branch runs.
     */
    public void confirmSelection(){
        selection.hideOverlay();
        selection.applyClickListeners();
        List<Selectable> states = CameraGridController.getCamStates();
        int end = states.size() - 1;
        boolean isRecording = false;
        for(int i = end; i > -1; i--){
            Selectable entry = states.get(i);
            if(entry.isSelected()){
                CameraContract item = entry.getItem();
                if(!item.isRecording()){
                    item.startRecording();
                    isRecording = true;
                }
            }
        }
        if(isRecording){
            selection.showStopRecMultButton();
        }
        else {
            // Nothing started, so no stop-multiple press will clear the data; a later session
            // would otherwise start these selections again.
            selection.clearCamData();
            enableControls();
        }
        // Add-device, the views and busy are restored in both outcomes, which ends the session.
        selection.enableAddDeviceButton();
        notifyItemsSelectionEnd();
        CameraGridController.setBusy(false);
    }

    @Override
    public void dismiss() {
        enterSelectionMode();
    }
}
