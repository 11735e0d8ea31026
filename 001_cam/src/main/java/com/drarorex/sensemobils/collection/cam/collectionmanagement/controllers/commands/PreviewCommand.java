/*
 * Starts a video recording on the host's camera when executed, and retries at lower quality when
 * the recorder cannot be set up. startRecording checks storage, marks the host as recording,
 * prepares the camera and the recorder's preview side, then unlocks the camera and configures
 * MediaRecorder from either a selected profile or the default profile with the chosen frame size.
 * Success sends the byte 10 to the manager. A failure during configuration resets the recorder,
 * relocks the camera, deletes the file and clears the host's recording state and output file. The
 * host's recording flag and output file, and the CameraConfig that retries change, are the state
 * shared with the rest of the controller.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.widget.Toast;

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.bluetooth.CameraRecorder;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.CameraConfig;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.FrameSize;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.Resolution;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CameraController;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CaptureController;
import com.drarorex.sensemobils.collection.cam.datapresentation.views.CameraView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Command that starts recording a video; the manager is answered with 10 once it runs
 */
public class PreviewCommand implements Command {
    /**
     * Besides being a CaptureController, the host must be a CameraController whose getView returns
     * a CameraView and whose getConfig returns a CameraConfig, because startRecording casts all
     * three.
     */
    private CaptureController host;
    private CameraRecorder recorder;
    private MainCommands storage;

    public PreviewCommand(CaptureController host, CameraRecorder recorder, MainCommands storage) {
        this.host = host;
        this.recorder = recorder;
        this.storage = storage;
    }

    /**
     * The recorder is read from this field on every use, so a replacement applies to the next
     * recording attempt.
     */
    public void setRecorder(CameraRecorder recorder) {
        this.recorder = recorder;
    }

    private void startRecording() {
        // A full storage is reported both on this device and to the manager, and the recording
        // flag is left untouched.
        if (storage.isStorageFull()) {
            storage.showStorageFullMessage();
            host.sendStorageLow();
            return;
        }
        // A second command while recording does nothing. The flag is set before any camera work,
        // and every exit below that does not start the recorder sets it back to false.
        if (host.isRecording()) return;
        host.setRecording(true);
        CameraView cameraView = (CameraView) host.getView();
        Camera camera = cameraView.getCamera();
        Context context = cameraView.getContext();
        File videoDir = storage.videoDir(context.getString(R.string.app_name));
        // With no video directory the attempt ends silently, without a toast.
        if (videoDir == null) {
            host.setRecording(false);
            return;
        }
        try {
            // Flash and focus are set through Camera.Parameters before the camera is unlocked. A
            // failure here or in the three-argument recorder.prepare clears the flag and shows the
            // toast, with no retry.
            applyFlashAndFocus(camera);
            recorder.prepare(((CameraController) host).getPictureCallback(),
                    ((CameraController) host).getPreviewCallback(), cameraView);
        } catch (Exception e) {
            host.setRecording(false);
            showError(context);
            return;
        }
        CameraConfig settings = (CameraConfig) host.getConfig();
        FrameSize size = settings.getFrameSize();
        // The file is chosen before unlocking so that a failure below can delete it.
        File videoFile = storage.buildVideoFile(videoDir);
        // The camera is unlocked before the recorder takes it. Sources come before any format or
        // profile, as MediaRecorder requires.
        camera.unlock();
        try {
            recorder.setCamera(camera);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            if (settings.isProfileSelected()) {
                recorder.setProfile(settings.getSelectedProfile());
            } else {
                // The default profile's values with the chosen frame size
                CamcorderProfile profile = settings.getDefaultProfile();
                recorder.setOutputFormat(profile.fileFormat);
                recorder.setVideoFrameRate(profile.videoFrameRate);
                recorder.setVideoSize(size.getWidth(), size.getHeight());
                recorder.setVideoEncodingBitRate(profile.videoBitRate);
                recorder.setVideoEncoder(profile.videoCodec);
                recorder.setAudioEncodingBitRate(profile.audioBitRate);
                recorder.setAudioChannels(profile.audioChannels);
                recorder.setAudioSamplingRate(profile.audioSampleRate);
                recorder.setAudioEncoder(profile.audioCodec);
            }
            // MediaRecorder stores this hint as rotation metadata in the output; the frames
            // themselves are not rotated.
            recorder.setOrientationHint(settings.getDisplayOrientation());
            // The host gets the file before recording starts, and loses it again in the rollback
            // if anything below throws.
            host.setOutputFile(videoFile);
            storage.configureRecorder(recorder);
            // The recorder writes through the file descriptor of the stream that
            // storage.openOutput returns for this file.
            recorder.setOutputFile(storage.openOutput(videoFile).getFD());
            // prepare must follow every setter and come before start, because MediaRecorder
            // rejects setters after prepare.
            recorder.prepare();
            recorder.start();
            recorder.takePictureIfReady();
            // This is sent only after start has returned, so the manager hears 10 only for a
            // running recording.
            host.sendCommand((byte) 10);
        } catch (Exception e) {
            // The rollback undoes setup in reverse order. reset returns the recorder to its idle
            // state so a retry can configure it again, lock takes the camera back for this
            // process, and the partly written file and the host's state are cleared before any
            // retry.
            recorder.reset();
            camera.lock();
            videoFile.delete();
            host.setOutputFile(null);
            host.setRecording(false);
            // The default profile only shows an error. Otherwise a selected profile falls back to
            // the default, a custom size drops one preset, and recording starts again.
            if (settings.isDefaultProfile()) {
                showError(context);
            } else {
                if (settings.isProfileSelected()) settings.selectDefaultProfile();
                else downgradeQuality(settings);
                // Each retry is a new recursive call that goes through all checks again. Example:
                // a selected profile fails, so the default is selected. If that retry also fails,
                // isDefaultProfile holds and the toast ends the chain. A custom size instead drops
                // one preset per failure until downgradeQuality selects the default profile.
                startRecording();
            }
        }
    }

