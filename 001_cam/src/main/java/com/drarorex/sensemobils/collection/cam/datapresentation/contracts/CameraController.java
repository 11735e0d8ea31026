package com.drarorex.sensemobils.collection.cam.datapresentation.contracts;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.CameraConfig;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.CameraDetails;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.FrameSize;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.Resolution;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.BluetoothTransferFileCommand;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.CameraLock;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.FocusCommand;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.MainCommands;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.PhotoCapture;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.PreviewCommand;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.PreviewViewCommand;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.TransferCommand;
import com.drarorex.sensemobils.collection.cam.datapresentation.encoding.FrameProcessor;
import com.drarorex.sensemobils.collection.cam.datapresentation.encoding.JpegEncoder;
import com.drarorex.sensemobils.collection.cam.datapresentation.views.CameraView;
import com.drarorex.sensemobils.collection.cam.datapresentation.views.PreviewSurface;
import com.drarorex.sensemobils.collection.cam.stream.codec.Codec;
import com.drarorex.sensemobils.collection.cam.bluetooth.CameraRecorder;
import com.drarorex.sensemobils.collection.cam.bluetooth.OutputChannel;
import com.drarorex.sensemobils.collection.cam.bluetooth.Transport;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Controller of the camera, its preview and the frame transfer
 *
 */
