/*
 * Stops the local recorder and puts the camera back in a usable state, in a fixed order. First the
 * recorder stops and the output file is scanned or the saving indicator is hidden. Then the file
 * reference is cleared, the recorder is reset, the camera is relocked and flash and focus are
 * reapplied. When the scan runs, the saving indicator stays visible until onScanCompleted posts
 * the controls to a main-looper Handler that hides it. The constructor registers this instance
 * with storage, which is how onOutOfSpace gets called.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarorex.sensemobils.management.cams.bluetooth.CameraRecorder;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraControlContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraPresenter;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;
import com.drarorex.sensemobils.management.cams.datapresentation.views.CameraView;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;

import java.io.File;

/**
 * Ends a recording and hands the file to the media scan. onOutOfSpace runs the same teardown
 * when RecordingStorage calls back, but without calling recorder.stop.
 */
public class ResolutionCommand implements MediaScannerConnection.OnScanCompletedListener, RecordingStorage.SpaceCallback, Dismissable {

    private CameraContract contract;
    private CameraRecorder recorder;
    private RecordingStorage storage;

    private final static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ((CamControls)msg.obj).hideSavingVideo();
        }
    };

    public ResolutionCommand(CameraContract contract, CameraRecorder recorder, RecordingStorage storage) {
        this.contract = contract;
        this.recorder = recorder;
        this.storage = storage;
        this.storage.setSpaceCallback(this);
    }

    /**
     * Only flash and focus values that the contract reports as non-null are written; all other
     * current camera parameters are kept as read.
     */
    private void applyCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        if (((CameraControlContract)contract).getFlashModeValue() != null) {
            parameters.setFlashMode(((CameraControlContract)contract).getFlashModeValue());
        }
        if (((CameraControlContract)contract).getFocusMode() != null) {
            parameters.setFocusMode(((CameraControlContract)contract).getFocusMode());
        }
        camera.setParameters(parameters);
    }

    private void stopRecording() {
        // Does nothing when the contract reports no recording in progress, so no teardown or scan
        // happens twice.
        if (!contract.isRecording()) {
            return;
        }
        contract.setBusy(false);
        Camera camera = ((CameraView)contract.getView()).getCamera();
        try {
            recorder.stop();
            ((CamControls)contract.getControls()).showSavingVideo();
            // JELLY_BEAN is API 16, so the scan runs only on 17 and later. Older levels get no
            // scan callback, so the indicator is hidden at once.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                storage.scanFile(contract.getOutputFile(), this);
            }
            else {
                ((CamControls) contract.getControls()).hideSavingVideo();
            }
        }
        catch (Exception ex) {
            //the recorder did not stop cleanly, so the output file is unusable and gets deleted
            contract.getOutputFile().delete();
            // This scan runs on every API level, and its completion still posts the message that
            // hides the saving indicator.
            storage.scanFile(contract.getOutputFile(), this);
        }
        // Cleared only after scanFile has read contract.getOutputFile(), since the path is taken
        // at call time.
        contract.setOutputFile(null);
        recorder.reset();
        // Camera.lock reclaims the camera after the recorder used it, so applyCameraParameters
        // below acts on the relocked camera.
        camera.lock();
        recorder.restoreSettings();
        applyCameraParameters(camera);
        ((CamControls)contract.getControls()).showRecord();
        ((CameraPresenter)contract).stopEncoding();
    }

    /**
     * Replaces the recorder that later stop and out-of-space calls act on; the storage callback
     * registration stays as it was.
     */
    public void setRecorder(CameraRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onOutOfSpace() {
        // Unlike stopRecording, the camera is taken back first: reset, lock the camera, restore
        // settings, then scan and clear the output file.
        recorder.reset();
        contract.setBusy(false);
        Camera camera = ((CameraView)contract.getView()).getCamera();
        camera.lock();
        recorder.restoreSettings();
        applyCameraParameters(camera);

        ((CamControls)contract.getControls()).showSavingVideo();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            storage.scanFile(contract.getOutputFile(), this);
        }
        else {
            ((CamControls) contract.getControls()).hideSavingVideo();
        }
        contract.setOutputFile(null);
        ((CamControls)contract.getControls()).showRecord();
        ((CameraPresenter)contract).stopEncoding();
    }

    @Override
    public void dismiss() {
        stopRecording();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The scan callback can arrive off the UI thread, so the controls are passed to the
        // main-looper Handler, which calls hideSavingVideo.
        handler.obtainMessage(0, contract.getControls()).sendToTarget();
    }
}
