/*
 * On dismiss, starts recording on every camera in the activity's list, provided storage-write and
 * audio permissions are both held. Otherwise both permissions are requested with code 2 and
 * nothing records in that call. Before recording, the grid's multi-record and take-picture buttons
 * are disabled; afterwards its stop-all button is shown.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.CameraGridController;

import java.util.List;

public class ScanCommand extends BaseCommand implements Dismissable {
    // The reference to camera grid controller to allow hiding/showing of buttons
    private CameraGridController cameraGrid;

    public ScanCommand(MainActivity activity) {
        super(activity);
        cameraGrid = activity.getLayoutController();
    }

    private void recordAll() {
        disableRecording();
        List<MainController> cameras = activity.getCameras();

        // Walks the list from last to first. Cameras already recording are skipped, so a repeated
        // call starts only the idle ones.
        for (int index = cameras.size() - 1; index > -1; --index) {
            final CameraContract camera = cameras.get(index).getPresenter();

            if (!camera.isRecording()) {
                camera.startRecording();
            }

        }

        cameraGrid.showStopRecAllButton();
    }

    private void disableRecording() {
        cameraGrid.disableRecMult();
        cameraGrid.disableTakePic();
    }

    @Override
    public void dismiss() {

        // Both permissions must be granted; if either is missing, both are requested together.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            recordAll();
        }
        else {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 2);
        }

    }

}