public class CameraController extends Handler implements
        SurfaceHolder.Callback, CaptureController, CameraSession {
    // Flash setting chosen by the manager (0 off, 1 on, others auto), read when taking a picture
    // or starting a recording
    private int flashSetting = 0;
    // Lock for flashSetting, for synchronized access
    private final Object flashSettingLock = new Object();
    // Reentrant lock to synchronize access to the callback buffers and the frames
    private final Lock bufferLock = new ReentrantLock();
    // Flash mode, set at configuration
    private String flashMode;
    // Focus mode, set at configuration
    private String focusMode;
    // Configuration parameters
    private CameraConfig settings;
    // The Camera instance
    private Camera camera;
    // Manages the recording process
    private CameraRecorder recorder;
    // Tracks the device orientation while frames are sent
    private OrientationTracker orientationTracker;
    // Thread in charge of processing the preview frames
    private PreviewText previewThread;
    // Encodes the preview and picture frames sent to the manager
    private FrameProcessor<Integer, byte[], Codec<Byte, byte[],
            OutputChannel>> frameEncoder;
    // Connection to the manager: sends the frames and the replies
    private Transport<Byte, byte[], Codec<Byte, byte[],
            OutputChannel>> transport;
    // Callback buffers for the preview data
    private byte[][] callbackBuffers;
    // Main activity that builds this controller
    private MainActivity activity;
    private PreviewSurface preview;
    private File outputFile;
    // Whether frames are being processed
    private AtomicBoolean running;
    private boolean recording;
    // A start was requested / the surface exists
    private boolean startPending, surfaceReady;
    private PreviewCommand recordCommand;
    private FocusCommand stopRecordCommand;
    private PhotoCapture photoCommand;
    private TransferCommand transferCommand;
    private CameraLock cameraLock;

    /**
     * Constructor of the controller
     * @param activity Main activity Controller
     * @param configs Camera configuration
     */
    public CameraController(MainActivity activity, CameraConfig configs) {
        // Bound to the main looper, so the start checks in handleMessage run on the UI thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.settings = configs;
        running = new AtomicBoolean(false);
        recorder = new CameraRecorder();
        MainCommands commands = activity.getCommands();
        recordCommand = new PreviewCommand(this, recorder, commands);
        stopRecordCommand = new FocusCommand(this, recorder, commands);
        photoCommand = new PhotoCapture(this, commands);
        transferCommand = new TransferCommand(activity);
        cameraLock = new CameraLock(this);

        activity.bindToggleCameraButton(new PreviewViewCommand(this));

        orientationTracker = new OrientationTracker(activity, configs);
        // Initializes the Preview Thread
        previewThread = new PreviewText();
        recorder.setStateListener(previewThread);
        // Starting the thread also starts its frame-pacing loop, before any camera exists.
        previewThread.start();
    }

    /**
     *  Indicates whether frames are being processed
     * @return whether the camera is in running mode
     */
    private boolean isRunning() {
        return running.get();
    }

    /**
     * Tries to obtain a handle to the camera
     * @return Camera Object to control the camera, or null on failure
     */
    private Camera openCamera() {
        Camera c = null;
        try {
            // If opening fails, for example because the camera is in use, the error is logged and
            // null is returned.
            c = Camera.open((Integer) settings.getId());
        } catch (Exception e) {
            Log.d("ContentValues", "Error opening camera: " + e.getMessage());
        }
        return c;
    }
    /**
     * Stops the preview and releases the camera
     */
    private void releaseCamera() {
        if(preview != null) ((CameraView)preview).release();
    }

    /**
     * Keeps the current preview size if it is not larger than the HD area;
     * otherwise picks a supported size within that area
     * @param params Parameters
     * @param details Camera details
     */
    private Camera.Size choosePreviewSize(Camera.Parameters params,
                                          CameraDetails details) {
        Camera.Size size = params.getPreviewSize();
        // A current preview size with an area larger than HD is replaced. A size at or below the
        // HD area is kept.
        int hdArea = Resolution.HD.width * Resolution.HD.height;
        if(size.width*size.height > hdArea) {
            CamcorderProfile profile = details.getSelectedProfile();
            if(profile == null) {
                size = details.selectSize(
                        hdArea, params.getSupportedPreviewSizes());
            } else
                size = details.selectSize(
                        hdArea,
                        (float)profile.videoFrameWidth/profile.videoFrameHeight,
                        params.getSupportedPreviewSizes());
            // If no supported size qualifies, the current preview size is kept and the parameters
            // are not changed.
            if(size != null) {
                params.setPreviewSize(size.width, size.height);
            } else
                size = params.getPreviewSize();
        }
        return size;
    }

    /**
     * Picks a recording profile or frame size from the supported video sizes, or from the preview
     * sizes before Honeycomb
     * @param params
     */
    private void chooseVideoSize(Camera.Parameters params) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ((CameraDetails)settings).chooseProfile(
                    params.getSupportedVideoSizes());
        } else {
            ((CameraDetails)settings).chooseSize(
                    params.getSupportedPreviewSizes());
        }
    }

    /**
     *
     * @param camera Camera Object to control the camera
     */
    private void configureCamera(Camera camera, CameraConfig configs) {
        Camera.Parameters params = camera.getParameters();
        // Turns off flash, if supported
        List<String> flashModes = params.getSupportedFlashModes();
        if(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        // Stores the flash mode after the OFF override. getFlashMode returns it, and PhotoCapture
        // restores it after each capture.
        setFlashMode(params.getFlashMode());
        // Stores the original/default focus mode
        setFocusMode(params.getFocusMode());
        // Activates the recording hint
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            params.setRecordingHint(true);
        }
        // Sets the orientation in the final photo
        params.setRotation(configs.getDisplayOrientation());
        int maxHeight = Resolution.QVGA.height;
        // Indexes 0 and 1 are read below, so selectSizes must return at least two sizes.
        Camera.Size photoSize[] = ((CameraDetails)configs)
                        .selectSizes(
                                maxHeight,
                                params.getSupportedPictureSizes());
        // The 0-index contains the picture size
        Camera.Size size = photoSize[0];
        params.setPictureSize(size.width, size.height);
        // Applies the parameter overrides
        camera.setParameters(params);
        // The 1-index goes to the recorder
        recorder.setPictureSize(photoSize[1]);
        if(cameraLock.isUnlocked()) {
            configs.selectDefaultProfile();
        } else cameraLock.unlock();
    }

    /**
     * Initializes a new CameraRecorder if the current one was released
     */
    public void initRecorder() {
        // Rebuilds only after releaseRecorder set it to null. The new recorder is wired to the
        // preview thread and to both commands.
        if(recorder == null && recordCommand != null) {
            recorder = new CameraRecorder();
            recorder.setStateListener(previewThread);
            recordCommand.setRecorder(recorder);
            stopRecordCommand.setRecorder(recorder);
        }
    }

    /**
     * If there isn't a set output file (no recording),
     * releases the camera
     */
    public void releaseCameraIfNoOutputFile() {
        if(getOutputFile() == null)
            releaseCamera();
    }

    /**
     * Stops the recording and releases the camera if there is an output file,
     * then releases the CameraRecorder
     */
    public void releaseRecorder() {
        if(recorder != null) {
            // With an output file, the recording is stopped and the camera is released before
            // the recorder is released.
            if(getOutputFile() != null) {
                stopRecordCommand.execute();
                releaseCamera();
            }
            recorder.release();
            // Set to null so that the next start creates a new recorder in initRecorder.
            recorder = null;
        }
    }

    /**
     * Returns the Controller PreviewSurface View
     * @return Active preview view
     */
    @Override
    public PreviewSurface getView() {
        return preview;
    }

    /**
     * Sends a one-byte command through the transport
     *
     * @param command Command byte
     */
    @Override
    public void sendCommand(byte command) {
        // Requires setTransport to have been called.
        transport.sendCommand(command);
    }

    /**
     * Sets the flash setting chosen by the manager
     */
    public void setFlashSetting(int setting) {
        synchronized (flashSettingLock) {
            flashSetting = setting;
        }
    }

    @Override
    public void sendStorageLow() {
        // Sends command byte 16 through the transport. setTransport must have been called.
        transport.sendCommand((byte) 16);
    }

    /**
     * Frames per second
     * @param fps Frames per second
     */
    public void setFrameRate(int fps) {
        previewThread.setFrameRate(fps);
    }

    /**
     * Tells the manager that the battery is low
     * @return Whether the notice was sent
     */
    public boolean sendBatteryLow() {
        // dispatch is only called when the transport exists and a manager is connected.
        return transport != null && transport.isConnected() &&
                transport.dispatch((byte) 17);
    }

    /**
     * @return Stored flash mode
     */
    @Override
    public String getFlashMode() {
        return flashMode;
    }

    /**
     * @return Stored focus mode
     */
    @Override
    public String getFocusMode() {
        return focusMode;
    }

    @Override
    public CameraLock getCameraLock() {
        return cameraLock;
    }

    /**
     * @return Whether a recording is active
     */
    @Override
    public boolean isRecording() {
        return recording;
    }

    /**
     * Returns the camera settings
     * @return The CameraConfig of the current settings
     */
    @Override
    public Object getConfig() {
        return settings;
    }

    /**
     * Starts the camera once a start was requested and the surface exists
     * @param msg Received event
     */
    @Override
    public void handleMessage(Message msg) {
        // Both a start request and a surface are needed. start and surfaceCreated each post a
        // message, so whichever comes second starts the camera. Clearing startPending keeps a
        // later surface recreation from starting it again.
        if(startPending && surfaceReady) {
            initRecorder();
            startCamera();
            startPending = false;
        }
    }
    /**
     * Starts recording, through the PreviewCommand
     */
    public void startRecording() {
        recordCommand.execute();
    }
    /**
     * Stops recording, through the FocusCommand
     */
    public void stopRecording() {
        stopRecordCommand.execute();
    }
    /**
     * Starts the Controller PhotoCapture
     */
    public void takePhoto() {
        // Passed on every call because setupCamera may have replaced the camera.
        photoCommand.setCamera(camera);
        photoCommand.execute();
    }

    /**
     * Reads the flash setting chosen by the manager
     * @return Selected flash setting
     */
    @Override
    public int getFlashSetting() {
        // Returns flashSetting under the same lock as setFlashSetting, so values written from
        // other threads are seen.
        synchronized (flashSettingLock) {
            return flashSetting;
        }
    }

    /**
     * Returns the PreviewCallback that processes the frames
     * @return A PreviewCallback interface to process preview
     */
    public Camera.PreviewCallback getPreviewCallback() {
        return previewThread;
    }

    /**
     * Returns the PictureCallback that processes the frames
     * @return A PictureCallback interface to process pictures
     */
    public Camera.PictureCallback getPictureCallback() {
        return previewThread;
    }

    /**
     * Stops the preview, replaces the frame processing thread and restarts the preview
     */
    @Override
    public void restartPreviewThread() {
        // A new PreviewText replaces the current one, which quits, and the existing three buffers
        // are queued again before the preview restarts. Frames that arrive before the thread
        // starts are only stored under bufferLock.
        preview.stopPreview();
        previewThread.quit();
        previewThread = new PreviewText();
        recorder.setStateListener(previewThread);
        previewThread.addCallbackBuffers();
        ((CameraView) preview).setCameraPrevCallback(previewThread);
        preview.startPreview();
        previewThread.start();
    }

    /**
     * Quits the frame processing thread
     */
    @Override
    public void quitPreviewThread() {
        previewThread.quit();
    }

    /**
     * Requests the camera to start
     */
    @Override
    public void start() {
        startPending = true;
        // Only sets the flag. The camera starts when handleMessage also sees a surface.
        this.obtainMessage().sendToTarget();
    }

    /**
     * Makes the camera stop
     */
    @Override
    public void stop() {
        stopCamera();
    }

    /**
     *
     * @param holder Surface Identifier
     * @param format Requested image format
     * @param width Width of the new surface
     * @param height Height of the new surface
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A surface change without a surface is ignored.
        if(holder.getSurface() == null) return;
        ((CameraView)preview).refreshOrientation(isRecording());
    }
    /**
     *
     * @param holder Surface Identifier
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        this.obtainMessage().sendToTarget();
    }
    /**
     *
     * @param holder Surface Identifier
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /**
     * Disconnects the transport and quits the frame processing thread
     */
    @Override
    public void reset() {
        if(transport != null)
            transport.disconnect();
        quitPreviewThread();
    }
    /**
     * Sets up the Camera instance and starts its preview
     */
    public void startCamera() {
        setupCamera();
        startCameraPreview();
    }
    /**
     * Releases the camera, stopping a recording first,
     * and releases the CameraRecorder
     */
    public void stopCamera() {
        releaseCameraIfNoOutputFile();
        releaseRecorder();
    }
    /**
     * Opens and configures the camera and its preview
     */
    public void setupCamera() {
        // Tries to get a handle to the camera
        Camera c = openCamera();
        // Keeps the previous camera if a new open fails. With no camera at all, nothing is
        // configured, and startCameraPreview finishes the activity.
        camera = (c == null) ? camera : c;
        if(camera != null) {
            Display display = activity
                    .getWindowManager().getDefaultDisplay();
            int orientation = display.getRotation();
            // The display rotation is stored before configureCamera reads configs.getDisplayOrientation().
            settings.setDisplayOrientation(orientation);
            // Configures the Camera and stores additional properties
            configureCamera(camera, settings);
            Camera.Parameters params = camera.getParameters();
            // Chooses one of the supported preview sizes
            Camera.Size previewSize = choosePreviewSize(params, ((CameraDetails) settings));
            settings.setSize(previewSize);
            // Allocates the preview callback buffers
            int frameSize = previewSize.width * previewSize.height;
            previewThread.allocateBuffers(frameSize);
            // Assigns the camera to the preview view
            ((CameraView) preview).setup(camera, settings, previewThread);
            // Use buffers in preview mode
            ((CameraView) preview).setProvideCallbackBuffers(true);
            // Encoder for the preview frames
            frameEncoder = new JpegEncoder(previewSize.width, previewSize.height);
        }
    }
    /**
     * Starts sending frames
     */
    @Override
    public void open() {
        // compareAndSet enables the orientation tracker only on the change from closed to open.
        // Repeated calls do nothing.
        if(running.compareAndSet(false, true)) {
            orientationTracker.enable();
        }
    }

    /**
     * Stops sending frames
     */
    @Override
    public void close() {
        if(running.compareAndSet(true, false)) {
            orientationTracker.disable();
        }
    }

    /**
     * Starts the preview and listens for the manager, or finishes the activity if no camera could
     * be opened
     */
    public void startCameraPreview() {
        if(camera == null) {
            Toast.makeText(activity, R.string.camera_error_message, Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            try {
                // stopPreview failures are ignored. The preview is then started through the view.
                camera.stopPreview();
            } catch (Exception e){}
            preview.startPreview();
            activity.ensureConnection();
        }
    }
    /**
     *
     * @param view View to attach the camera controller to
     */
    @Override
    public void attachView(View view) {
        this.preview = (PreviewSurface)view;
    }
    /**
     *
     * @param transport
     */
    @Override
    public void setTransport(Transport<Byte, byte[], Codec<Byte, byte[],
            OutputChannel>> transport) {
        this.transport = transport;
    }
    /**
     * @param recording Whether a recording is active
     */
    @Override
    public void setRecording(boolean recording) {
        this.recording = recording;
    }
    /**
     * Sets the file being recorded
     * @param file
     */
    @Override
    public void setOutputFile(File file) {
        this.outputFile = file;
    }
    /**
     * Returns the file being recorded
     * @return The video file, or null when not recording
     */
    @Override
    public File getOutputFile() {
        return this.outputFile;
    }
    /**
     * Stores the flash mode
     * @param flashMode Flash mode
     */
    private void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }
    /**
     * Stores the focus mode
     * @param focusMode Focus mode
     */
    private void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }
    /**
     * Launches the service that sends the file over Bluetooth
     * @param address Address passed to the service
     * @param id ID of the file
     */
    @Override
    public void sendFile(String address, long id) {
        close();
        Intent intent = new Intent(activity, BluetoothTransferFileCommand.class);
        intent.putExtra("com.drarorex.sensemobils.collection.cam.sendfile.extra.ADDR", address);
        intent.putExtra("com.drarorex.sensemobils.collection.cam.sendfile.extra.FILE_ID", id);
        activity.startService(intent);
    }

    /**
     * Sends the media list to the manager
     */
    @Override
    public void transferData(Object payload) {
        transferCommand.setTransport(transport);
        transferCommand.setPayload(payload);
        transferCommand.execute();
    }

    /**
     *
     * @param cameraMode 0 selects the default profile, 1 picks a recording profile or frame size
     */
    public void applyCameraMode(int cameraMode) {
        // Parameters are read for every mode, so the camera must already be open.
        Camera.Parameters params = camera.getParameters();
        switch(cameraMode) {
            case 0:
                settings.selectDefaultProfile();
                break;
            case 1:
                chooseVideoSize(params);
                break;
            default:
                break;
        }
    }

    /**
     * Handles a command received through the transport;
     * unknown commands are ignored
     * @param message Command received
     */
    @Override
    public void handleMessage(int message, Object payload) throws IOException {
        switch(message) {
            case 5:
                transport.forward(5);
                break;
            case 6:
                transport.forward(6);
                break;
            case 7:
                transport.forward(7);
                break;
            case 3:
                setFlashSetting(Integer.parseInt(transport.read(payload)));
                break;
            case 12:
                // Replies with the frame size as ASCII "width height" in a zero-padded 9-byte
                // buffer. Example: "1920 1080" is exactly 9 bytes. A longer text makes arraycopy
                // throw.
                if(cameraLock.isUnlocked()) {
                    applyCameraMode(Integer.parseInt(transport.read(payload)));
                    // The controller is closed while the reply is written and opened again
                    // afterwards, which toggles the orientation tracker.
                    close();
                    // Replies with the current frame size
                    FrameSize frameSize = settings.getFrameSize();
                    byte[] buffer = new byte[9];
                    byte[] resolution = (frameSize.getWidth() + " " + frameSize.getHeight()).getBytes();
                    System.arraycopy(resolution, 0, buffer, 0, resolution.length);
                    transport.write(payload, (byte) 13, buffer);
                    open();
                }
                break;
            case 14:
                if(cameraLock.isUnlocked()) {
                    // Reads 9 bytes, trims the padding and parses "width height". Malformed input
                    // is ignored, and reply 15 is then not sent.
                    transport.readInto(payload, 9);
                    try {
                        String newFrameSize = new String(transport.getBuffer()).trim();
                        String dims[] = newFrameSize.split(" ");
                        settings.setFrameSize(
                                Integer.parseInt(dims[0]),
                                Integer.parseInt(dims[1]));
                        transport.write(payload, (byte) 15);
                    } catch(Exception e){}
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the command of a message on the main thread
     *
     * @param message Event identifier
     */
    @Override
    public void handleCommandMessage(Message message) {
        // Message codes 5, 6 and 7 match the codes forwarded in handleMessage. Other codes are
        // ignored.
        switch(message.what) {
            case 5:
                startRecording();
                break;
            case 6:
                stopRecording();
                break;
            case 7:
                takePhoto();
                break;
            default:
                break;
        }
    }

    /**
     * This callback is responsible for processing
     * its frames through the Encoder
     *
     */
    private class PreviewText extends HandlerThread implements Camera.PictureCallback,
            Camera.PreviewCallback, CameraRecorder.StateListener {
        private android.os.Handler handler;
        private AtomicInteger frameRate;
        private byte[] lastFrame;
        private long processingTime;

        PreviewText() {
            super("image_handler_thread", -3);
            processingTime = 0;
            // The default rate is 30 fps. The rate must stay positive because the loop divides
            // 1000 by it.
            frameRate = new AtomicInteger(30);
        }
        /**
         * Adds the callback buffers to the camera
         */
        void addCallbackBuffers() {
            bufferLock.lock();
            try {
                if(callbackBuffers != null) {
                    // Exactly three buffers, as allocateBuffers creates. Before the first
                    // allocation, nothing is added.
                    for(int i=0; i < 3; i++)
                        camera.addCallbackBuffer(callbackBuffers[i]);
                }
            } finally {
                bufferLock.unlock();
            }
        }
        /**
         * @param fps Frames per second to be applied
         */
        void setFrameRate(int fps) {
            frameRate.set(fps);
        }

        @Override
        public void onPrepared() {

        }
        /**
         * Creates the buffers where the camera writes its frames
         */
        void allocateBuffers(int frameSize) {
            // One and a half bytes per pixel
            int bufferSize = frameSize/2 + frameSize;
            // Initializes and adds all buffers to the callback queue
            callbackBuffers = new byte[3][bufferSize];
            addCallbackBuffers();
        }

        @Override
        public void onCaptureFinished() {

        }

        @Override
        public void onRestored() {
            addCallbackBuffers();
        }

        /**
         * Here the Handler is initialized
         */
        @Override
        protected void onLooperPrepared() {
            // The loop reschedules itself: the delay is the frame period minus the processing
            // time. Example at 30 fps: 1000/30 = 33 ms, and 20 ms of encoding gives a 13 ms delay.
            // A negative delay posts at once.
            handler = new Handler(Looper.myLooper()) {
                private void processFrame(byte[] frame, byte orientation) {
                    // Measures the time needed to process the frame
                    processingTime = SystemClock.uptimeMillis();
                    ((JpegEncoder)frameEncoder).setOrientation(orientation);
                    transport.process(frameEncoder, frame);
                    processingTime = SystemClock.uptimeMillis() - processingTime;
                }
                @Override
                public void handleMessage(Message msg) {
                    // The orientation is read outside the lock and passed to the encoder, which
                    // sends it after the JPEG.
                    byte currentOrientation = orientationTracker.getOrientation();
                    bufferLock.lock();
                    try {
                        if(isRunning()) {
                            if(lastFrame != null) {
                                // Frames that arrive while not running stay in lastFrame and are
                                // overwritten by newer ones.
                                processFrame(lastFrame, currentOrientation);
                                // Gives the buffer back to the camera
                                if(((JpegEncoder)frameEncoder).isYuvMode())
                                    camera.addCallbackBuffer(lastFrame);
                                // Cleanup
                                lastFrame = null;
                            } else
                                processingTime = 1000/frameRate.get();
                        }
                    } finally {
                        bufferLock.unlock();
                    }
                    handler.sendEmptyMessageDelayed(0,
                            1000/frameRate.get() - processingTime);
                }
            };
            // Initializes it by sending an event from the Looper to itself
            handler.sendEmptyMessage(0);
        }

        @Override
        public void onPictureTaken(byte data[], Camera c) {
            bufferLock.lock();
            try {
                // Only the newest frame is kept. An unprocessed frame is replaced. Mode 2 marks
                // picture data.
                lastFrame = data;
                frameEncoder.setMode(2);
            } finally {
                bufferLock.unlock();
            }
        }

        @Override
        public void onPreviewFrame(byte data[], Camera c) {
            bufferLock.lock();
            try {
                // Mode 1 marks preview data. The buffer goes back to the camera after the loop
                // has encoded it, or at once when a newer frame replaces it first.
                if(lastFrame != null && ((JpegEncoder)frameEncoder).isYuvMode())
                    camera.addCallbackBuffer(lastFrame);
                lastFrame = data;
                frameEncoder.setMode(1);
            } finally {
                bufferLock.unlock();
            }
        }
    }
}
