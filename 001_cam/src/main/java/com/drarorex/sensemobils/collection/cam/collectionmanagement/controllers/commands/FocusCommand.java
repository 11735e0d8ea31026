/*
 * Ends a running recording through stopRecording, which both execute and the storage-full callback
 * use; the constructor registers the callback with MainCommands. The host CaptureController holds
 * the recording flag, the view and the output file. The steps run in this order: clear the flag,
 * stop the recorder if asked, scan the file into the media store, reset the recorder, lock the
 * camera, restore the snapshot settings and then the flash and focus modes, and finally tell the
 * manager.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands;

import android.hardware.Camera;

import com.drarorex.sensemobils.collection.cam.bluetooth.CameraRecorder;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CameraSession;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CaptureController;
import com.drarorex.sensemobils.collection.cam.datapresentation.views.CameraView;

/**
 * Command that stops recording and adds the video to the media store; the manager is answered
 * with 11. onMaxFileSizeReached does the same when the recording fills the free space, the
 * recorder having stopped.
 */
public class FocusCommand implements Command, MainCommands.SpaceCallback {
    private CaptureController host;
    private CameraRecorder recorder;
    private MainCommands storage;

    public FocusCommand(CaptureController host, CameraRecorder recorder, MainCommands storage) {
        this.host = host;
        this.recorder = recorder;
        this.storage = storage;
        // This replaces any earlier SpaceCallback, so the newest FocusCommand gets the
        // storage-full event.
        storage.setSpaceCallback(this);
    }

    public void setRecorder(CameraRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Restores the stored flash and focus modes; a null one is left as it is
     */
    private void applyCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        CameraSession session = (CameraSession) host;
        if (session.getFlashMode() != null) parameters.setFlashMode(session.getFlashMode());
        if (session.getFocusMode() != null) parameters.setFocusMode(session.getFocusMode());
        camera.setParameters(parameters);
    }

    private void stopRecording(boolean stopRecorder) {
        // Returns early when nothing is recording, so a second stop, such as a button press after
        // the size limit already ended the recording, does nothing.
        if (!host.isRecording()) return;
        // Cleared before the slow steps, so a repeated call returns at the check above.
        host.setRecording(false);
        Camera camera = ((CameraView) host.getView()).getCamera();
        if (stopRecorder) {
            try {
                recorder.stop();
            } catch (Exception e) {
                // The recorder did not stop cleanly, so the file is unusable.
                host.getOutputFile().delete();
            }
        }
        // Called even after the delete above; addToMediaStore skips only a null file.
        storage.addToMediaStore(host.getOutputFile(), null);
        host.setOutputFile(null);
        // The recorder lets go of the camera before the camera is locked again.
        recorder.reset();
        camera.lock();
        // Acts only if snapshots were being taken, that is, when the controller is in
        // TAKE_PICTURE.
        recorder.restoreSettings();
        // Applied after the snapshot parameters are restored, so the session's flash and focus
        // modes override the saved ones.
        applyCameraParameters(camera);
        host.sendCommand((byte) 11);
    }

    @Override
    public void onMaxFileSizeReached() {
        // false skips recorder.stop, because the recorder has already stopped at its size limit.
        stopRecording(false);
    }

    @Override
    public void execute() {
        stopRecording(true);
    }
}
