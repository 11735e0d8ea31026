/*
 * Runs the local Android camera for preview, capture and recording, and is itself a Handler on the
 * main looper. onStart and surfaceCreated each post an empty message, and handleMessage opens and
 * configures the camera only once a start was requested and the surface exists. A
 * PreviewFrameHandler is then built to receive preview and picture bytes. Button clicks reach
 * command objects through a listener list whose positions are CamControls slots. dispatch blocks
 * callers until the open outcome is signalled through a condition tied to VideoResolutionCommand's
 * lock. onStop releases the recorder, and createEncoder rebuilds it on the next start.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.preview;

import android.Manifest;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.bluetooth.CameraRecorder;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.ListenerHolder;
import com.drarorex.sensemobils.management.cams.datapresentation.views.CameraView;
import com.drarorex.sensemobils.management.cams.datapresentation.views.PreviewSurface;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.CameraController;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.CameraControllerImpl;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.Resolution;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.ResolutionPreset;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.SoundOnCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.CameraSettings;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.TakePictureCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.ExpandCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.SoundOffCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.ModeOneCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.ModeTwoCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.ModeZeroCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.RecordCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.RecordingStorage;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.ResolutionCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.VideoResolutionCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.SwitchRecordCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.views.AnimatedPressButton;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * Connects the camera and its preview to the rest of the App
 * Initiates hardware resources
 */

