package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.datapresentation.views.CameraView;
import com.drarorex.sensemobils.management.cams.trial.R;
import com.drarorex.sensemobils.management.cams.bluetooth.CameraRecorder;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraControlContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.CameraController;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.Resolution;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.ResolutionPreset;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides record operation management.
 */
public class RecordCommand implements MediaScannerConnection.OnScanCompletedListener, Dismissable {
    private CameraContract presenter;
    private CameraRecorder recorder;
    private Resolution lastWorkingResolution;
    private RecordingStorage storage;

    /**
     * Creates all well functioning record methods.
     *
     * @param presenter interface to access camera view
     * @param recorder  the set of methods to record a video stream
     * @param storage   the set of methods to control storage and perform actions on data on the
     *                  storage
     */
    public RecordCommand(CameraContract presenter, CameraRecorder recorder,
                         RecordingStorage storage) {
        this.presenter = presenter;
        this.recorder = recorder;
        this.storage = storage;
    }

    /**
     * Prepares and starts recording stream.
     */
    private void startRecording() {
        // Checked before the busy flag is taken, so a full storage never sets it.
        if (storage.isStorageFull()) {
            storage.showLowSpaceToast();
            return;
        }
        // Busy is checked and set under one lock, so two concurrent dismiss calls cannot both
        // start recording.
        synchronized (this) {
            if (presenter.isRecording()) {
                return;
            }
            presenter.setBusy(true);
            CameraView cameraView = (CameraView) presenter.getView();
            Camera camera = cameraView.getCamera();
            // The presenter must implement both camera callbacks; both are passed to the
            // recorder.
            Camera.PictureCallback pictureCallback = (Camera.PictureCallback) presenter;
            Camera.PreviewCallback previewCallback = (Camera.PreviewCallback) presenter;
            try {
                // Flash and focus are applied before the recorder takes the camera. A failure here
                // clears busy and shows a retry toast.
                applyFlashAndFocus(camera);
                recorder.preparePreview(pictureCallback, previewCallback, cameraView);
            } catch (Exception ex) {
                presenter.setBusy(false);
                Context context = cameraView.getContext();
                Toast.makeText(context, context.getString(R.string.cannot_message)
                        + context.getString(R.string.action_record_message)
                        + context.getString(R.string.retry_sub_message), Toast.LENGTH_LONG).show();
                return;
            }
            CameraController settings = (CameraController) presenter.getController();
            Resolution resolution = settings.getResolution();
            File videoDir = storage.videoDir(cameraView.getResources().getString(R.string.app_name));
            // When storage is unmounted, videoDir has already posted a toast.
            if (videoDir == null) {
                presenter.setBusy(false);
                return;
            }
            File videoFile = storage.buildVideoFile(videoDir);
            // On API 16 and below the file is scanned before recording; onScanCompleted ignores
            // the result.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                storage.scanFile(videoFile, this);
            }
            // The camera must be unlocked before the recorder takes it. Sources are set before any
            // format or profile, as MediaRecorder requires.
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            // A selected profile sets format and encoders in one call. Otherwise the default
            // profile's values are used with the chosen resolution.
            if (settings.isProfileSelected()) {
                recorder.setProfile(settings.getSelectedProfile());
            } else {
                // A size change forgets the last working resolution, so a failure at the new size
                // counts as untested and leads to a downgrade.
                if (lastWorkingResolution != null && !lastWorkingResolution.sameSize(resolution)) {
                    lastWorkingResolution = null;
                }
                CamcorderProfile defaultProfile = settings.getDefaultProfile();
                // MediaRecorder order: output format first, then frame rate, size and encoders.
                recorder.setOutputFormat(defaultProfile.fileFormat);
                recorder.setVideoFrameRate(defaultProfile.videoFrameRate);
                recorder.setVideoSize(resolution.getWidth(), resolution.getHeight());
                recorder.setVideoEncodingBitRate(defaultProfile.videoBitRate);
                recorder.setVideoEncoder(defaultProfile.videoCodec);
                recorder.setAudioEncodingBitRate(defaultProfile.audioBitRate);
                recorder.setAudioChannels(defaultProfile.audioChannels);
                recorder.setAudioSamplingRate(defaultProfile.audioSampleRate);
                recorder.setAudioEncoder(defaultProfile.audioCodec);
            }
            // The orientation hint and output file must be set before prepare.
            recorder.setOrientationHint(settings.getDisplayRotation());
            presenter.setOutputFile(videoFile);
            // Sets the max size cap from current free space.
            storage.configureRecorder(recorder);
            try {
                recorder.setOutputFile(storage.openOutput(videoFile).getFD());
                recorder.prepare();
            } catch (IOException | NullPointerException ioe) {
                // openOutput gives null when the file cannot be opened. The recorder and camera
                // are kept for the next try, as after a failed start.
                recorder.reset();
                camera.lock();
                videoFile.delete();
                presenter.setBusy(false);
                Toast.makeText(cameraView.getContext(), R.string.cannot_rec_message, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                recorder.start();
                // Before API 14 the camera is relocked right after start.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    camera.lock();
                }
                // Stored only after a successful start; a later failure with this resolution shows
                // an error instead of downgrading.
                lastWorkingResolution = resolution;
                ((CamControls) presenter.getControls()).showStopRecord();
                // The stop button is shown before this call.
                recorder.takePictureIfReady();
            } catch (Exception ex) {
                // The recorder is reset for reuse, the camera relocked, the unfinished file
                // deleted and busy cleared, so recording can be started again.
                recorder.reset();
                camera.lock();
                videoFile.delete();
                presenter.setBusy(false);
                Context context = cameraView.getContext();
                // A size that has worked before, or the default profile, only shows an error.
                // Otherwise a selected profile falls back to the default, a custom size drops one
                // preset, and recording restarts. The chain stops once settings report the default
                // profile.
                if (lastWorkingResolution != null) {
                    Toast.makeText(context, R.string.cannot_rec_message, Toast.LENGTH_LONG).show();
                } else {
                    if (settings.isDefaultProfile()) {
                        Toast.makeText(context, R.string.cannot_rec_message, Toast.LENGTH_LONG).show();
                    } else {
                        if (settings.isProfileSelected()) {
                            settings.useDefaultProfile();
                        } else {
                            downgradeQuality(settings);
                        }
                        // Busy is cleared above, so the recursive call passes the busy check.
                        startRecording();
                    }
                }
            }
        }
    }

    /**
     * Applies flash modes and auto focus for video stream.
     *
     * @param camera front or back camera.
     */
    private void applyFlashAndFocus(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        // Devices without flash return null; the empty list makes every lookup miss and leaves
        // flash unchanged.
        List<String> supportedModes = params.getSupportedFlashModes();
        if (supportedModes == null) {
            supportedModes = new ArrayList<>();
        }
        String flashMode = null;
        // 1 prefers torch for steady light during video, then on, then red-eye. 0 is off; any
        // other value is auto.
        switch (presenter.getFlashMode()) {
            case 1:
                if (supportedModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                } else if (supportedModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    flashMode = Camera.Parameters.FLASH_MODE_ON;
                } else if (supportedModes.contains(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                    flashMode = Camera.Parameters.FLASH_MODE_RED_EYE;
                }
                break;
            case 0:
                if (supportedModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                }
                break;
            default:
                if (supportedModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                }
        }
        // With no supported match, the current flash mode is kept.
        if (flashMode != null) {
            params.setFlashMode(flashMode);
        }
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        if (supportedFocusModes != null
                && supportedFocusModes.contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // All changes are applied in a single setParameters call.
        camera.setParameters(params);
    }

    /**
     * Lowers video resolution to the next lower preset, or falls back to the default profile
     * when there is none.
     *
     * @param settings current camera presets
     */
    private void downgradeQuality(CameraController settings) {
        Resolution currentRes = settings.getResolution();
        // Steps to the next preset below the current height: exactly FHD height becomes HD, and
        // anything above UHD becomes UHD. At or below FWVGA height the default profile is used.
        if (currentRes.getHeight() > ResolutionPreset.UHD.height) {
            currentRes.setFromPreset(ResolutionPreset.UHD);
        } else if (currentRes.getHeight() <= ResolutionPreset.UHD.height
                && currentRes.getHeight() > ResolutionPreset.QHD.height) {
            currentRes.setFromPreset(ResolutionPreset.QHD);
        } else if (currentRes.getHeight() <= ResolutionPreset.QHD.height
                && currentRes.getHeight() > ResolutionPreset.FHD.height) {
            currentRes.setFromPreset(ResolutionPreset.FHD);
        } else if (currentRes.getHeight() <= ResolutionPreset.FHD.height
                && currentRes.getHeight() > ResolutionPreset.HD.height) {
            currentRes.setFromPreset(ResolutionPreset.HD);
        } else if (currentRes.getHeight() <= ResolutionPreset.HD.height
                && currentRes.getHeight() > ResolutionPreset.FWVGA.height) {
            currentRes.setFromPreset(ResolutionPreset.FWVGA);
        } else {
            settings.useDefaultProfile();
        }
    }

    /**
     * Does nothing; scan results are not used.
     *
     * @param path path of scanned uri
     * @param uri  scanned uri
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
    }

    /**
     * Assigns recorder properties.
     *
     * @param recorder driver to record
     */
    public void setRecorder(CameraRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Performs callback event action.
     */
    @Override
    public void dismiss() {
        // Both storage write and audio record permissions are required. If either is missing,
        // permissions are requested and recording does not start.
        if (ContextCompat.checkSelfPermission(presenter.getView().getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(presenter.getView().getContext(),
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
            ((CameraControlContract) presenter).requestPermissions();
        } else {
            startRecording();
        }
    }
}
