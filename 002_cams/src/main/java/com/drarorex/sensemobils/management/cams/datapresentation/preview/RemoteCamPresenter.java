/*
 * Presents a camera on another device. Requests go out through a FrameSender as a request code
 * plus a payload, and replies arrive through handleResponse. setResolution and dispatch first wait
 * briefly for the connection, then send a request and block up to replyTimeout milliseconds until
 * handleResponse sets replyReceived and signals replyCondition under VideoResolutionCommand's
 * lock. updateFrame pulls decoded frames from the sender's state into a FramePlayer attached to
 * this presenter as its FrameCallback. onFrame and onRotate draw on the view. Button clicks reach
 * remote commands through a list indexed by CamControls slots.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.preview;

import android.graphics.Bitmap;
import android.view.View;

import com.drarorex.sensemobils.management.cams.bluetooth.FrameSender;
import com.drarorex.sensemobils.management.cams.bluetooth.StateHolder;
import com.drarorex.sensemobils.management.cams.datapresentation.decoding.ImageDecoder;
import com.drarorex.sensemobils.management.cams.datapresentation.decoding.Processor;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.FrameCallback;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.FramePlayer;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.ListenerHolder;
import com.drarorex.sensemobils.management.cams.datapresentation.views.PreviewSurface;
import com.drarorex.sensemobils.management.cams.datapresentation.views.RemoteCamView;
import com.drarorex.sensemobils.management.cams.io.Converter;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.Resolution;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.ResolutionImpl;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.PollingCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.PreviewCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.RemoteSoundOnCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.RemoteExpandCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.RemoteSoundOffCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.RemoteModeOneCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.RemoteModeTwoCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.RemoteModeZeroCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.RemoteCancelCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.RemoteStopCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.VideoResolutionCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.SelectOnlyCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.views.AnimatedPressButton;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * Handles all preview functions of the remote camera by connecting the view
 * to the rest of the application
 */

public class RemoteCamPresenter implements FrameCallback,CameraContract,RemoteCamContract {

    /**
     * Static, so all instances share it, and a reply handled by one presenter also wakes waiters
     * of another.
     */
    private final static Condition replyCondition = VideoResolutionCommand.createCondition();

    /**
     * Static as well. startRemoteCam on any instance wakes every waitForConnection.
     */
    private final static Condition connectionCondition = VideoResolutionCommand.createCondition();

    private int flashMode = 0;

    /**
     * Starts at -1, so the first orientation code read always differs and is applied.
     */
    private int lastRotation = -1;

    /**
     * Length of each reply wait in milliseconds. A wait that runs out ends the request without an
     * error.
     */
    private long replyTimeout = 2000;

    /**
     * Set inside createClickListeners, so it stays null until setView.
     */
    private PollingCommand pollingCommand;

    private ListenerHolder controls;

    private RemoteCancelCommand refreshCommand;

    private RemoteStopCommand stopCommand;

    private FrameSender sender;

    private MainActivity activity;

    /**
     * Only stored here, and read back through isRefreshEnabled.
     */
    private boolean refreshEnabled;

    /**
     * Cleared before each request and set by handleResponse. getResolution returns null while it
     * is false.
     */
    private boolean replyReceived;

    private PreviewSurface view;

    private View.OnClickListener refreshListener;

    private boolean recording;

    private FramePlayer player;

    /**
     * Same object throughout. copyFrom and setSize overwrite it in place with the size last sent
     * or received.
     */
    private Resolution resolution;

    private Processor<Void, Void, Bitmap> decoder;

    /**
     * The sender and view are left unset. setSender and setView must run before requests, refresh
     * binding or controls are used.
     */
    public RemoteCamPresenter(MainActivity activity){
        this.activity = activity;
        this.player = new FramePlayer();
        this.refreshCommand = new RemoteCancelCommand(this);
        this.resolution = new ResolutionImpl();
    }

    /**
     * Returns once the sender is ready, or when a 500 ms wait passes with no signal. startRemoteCam
     * signals to end it early. Interrupts are swallowed.
     */
    private void waitForConnection(){

        try {

            // Each await that runs out returns false and ends the loop, so this can return while
            // the sender is still not ready.
            while (!sender.isReady() &&
                    connectionCondition.await(500, TimeUnit.MILLISECONDS));
        }
        catch (InterruptedException e) {}
    }

    /**
     * Fixed-size list whose positions are the CamControls slots. The assignments inside store
     * pollingCommand and stopCommand, which handleResponse, startRecording and stopRecording use,
     * so both are null until setView.
     */
    private List<View.OnClickListener> createClickListeners(){

        return Arrays.asList(

                pollingCommand = new PollingCommand(this),
                stopCommand = new RemoteStopCommand(this),
                new SelectOnlyCommand(activity,this),
                new RemoteExpandCommand(this),
                new RemoteSoundOffCommand(this),
                new RemoteSoundOnCommand(this),
                new RemoteModeTwoCommand(this),
                new RemoteModeZeroCommand(this),
                new RemoteModeOneCommand(this)
        );
    }