    /**
     * Joins three strings into one long toast. It is used both for a failed preparation and for a
     * failing default profile.
     */
    private void showError(Context context) {
        Toast.makeText(context, context.getString(R.string.cannot_message)
                + context.getString(R.string.action_record_message)
                + context.getString(R.string.show_cam_sub_message), Toast.LENGTH_LONG).show();
    }

    /**
     * Applies the flash mode for video (1 prefers torch, 0 is off, others auto) and continuous
     * focus where supported
     */
    private void applyFlashAndFocus(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        List<String> supportedModes = params.getSupportedFlashModes();
        // A camera without flash reports null. The empty list then leaves flashMode null, so the
        // flash parameter stays as it was.
        if (supportedModes == null) supportedModes = new ArrayList<>();
        String flashMode = null;
        switch (host.getFlashSetting()) {
            case 1:
                // Setting 1 takes the first supported mode in the order torch, on, red-eye. If
                // none is supported, the flash is left unchanged.
                if (supportedModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                    flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                else if (supportedModes.contains(Camera.Parameters.FLASH_MODE_ON))
                    flashMode = Camera.Parameters.FLASH_MODE_ON;
                else if (supportedModes.contains(Camera.Parameters.FLASH_MODE_RED_EYE))
                    flashMode = Camera.Parameters.FLASH_MODE_RED_EYE;
                break;
            case 0:
                if (supportedModes.contains(Camera.Parameters.FLASH_MODE_OFF))
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                break;
            // Any value other than 0 and 1, including negative values, asks for auto.
            default:
                if (supportedModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
        }
        if (flashMode != null) params.setFlashMode(flashMode);
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous video focus is set only where the camera lists it; otherwise the current
        // focus mode stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // All changes are written back in one setParameters call. If that call throws,
        // startRecording treats it like a failed preparation.
        camera.setParameters(params);
    }

    /**
     * Lowers the frame size to the next lower preset; at or below FWVGA the default profile is
     * used
     */
    private void downgradeQuality(CameraConfig settings) {
        FrameSize size = settings.getFrameSize();
        int height = size.getHeight();
        // Only the height decides the step. size.set changes the FrameSize object obtained from
        // settings, which the retry reads again. Example: a height above HD but not above FHD
        // becomes HD.
        if (height > Resolution.UHD.height) size.set(Resolution.UHD);
        else if (height > Resolution.QHD.height) size.set(Resolution.QHD);
        else if (height > Resolution.FHD.height) size.set(Resolution.FHD);
        else if (height > Resolution.HD.height) size.set(Resolution.HD);
        else if (height > Resolution.FWVGA.height) size.set(Resolution.FWVGA);
        else settings.selectDefaultProfile();
    }

    @Override
    public void execute() {
        // The whole attempt, including every retry, runs synchronously on the caller's thread.
        startRecording();
    }
}
