/*
 * Drives the main activity end to end against shadow Bluetooth sockets. Each test starts the
 * screen and adds a remote camera. It then either clicks tile buttons and checks the bytes the
 * manager writes, or feeds reply bytes and frames into the socket and waits for the tile, toasts
 * and notifications to follow. The activity, controller, socket, device and adapter are inherited
 * from RemoteCameraBase, and the calls run in a fixed order: start before addCamera, and linkUp or
 * opened before the link counts as ready. The last two tests exercise FramePlayer and CamImage
 * alone, with no link.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.drarorex.sensemobils.management.cams.datapresentation.decoding.ImageDecoder;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.FrameCallback;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.FramePlayer;
import com.drarorex.sensemobils.management.cams.datapresentation.views.CamImage;
import com.drarorex.sensemobils.management.cams.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;

/** Remote cameras added, watched, driven and removed from their tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteCameraTest extends RemoteCameraBase {

    /**
     * Shared recording step for tests that have already connected. A tap on the preview reveals
     * the tile's buttons, and Record must write exactly the byte 5. Only after the fed reply 10
     * does the tile show its stop button with isRecording true.
     */
    void record(RemoteCamContract camera) throws Exception {
        tile(R.id.camView).performClick();
        tile(R.id.record).performClick();
        assertArrayEquals(new byte[] {5}, written(1));
        feed(new byte[] {10});
        until(() -> tile(R.id.stopRecord) != null && camera.isRecording());
    }

    @Test
    public void addAsksForBluetoothThenConnectsTheChosenCamera() throws Exception {
        // Bluetooth is denied and switched off, so the add button first has to request the
        // permission with request code 1, and only then ask for the adapter to be enabled.
        deny(Manifest.permission.BLUETOOTH);
        shadowOf(adapter).setEnabled(false);
        start();
        activity.findViewById(R.id.addDeviceButton).performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.BLUETOOTH);
        // Both permissions are answered with 0, PERMISSION_GRANTED, for request code 1, which
        // moves the flow on to the enable-adapter intent checked next.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN}, new int[] {0, 0});
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        // With the adapter now on, RESULT_OK for the enable intent lets the add-device flow go on
        // to the camera.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        RemoteCamContract camera = addCamera();
        // One entry exists before any remote is added (the unsupported test checks 1), so the new
        // remote camera sits at index 1.
        assertEquals(2, activity.getCameras().size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // offers the camera app
        linkUp();
        assertTrue(camera.getSender().isReady());
        assertEquals(720, activity.getCameras().get(1).getPresenter().getResolution().getHeight()); // the reply to 12
        // Pause, stop and destroy must close the socket. The disconnect is not immediate, so until
        // polls for it.
        controller.pause().stop().destroy(); // on exit every connection is stopped
        until(() -> !socket.isConnected());
    }

    @Test
    public void withoutBluetoothTheUnsupportedDialogShows() {
        // Without Bluetooth support, the add button shows the unsupported dialog instead of
        // prompting, and the camera list keeps its single entry.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        activity.findViewById(R.id.addDeviceButton).performClick();
        assertEquals(activity.getString(R.string.bt_unsupported_title),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(1, activity.getCameras().size());
    }

    @Test
    public void framesShowRotatedAndTheStatusFollowsTheLink() throws Exception {
        connect();
        // Three seconds of main-looper time pass with the link up, so any delayed connecting
        // message would have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(statusShown()); // no late "still connecting" while the link is up
        // The frame is 16 wide and 12 high with orientation 1. The shown bitmap keeps the
        // unrotated width, and rotation is applied only through the view's matrix.
        feed(frame(16, 12, 1));
        until(() -> shown() != null);
        assertEquals(16, shown().getWidth());
        CamImage image = activity.findViewById(R.id.camImage);
        float[] corners = {0, 0, 16, 12};
        // The top-left (0,0) and bottom-right (16,12) corners are mapped through the matrix into
        // view coordinates. The check allows one pixel of error.
        image.getImageMatrix().mapPoints(corners);
        // Orientation 1 turns the image 90 degrees to fill the tile: top-left lands top right.
        assertArrayEquals(new float[] {image.getWidth(), 0, 0, image.getHeight()}, corners, 1);
        // No frame for a second: the tile says it waits; the next frame clears that.
        until(() -> statusShown());
        // The waiting message comes from the app's strings, so it is compared against the
        // activity's resource, not a literal.
        assertEquals(activity.getString(R.string.waiting_message), status().getText().toString());
        feed(frame(16, 12, 1));
        until(() -> !statusShown());
    }

    @Test
    public void refreshAfterAReadErrorReconnects() throws Exception {
        // Every connect attempt now fails with the read-failed IOException, and the socket is
        // closed, so the camera starts out unreachable.
        shadowOf(socket).setConnectException(new IOException("read failed, socket might closed"));
        socket.close(); // the camera app is not listening yet
        start();
        BluetoothClient client = (BluetoothClient) addCamera().getSender();
        client.postReadError(); // what the connector posts at every 61st failed attempt
        // The read error makes the tile show a refresh button, with the read-error message in its
        // status.
        until(() -> tile(R.id.refresh) != null);
        assertEquals(activity.getString(R.string.bt_read_err_message),
                status().getText().toString());
        // Resetting the shadow devices and creating a fresh socket gives the next connect a
        // listening peer. socket is reassigned, so later helpers use the new one.
        ShadowBluetoothDevice.reset();
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID()); // now it listens
        // Refresh is pressed only after the new socket exists, so the reconnect it starts finds
        // the camera listening.
        tile(R.id.refresh).performClick();
        opened();
        until(() -> client.isReady() && !statusShown()
                && tile(R.id.refresh).getVisibility() == View.GONE);
        // The read error's later "Reconnecting..." is not written over the live link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotEquals(activity.getString(R.string.bt_reset_err_message), status().getText().toString());
    }

    /** A camera still connecting at exit gets nothing when its app answers later. */
    @Test
    public void exitStopsACameraStillConnecting() throws Exception {
        start();
        // The camera is added while its connect is still blocked, and the activity is destroyed
        // before that connect returns.
        addCamera();
        controller.pause().stop().destroy();
        // Only now is the pending connect let through, as if the camera app answered late.
        shadowOf(socket).unblockConnect();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Up to 200 rounds of idling plus a 10 ms sleep, about two seconds, give any write from
        // the late connection time to reach the sink.
        for (int i = 0; i < 200 && available(sink) == 0; i++) {
            idle();
            Thread.sleep(10);
        }
        // <= 0 accepts both an empty sink and a negative result from available.
        assertTrue(available(sink) <= 0);
        assertFalse(socket.isConnected());
    }

    @Test
    public void recordAndStopWaitForTheCameraReplies() throws Exception {
        RemoteCamContract camera = connect();
        record(camera);
        tile(R.id.stopRecord).performClick();
        // Stop must write the single byte 6. The tile returns to its record button only after the
        // reply 11.
        assertArrayEquals(new byte[] {6}, written(1));
        feed(new byte[] {11});
        until(() -> tile(R.id.record) != null && !camera.isRecording());
    }

    @Test
    public void flashSoundExpandAndPicture() throws Exception {
        connect();
        tile(R.id.camView).performClick();
        // From off, the flash button writes the two bytes 3 then 2, and the tile then offers the
        // auto button.
        tile(R.id.flashOff).performClick();
        assertArrayEquals(new byte[] {3, 2}, written(2));
        assertNotNull(tile(R.id.flashAuto));
        // Sound and expand are checked only by their toasts and by the button that replaces the
        // one tapped.
        tile(R.id.soundOn).performClick();
        assertEquals("remote sound off", ShadowToast.getTextOfLatestToast());
        assertNotNull(tile(R.id.soundOff));
        tile(R.id.expand).performClick();
        assertEquals("remote expand", ShadowToast.getTextOfLatestToast());
        // Take pictures on chosen cameras: choose this one, then press again.
        activity.findViewById(R.id.takePicMult).performClick();
        tile(R.id.camView).performClick();
        activity.findViewById(R.id.takePicMult).performClick();
        assertArrayEquals(new byte[] {7}, written(1));
    }

    @Test
    public void lowStorageAndBatteryAlertsNameTheCamera() throws Exception {
        connect();
        // Byte 16 raises the low-storage alert and 17 the low-battery one. Each shows a toast and
        // posts a notification, both naming Cam A.
        feed(new byte[] {16});
        until(() -> "Storage space is low on Cam A.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Cam A: Storage space is low", notification().extras.getString(EXTRA_TITLE));
        feed(new byte[] {17});
        until(() -> "Battery is low on Cam A.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Cam A: Battery is low", notification().extras.getString(EXTRA_TITLE));
    }

    @Test
    public void removeStopsTheRecordingClosesTheLinkAndDropsTheTile() throws Exception {
        // The camera is recording before removal, so removing it must first write the stop byte 6.
        record(connect());
        tile(R.id.removeDevice).performClick();
        // Removal takes effect only after the positive button of the confirming alert is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        assertArrayEquals(new byte[] {6}, written(1));
        // The link closes and the tile leaves the layout, which leaves only the first camera
        // entry.
        until(() -> !socket.isConnected() && activity.findViewById(R.id.camImage) == null);
        assertEquals(1, activity.getCameras().size());
    }

    @Test
    public void unknownBytesAndSlowFramesKeepTheStreamInStep() throws Exception {
        connect();
        // The byte 99 must be skipped without losing sync. The next frame is split at byte 20, and
        // its rest is sent after 200 ms of wall time plus 100 ms of looper time.
        feed(new byte[] {99}); // unknown: ignored
        byte[] slow = frame(16, 12, 0);
        feed(Arrays.copyOf(slow, 20));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        feed(Arrays.copyOfRange(slow, 20, slow.length)); // took over 76 ms: read, not shown
        // The 8x6 frame being the first one shown proves the slow frame's remaining bytes were
        // consumed as that frame, not read as a new header.
        feed(frame(8, 6, 0));
        until(() -> shown() != null);
        assertEquals(8, shown().getWidth());
    }

    /** The first camera after a fresh start decodes as the others do, into reusable RGB_565 bitmaps. */
    @Test
    public void theFirstCameraDecodesIntoReusableBitmaps() throws Exception {
        ReflectionHelpers.setStaticField(ImageDecoder.class, "sharedOptions", null); // a new process
        connect();
        feed(frame(16, 12, 0));
        until(() -> shown() != null);
        // Both checks are made on the first frame shown after the shared options were cleared.
        assertEquals(Bitmap.Config.RGB_565, shown().getConfig());
        assertTrue(shown().isMutable());
    }

    @Test
    public void aLostLinkEndsTheRecordingAndTheTileWaits() throws Exception {
        RemoteCamContract camera = connect();
        record(camera);
        // Only 30 bytes of a frame arrive before the stream ends, so the reader meets end of
        // stream in the middle of a frame.
        feed(Arrays.copyOf(frame(16, 12, 0), 30)); // the stream ends in the middle of a frame
        // Failing reconnects, together with closing both the socket and its feeder, keep the link
        // down. The recording must end and the sender must report not ready.
        shadowOf(socket).setConnectException(new IOException("read failed, socket might closed"));
        socket.close();
        shadowOf(socket).getInputStreamFeeder().close();
        until(() -> tile(R.id.record) != null && !camera.isRecording());
        assertFalse(camera.getSender().isReady());
    }

    /** A link that breaks without an end of stream (the camera's side is gone) is dropped too. */
    @Test
    public void aBrokenLinkIsDropped() throws Exception {
        RemoteCamContract camera = connect();
        shadowOf(socket).setConnectException(new IOException("read failed, socket might closed"));
        socket.close();
        // Its last writer ends without closing the stream: reads then fail ("Pipe broken").
        Thread gone = new Thread(new FutureTask<>(() -> { feed(new byte[] {99}); return null; }));
        gone.start();
        gone.join();
        // Polls up to 100 times at 100 ms, ten seconds in all, because the failure only surfaces
        // once the dead writer is noticed.
        for (int i = 0; i < 100 && camera.getSender().isReady(); i++) {
            Thread.sleep(100); // the pipe notices the dead writer within about three seconds
        }
        assertFalse(camera.getSender().isReady());
    }

    /** A camera whose link was down at Rec all records at the next one. */
    @Test
    public void aCameraOfflineAtRecAllRecordsAtTheNextOnceItsLinkIsBack() throws Exception {
        RemoteCamContract camera = connect();
        shadowOf(socket).setConnectException(new IOException("read failed, socket might closed"));
        socket.close();
        shadowOf(socket).getInputStreamFeeder().close();
        until(() -> !camera.getSender().isReady());
        // The threads alive before the click are recorded, so only the ones Rec all starts are
        // joined. The prefix Thread- matches Java's default names for unnamed threads.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        activity.findViewById(R.id.recAll).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(5000); // the record request, whose write fails
            }
        }
        // The shadow devices are reset and a new socket is created, so opened sees the camera
        // reachable again.
        ShadowBluetoothDevice.reset();
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID()); // the link is back
        opened();
        // Stop all and then Rec all again. The camera that missed the first Rec all must now get
        // the record byte 5.
        activity.findViewById(R.id.stopRecAll).performClick();
        idle();
        activity.findViewById(R.id.recAll).performClick();
        assertArrayEquals(new byte[] {5}, written(1));
    }

    @Test
    public void aStoppedPlayerStopsTicking() {
        // Attaching the player to a FrameCallback proxy whose every method does nothing schedules
        // message 0. After stop and a looper idle, no message 0 may remain.
        FramePlayer player = new FramePlayer();
        player.attach(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FrameCallback.class}, (proxy, method, args) -> null));
        assertTrue(player.hasMessages(0));
        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.hasMessages(0));
    }

    @Test
    public void eachImageFillsItsOwnBounds() {
        // A second CamImage laid out at 40x40 must not affect the wide one. The 10x10 bitmap at
        // rotation 0 must stretch to exactly 100x50, within half a pixel.
        CamImage wide = new CamImage(RuntimeEnvironment.getApplication(), null);
        wide.setScaleType(ImageView.ScaleType.MATRIX); // as in remote_cam_image
        wide.layout(0, 0, 100, 50);
        new CamImage(RuntimeEnvironment.getApplication(), null).layout(0, 0, 40, 40);
        wide.applyRotation(0);
        wide.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565));
        float[] corners = {0, 0, 10, 10};
        wide.getImageMatrix().mapPoints(corners);
        assertArrayEquals(new float[] {0, 0, 100, 50}, corners, 0.5f);
    }

}