    private void setupControls(){
        // Unlike the local presenter, no backup click listener is attached to the view.
        controls = new CamControls((View) view, flashMode);
        if (controls.getListeners() == null){
            controls.setListeners(createClickListeners());
        }
    }

    /**
     * Sends the current flash mode to the remote side as request 3
     */
    private void sendRequestMode(){

        // Flash modes 1 and 2 are sent as they are; every other value is sent as 0. Write
        // failures are ignored.
        switch (flashMode) {

            case 1:
            {
                try {

                    // Example: flashMode 1 sends bytes 3 and 1, while flashMode 5 falls to the
                    // default and sends 3 and 0.
                    sender.writeTwoBytes((byte) 3, (byte) 1);
                }
                catch (IOException e) {}
                break;
            }
            case 2:
            {
                try {

                    sender.writeTwoBytes((byte) 3, (byte) 2);
                }
                catch (IOException e) {}
                break;
            }
            default:
            {
                try {

                    sender.writeTwoBytes((byte) 3, (byte) 0);
                }
                catch (IOException e) {}
                break;
            }
        }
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
        this.view = (PreviewSurface) view;
        setupControls();
    }

    @Override
    public void setSender(FrameSender sender) {

        // Also builds the refresh listener around a new PreviewCommand for this sender, so
        // bindRefreshButton needs setSender to have run first.
        this.sender = sender;
        final PreviewCommand previewCommand =
                new PreviewCommand(sender);

        refreshListener = new View.OnClickListener() {

            @Override
            public void onClick(View button) {

                ((AnimatedPressButton) button).playPress();
                // The clicked button must be an AnimatedPressButton, since the cast above does not
                // check the type.
                previewCommand.dismiss();
            }
        };
    }

    @Override
    public void setResolution(Resolution resolution) {

        // A null resolution sends nothing and does not wait.
        if (resolution != null) {

            waitForConnection();

            // Cleared before sending, so an older reply cannot end this wait.
            this.replyReceived = false;
            // "width height" is sent in a fixed 9 byte message
            byte[] msgBytes = new byte[9];

            // The text must fit the 9 byte buffer. "1920 1080" fills it exactly, while "640 480"
            // takes 7 bytes and leaves two zero bytes.
            String msg = "" + resolution.getWidth() + " " +
                    resolution.getHeight();

            byte[] bytes = msg.getBytes();
            System.arraycopy(bytes, 0, msgBytes, 0, bytes.length);

            // Stored locally before sending. A reply with code 13 may overwrite it with the remote
            // side's size.
            this.resolution.copyFrom(resolution);
            try {

                // Request code 14 carries the size. A write failure skips the wait.
                sender.writeByteArray((byte) 14, msgBytes);

                while (!this.replyReceived &&
                        replyCondition.await(
                                this.replyTimeout,
                                TimeUnit.MILLISECONDS));
            }
            catch (InterruptedException | IOException e) {}
        }
    }

    @Override
    public void setOutputFile(File outputFile) {
        //noop
    }

    @Override
    public void onFrame(Object data) {

        // Frames that arrive before setView are dropped.
        if (view != null){
            ((RemoteCamView) view).setBitmap((Bitmap) data);
        }
    }

    @Override
    public void onRotate(int degrees) {

        if (view != null){
            ((RemoteCamView) view).setRotation(degrees);
        }
    }

    @Override
    public void showMessage(String message) {

        if (view != null) {
            ((RemoteCamView) view)
                                  .setLoadingMessage(message);
        }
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
    public void dispatch(int message) {

        // Request 12 carries the message as one byte, so only its low 8 bits are sent. For
        // example, 256 goes out as 0.
        waitForConnection();
        this.replyReceived = false;

        try {

            this.sender.writeTwoBytes((byte) 12,
                    (byte) message);

            while (!this.replyReceived &&
                    replyCondition.await(this.replyTimeout,
                            TimeUnit.MILLISECONDS));
        }
        catch (InterruptedException | IOException e) {}

    }

    @Override
    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
    }