public class CameraPresenter extends Handler implements Camera.PictureCallback,
        Camera.PreviewCallback,
        SurfaceHolder.Callback,CameraContract,CameraControlContract {

    /**
     * Index handed to CamControls when the view is set, so a setMode after setView does not reach
     * the existing controls until setView runs again.
     */
    private int flashMode = 0;

    /**
     * signalReady signals this under VideoResolutionCommand's lock, and dispatch waits on it.
     */
    private final Condition readyCondition
            = VideoResolutionCommand.createCondition();

    private ListenerHolder controls;

    /**
     * Last camera that opened. startPreview keeps the previous one when a new open fails, and
     * performAction passes it to the capture command.
     */
    private Camera camera;

    private File outputFile;

    /**
     * Created in startPreview only after a successful open, so the frame callbacks, startCapture
     * and stopEncoding need a started preview.
     */
    private PreviewFrameHandler frameSink;

    /**
     * Set through setBusy. startCapture does nothing while it is false, and surfaceChanged passes
     * it to the view.
     */
    private boolean recording;

    private MainActivity activity;

    private TakePictureCommand captureCommand;

    private RecordCommand recordCommand;

    private ResolutionCommand resolutionCommand;

    private CameraSettings settings;

    private PreviewSurface view;

    /**
     * Nulled by releaseCamera and rebuilt by createEncoder. While it is null, releaseCamera does
     * nothing.
     */
    private CameraRecorder recorder;

    /**
     * Only signalReady sets this, and nothing clears it, so after the first open result every
     * dispatch skips the wait.
     */
    private boolean signaled;

    private String flashModeValue;

    private String focusMode;

    /**
     * Starts false and changes only in signalReady, so a dispatch whose wait times out with no
     * signal returns without acting.
     */
    private boolean success;

    private CameraController controller;

    /**
     * Cleared once the camera is prepared, so a surface recreated later without a new onStart does
     * not reopen the camera.
     */
    private boolean startRequested;

    private OrientationListener orientationListener;

    private boolean surfaceReady;

    /**
     * Initialize the camera and its required resources for video capture
     */
    public CameraPresenter(final MainActivity activity, final CameraController controller){
        // Binding to the main looper makes handleMessage, and so the camera open, run on the UI
        // thread whichever thread posts the message.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.controller = controller;
        recorder = new CameraRecorder();
        RecordingStorage storage = activity
                                           .getRecordingStorage();
        // The capture, record and resolution commands share the activity's storage. The last two
        // also get the recorder created above.
        captureCommand = new TakePictureCommand(this, storage);
        recordCommand = new RecordCommand(this,recorder,storage);
        resolutionCommand = new ResolutionCommand(this,recorder,storage);
        settings = new CameraSettings(this);
        orientationListener = new OrientationListener(activity, controller);
        // Enabled here already; onStart and onResume enable it again and onStop disables it.
        orientationListener.enable();
    }

    /**
     * Builds one listener per command, with list positions matching the command array order.
     */
    private List<View.OnClickListener> createClickListeners(){
        List<View.OnClickListener> listeners =
                new ArrayList<View.OnClickListener>();

        // Each command's position is its listener index. startRecording and stopRecording fetch
        // listeners by CamControls slot, so reordering changes which command those slots fire.
        // recordCommand and resolutionCommand are the fields, so createEncoder's setRecorder
        // reaches the instances the buttons use.
        Dismissable[] commands = new Dismissable[]{

                recordCommand,
                resolutionCommand,
                new SwitchRecordCommand(activity,this),
                new ExpandCommand(this),
                new SoundOffCommand(this),
                new SoundOnCommand(this),
                new ModeTwoCommand(this),
                new ModeZeroCommand(this),
                new ModeOneCommand(this)
        };

        // The final loop variable lets each anonymous listener capture its own command.
        for (final Dismissable command : commands){
            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only AnimatedPressButton views get the press animation, and any other view
                    // still calls dismiss on the command.
                    if (view instanceof AnimatedPressButton) {
                        ((AnimatedPressButton) view).playPress();
                    }
                    command.dismiss();
                }
            });
        }
        return listeners;
    }

    /**
     * Builds new CamControls from the current view and flashMode, and creates listeners only when
     * CamControls has none. The view must be a CameraView, because the cast below hands the
     * controls to it as its backup click listener.
     */
    private void setupControls(){
        controls = new CamControls((View) view, flashMode);
        if (controls.getListeners() == null){
            controls.setListeners(createClickListeners());
        }
        ((CameraView) view).setBackupOnClickListener(controls);
    }

    /**
     * Abstraction of the camera.open api
     */
    private Camera openCamera(){
        // Returns null on any exception and logs it, so callers must check for null.
        Camera c = null;
        try {
            // The controller's camera id is cast to int for Camera.open.
            c = Camera.open(
                                   (int) controller.getCameraId());
        }
        catch (Exception e){
            Log.d("ContentValues", "Error opening camera: " + e.getMessage());
        }
        return c;
    }

    /**
     * Stops the preview and releases the camera, if a view is set
     */
    private void releasePreview(){
        if (view != null) {
            ((CameraView) view).release();
        }
    }

    private void configureMediaSizes(Camera.Parameters parameters){
        // getSupportedVideoSizes only exists from API 11 (Honeycomb), so older devices choose from
        // the preview sizes instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ((CameraControllerImpl)
                     controller).chooseAndApplySize(parameters
                                                            .getSupportedPreviewSizes());
        }
        else {
            ((CameraControllerImpl)
                     controller).selectPreviewSize(parameters
                                                           .getSupportedVideoSizes());
        }
    }

    /**
     * Applies flash, recording hint, stabilization, rotation and picture size to the camera
     */
    private void configureCamera(Camera camera,
                                 CameraController controller){
        Camera.Parameters parameters = camera.getParameters();

        List<String> flashModes = parameters.getSupportedFlashModes();

        // A null list means the device reports no flash modes, and then the flash setting is left
        // untouched.
        if (flashModes != null && flashModes
                                              .contains(Camera.Parameters.FLASH_MODE_OFF)){
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        // Read back after the change, so getFlashModeValue and getFocusMode report what the
        // parameters actually hold.
        setFlashModeValue(parameters.getFlashMode());
        setFocusMode(parameters.getFocusMode());

        // The recording hint needs API 14 and video stabilization API 15, and stabilization is
        // only requested when the device supports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            parameters.setRecordingHint(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (parameters.isVideoStabilizationSupported()) {
                parameters.setVideoStabilization(true);
            }
        }

        // getDisplayRotation returns the value startPreview stored just before calling this
        // method.
        parameters.setRotation(controller
                                       .getDisplayRotation());

        // The QVGA height is the limit passed to computeBestSizes.
        int maxSurfaceHeight = ResolutionPreset.QVGA.height;

        // index 0 is the picture size, index 1 the recorder's size
        Camera.Size[] sizes =
                ((CameraControllerImpl) controller)
                        .computeBestSizes(maxSurfaceHeight, parameters.getSupportedPictureSizes()
                                                                         );

        Camera.Size pictureSize = sizes[0];

        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        // All parameter changes take effect in this one setParameters call, before the recorder
        // gets its size.
        camera.setParameters(parameters);

        recorder.setPictureSize(sizes[1]);

        // A disabled settings object skips the default profile only once. The flag is cleared
        // here, so the next configure applies the default profile again.
        if (!settings.isDisabled()){
            controller.useDefaultProfile();
        }
        else {
            settings.setDisabled(false);
        }
    }

    private void setFlashModeValue(String flashMode) {
        this.flashModeValue = flashMode;
    }

    private void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    /**
     * Stores the open result under the VideoResolutionCommand lock and wakes every dispatch
     * waiting on readyCondition. signaled stays true, so later waits return at once.
     */
    private void signalReady(boolean started) {

        VideoResolutionCommand.acquireLock();
        try {

            this.signaled = true;
            this.success = started;
            this.readyCondition
                        .signalAll();
        }
        finally {
            VideoResolutionCommand.releaseLock();
        }
    }

    /**
     * With an output file set, resolutionCommand is dismissed and the preview released before the
     * recorder. Without one, releasing the preview is left to pausePreview. Nulling the recorder
     * makes repeat calls do nothing and lets createEncoder build a fresh recorder.
     */
    public void releaseCamera(){
        if (recorder != null) {
            if (getOutputFile() != null) {
                resolutionCommand.dismiss();
                releasePreview();
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Needs frameSink, which exists only once startPreview has opened a camera.
     */
    public void stopEncoding(){
        frameSink.stopWorker();
    }

    @Override
    public PreviewSurface getView() {
        return view;
    }

    @Override
    public void setMode(int flashMode) {
        this.flashMode = flashMode;
    }

    @Override
    public void setView(View view) {
        // The view must be a PreviewSurface and, for setupControls, also a CameraView.
        this.view = (PreviewSurface) view;
        setupControls();
    }

    @Override
    public void setResolution(Resolution resolution) {
        // Stored in the controller, and getResolution reads it back from there.
        controller.applyResolution(resolution);
    }

    @Override
    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    @Override
    public void setBusy(boolean recording) {
        this.recording = recording;
    }

    @Override
    public ListenerHolder getControls() {
        return controls;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Picture bytes go to the same frame handler with 0, preview frames with 1.
        frameSink.submitFrame(data, 0);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        frameSink.submitFrame(data, 1);
    }

    /**
     * Blocks until the camera open has been signalled, or until a 5 minute wait passes with no
     * signal. If the open failed, or the wait is interrupted, the message is dropped. Message 0
     * resets to the default profile and 1 reconfigures media sizes. Other messages, or disabled
     * settings, do nothing.
     */
    @Override
    public void dispatch(int message) {

        try {

            // wait until the camera was opened or failed to open
            while (!this.signaled && this.readyCondition.await(5, TimeUnit.MINUTES));
            // After a timeout with no signal, success still holds its initial false, so the
            // message is dropped.
            if (!this.success) {
                return;
            }
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see it.
            Thread.currentThread().interrupt();
            return;
        }

        // Disabled settings skip both messages, and unlike configureCamera this does not clear the
        // flag.
        if (!this.settings.isDisabled()) {

            Camera.Parameters parameters = this.camera.getParameters();

            switch (message) {

                case 0:

                    this.controller
                                .useDefaultProfile();
                    break;
                case 1:

                    configureMediaSizes(parameters);
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public File getOutputFile() {
        return outputFile;
    }

    @Override
    public int getFlashMode() {
        return flashMode;
    }

    @Override
    public void requestPermissions() {
        // Asks for storage write and audio recording together under request code 5, which the
        // activity's permission result receives.
        ActivityCompat
                .requestPermissions(activity,
                new String[]{Manifest.permission
                                     .WRITE_EXTERNAL_STORAGE,
                        Manifest.permission
                                .RECORD_AUDIO}, 5);
    }

    @Override
    public String getFlashModeValue() {
        return this.flashModeValue;
    }

    @Override
    public String getFocusMode() {
        return this.focusMode;
    }

    @Override
    public void handleMessage(Message msg) {

        // Both onStart and surfaceCreated post here, and the message content is ignored. Example:
        // onStart runs first while surfaceReady is false, so nothing happens. surfaceCreated then
        // posts again, both flags hold, the camera opens, and startRequested is cleared.
        if (startRequested && surfaceReady){

            createEncoder();
            prepareCamera();
            startRequested = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // Refreshes the preview only when the holder still has a surface.
        if (holder.getSurface() != null){

            ((CameraView) view).updatePreview(isRecording());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        surfaceReady = true;
        // Posts an empty message so handleMessage can open the camera if onStart already asked for
        // it.
        obtainMessage().sendToTarget();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes here; the camera is released in onStop.
        surfaceReady = false;
    }

    @Override
    public Resolution getResolution() {
        return controller.getResolution();
    }

    @Override
    public Object getController() {
        return controller;
    }

    @Override
    public void onIdle(){

    }

    @Override
    public void onResume() {

        // Re-enables orientation tracking and resumes capture, which still depends on the
        // recording flag.
        orientationListener.enable();
        startCapture();
    }

    @Override
    public void onStart() {
        // Requests a start and posts a message, which opens the camera only if the surface already
        // exists.
        startRequested = true;
        obtainMessage().sendToTarget();
        orientationListener.enable();
    }

    @Override
    public void onStop() {
        // Shuts the camera down before orientation tracking is disabled; pausePreview has already
        // disabled it once.
        shutdownCamera();
        orientationListener.disable();
    }

    @Override
    public void stopRecording() {
        // Stops by simulating a click on the stop slot's listener, so whichever command sits at
        // that slot runs.
        controls.getListeners()
                                        .get(CamControls.stopSlot).onClick((View) view);
    }

    @Override
    public void startCapture() {

        // Nothing starts until setBusy(true) has been called.
        if (isRecording()){
            // Asks the recorder for a picture and starts the frame handler's worker, which both
            // need a started preview and a recorder that is not null.
            recorder.takePictureIfReady();
            frameSink.startWorker();
        }
    }

    @Override
    public void requestCapture() {
        startCapture();
    }

    @Override
    public void performAction() {
        // The capture command gets the current camera just before it runs.
        captureCommand.setCamera(camera);
        captureCommand.dismiss();
    }

    @Override
    public void startRecording() {
        // Starts by simulating a click on the record slot's listener.
        controls.getListeners()
                                        .get(CamControls.recordSlot).onClick((View) view);
    }


    /**
     * Opens and configures the camera, wires it to the view and builds the frame handler with the
     * preview size and the top of the fps range. Example: a range with maximum 30000 gives
     * setFps(30).
     */
    public void startPreview(){

        Camera cam = openCamera();
        // A failed open keeps the previously opened camera, which may be null.
        camera = cam == null ?
                camera :
                cam;

        if (camera != null) {

            Camera.Parameters parameters =
                    camera.getParameters();

            final Camera.Size previewSize = parameters.getPreviewSize();

            int[] previewFps = new int[2];
            parameters.getPreviewFpsRange(previewFps);

            Display display = activity.getWindowManager()
                                      .getDefaultDisplay();
            int rotation = display.getRotation();
            // The display rotation is stored before configureCamera, which reads it back for
            // setRotation.
            controller.setDisplayRotation(rotation);
            controller.setPreviewSize(previewSize);
            configureCamera(camera, controller);
            ((CameraView) view)
                              .attach(camera, controller);
            ((CameraView) view).setProvideCallbackBuffers(true);
            // The preview size was read before configureCamera, which only changes the picture
            // size.
            frameSink = new PreviewFrameHandler(previewSize.width,
                    previewSize.height,
                    (CameraView) view);
            // fps range values are scaled by 1000
            frameSink.setFps(previewFps[1] / 1000);
            // The recorder reports to the new frame handler, replacing any handler from an earlier
            // start.
            recorder.setListener(frameSink);
            // Signalled last, so a waiting dispatch only proceeds once the camera is fully
            // configured.
            signalReady(true);
        }
    }

    /**
     * Handles both outcomes of startPreview. Without a camera it shows an error, signals failure
     * and finishes the activity. With one it starts the view and applies the local resolution
     * mode.
     */
    public void showCameraError(){

        if (camera == null) {

            Toast.makeText(activity,
                    R.string.camera_error_message,
                    Toast.LENGTH_LONG).
                         show();
            // Signals failure before finishing, so blocked dispatch calls return instead of
            // waiting out their timeout.
            signalReady(false);
            activity.finish();
        }
        else {

            view.start();
            activity.applyLocalResolutionMode();
        }

    }

    /**
     * Open first, then react to whether a camera exists.
     */
    public void prepareCamera(){
        startPreview();
        showCameraError();
    }

    /**
     * Builds a recorder only after releaseCamera nulled it, and gives it to both commands that
     * hold one.
     */
    public void createEncoder(){

        if (recorder == null && recordCommand != null) {
            recorder = new CameraRecorder();
            recordCommand.setRecorder(recorder);
            resolutionCommand.setRecorder(recorder);
        }
    }

    public void pausePreview(){
        orientationListener.disable();
        // With an output file set, the preview is released later in releaseCamera, after
        // resolutionCommand is dismissed.
        if (getOutputFile() == null){
            releasePreview();
        }
    }

    /**
     * The preview is paused before the recorder is released.
     */
    public void shutdownCamera() {
        pausePreview();
        releaseCamera();
    }

    @Override
    public CameraSettings getSettings(){
        return settings;
    }
}