    @Override
    public void handleResponse(int code) {

        // Codes 10 and 11 act and return without signalling a waiting request. Code 13 updates the
        // size and 15 does nothing more before the signal below. Any other code is ignored.
        switch (code) {

            case 10:
            {
                // pollingCommand and stopCommand exist only after setView has built the controls.
                this.pollingCommand.postNotify();
                return;
            }
            case 11:
            {
                this.stopCommand.scheduleFinish();
                return;
            }
            case 13:
            {
                try {

                    // Reads a 9 byte reply, then parses the space-separated width and height.
                    // Example: "1280 720" padded with trailing bytes trims to two numbers. A parse
                    // or read failure leaves the size unchanged but still signals.
                    this.sender.readBytes(9);
                    String value = new String(this.sender.readResponse()).trim();
                    String[] split = value.split(" ");
                    int width = Integer.parseInt(split[0]);
                    int height = Integer.parseInt(split[1]);
                    this.resolution.setSize(width, height);
                }
                catch (Exception e) {}
                break;
            }
            case 15:
                break;
            default:
                return;
        }

        // wake up a pending request waiting for the reply
        VideoResolutionCommand.acquireLock();
        try {

            this.replyReceived = true;
            replyCondition.signalAll();
        }
        finally {
            VideoResolutionCommand.releaseLock();
        }
    }

    @Override
    public boolean isRecording(){
        return recording;
    }

    @Override
    public File getOutputFile() {
        //noop
        return null;
    }

    @Override
    public int getFlashMode() {
        return flashMode;
    }

    @Override
    public FrameSender getSender() {
        return sender;
    }

    @Override
    public void release() {
        // Releasing only pushes one more frame through updateFrame.
        updateFrame();
    }

    @Override
    public Converter<Byte, byte[], InputStream> createDecoder() {
        return new ImageDecoder();
    }

    @Override
    public void bindRefreshButton() {

        if (view != null){
            ((RemoteCamView) view)
                                  .setRefreshButton(refreshListener);
        }
    }

    @Override
    public Resolution getResolution() {
        // Null until a reply arrives after the latest request, and null while the stored size is
        // still the default.
        return !this.replyReceived || this.resolution.isDefault() ? null : this.resolution;
    }

    @Override
    public Object getController() {
        // There is no local controller for a remote camera.
        return null;//noop
    }

    @Override
    public void hideRefresh() {

        if (view != null){
            ((RemoteCamView) view)
                                  .hideRefreshButton();
        }
    }

    @Override
    public void removeLoading() {

        if (view != null){
            ((RemoteCamView) view)
                                  .removeLoading();
        }
    }

    @Override
    public void onConnected() {
        startRemoteCam();
    }

    @Override
    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    /**
     * Wakes any pending waitForConnection first, then sends the flash mode and hands this camera to
     * the activity's applyResolutionMode, which applies the current resolution mode to it.
     */
    public void startRemoteCam(){
        VideoResolutionCommand.acquireLock();
        try {
            connectionCondition.signalAll();
        }
        finally {
            VideoResolutionCommand.releaseLock();
        }
        // The player is attached before the flash mode and resolution requests are sent.
        this.player.attach(this);
        sendRequestMode();
        this.activity.applyResolutionMode(this);
    }

    @Override
    public void startRecording() {
        // Starting goes through the polling command, which only exists after setView.
        this.pollingCommand.dismiss();
    }

    /**
     * Hands the latest decoded frame to the player and applies its rotation
     */
    public void updateFrame(){

        // Frames are handled only while the view exists and is shown.
        if (view != null && ((View) view).isShown()) {

            // Player state 2 is started before a frame is added.
            if (this.player.getState() == 2) {
                this.player.start();
            }

            // The sender must be a StateHolder whose state is an ImageDecoder, otherwise these
            // casts fail.
            decoder = (ImageDecoder)
                    ((StateHolder) sender).getState();
            ImageDecoder imageDecoder = (ImageDecoder) decoder;

            // Frames not read in time are skipped, along with their rotation.
            if (imageDecoder.isReadInTime()) {

                this.player.addFrame(decoder.process(null));

                int rotation = imageDecoder.getOrientation();
                // Rotates only when the rotation changes. Codes 0 to 3 map to 90 degree steps, so 2
                // gives 180; any other code leaves the player's rotation alone.
                if (this.lastRotation != rotation) {

                    this.lastRotation = rotation;
                    switch (this.lastRotation) {
                        case 0:
                        {
                            this.player.rotateTo(0);
                            break;
                        }
                        case 1:
                        {
                            this.player.rotateTo(90);
                            break;
                        }
                        case 2:
                        {
                            this.player.rotateTo(180);
                            break;
                        }
                        case 3:
                        {
                            this.player.rotateTo(270);
                            break;
                        }
                    }
                }
            }
        }
        else if (this.player.getState() ==
                0){
            // When the view is hidden, a player in state 0 is stopped.
            this.player.stop();
        }
    }

    @Override
    public void performAction() {
        // Runs the refresh command built in the constructor.
        refreshCommand.dismiss();
    }

    @Override
    public void onResume() {
        // Resuming only clears the loading message.
        removeLoading();
    }

    @Override
    public void onPause() {
        // Pausing shows the waiting message on the view, which is ignored when no view is set.
        showMessage(

                this.activity.
                              getString(R.string.waiting_message));
    }

    @Override
    public void stopRecording() {
        // Stops through the stop command, which only exists after setView.
        this.stopCommand.dismiss();
    }
}
