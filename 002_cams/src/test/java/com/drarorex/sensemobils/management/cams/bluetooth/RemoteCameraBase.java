package com.drarorex.sensemobils.management.cams.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.trial.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The manager with one paired camera phone, "Cam A"; its socket is fed as the camera app would. */
public abstract class RemoteCameraBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    BluetoothAdapter adapter;
    BluetoothDevice device;
    BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile
                .createProfile(30, 1, 2, 2, 12000000, 30, 1280, 720, 3, 96000, 48000, 2));
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Cam A");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The shadow device hands out this one socket for every RFCOMM connect.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static void deny(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Taps the add-device tile, then the camera in the discovery dialog; connecting waits. */
    RemoteCamContract addCamera() {
        shadowOf(socket).blockConnect(); // a real connect takes a while; the tile shows first
        activity.findViewById(R.id.addDeviceButton).performClick();
        idle();
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.bluetoothView);
        assertEquals("Cam A", devices.getAdapter().getItem(0)); // paired
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(found).setName("Cam B");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        assertEquals("Cam B", devices.getAdapter().getItem(1)); // found by discovery
        shadowOf(devices).performItemClick(0);
        idle();
        assertEquals(activity.getString(R.string.waiting_message), status().getText().toString());
        return (RemoteCamContract) activity.getCameras().get(1).getPresenter();
    }

    /** Starts the manager and adds the camera, whose app accepts the link. */
    RemoteCamContract connect() throws Exception {
        start();
        RemoteCamContract camera = addCamera();
        linkUp();
        return camera;
    }

    void linkUp() throws Exception {
        shadowOf(socket).unblockConnect();
        opened();
        until(() -> !statusShown());
    }

    /**
     * On connect the manager sends the flash mode (3, 0), the opening request 2 and, from a worker
     * thread, the resolution mode (12, 0); the camera app answers 12 with 13 and its size.
     */
    void opened() throws Exception {
        String bytes = Arrays.toString(written(5));
        assertTrue(bytes, bytes.equals("[3, 0, 2, 12, 0]") || bytes.equals("[3, 0, 12, 0, 2]"));
        feed(new byte[] {13, '1', '2', '8', '0', ' ', '7', '2', '0', 0});
        until(() -> activity.getCameras().get(1).getPresenter().getResolution() != null);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next bytes the manager wrote to the camera. */
    byte[] written(int count) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        until(() -> available(sink) >= count);
        byte[] bytes = new byte[count];
        assertEquals(count, sink.read(bytes));
        return bytes;
    }

    static int available(InputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            return -1;
        }
    }

    void feed(byte[] bytes) throws Exception {
        feed(socket, bytes);
    }

    static void feed(BluetoothSocket to, byte[] bytes) throws Exception {
        shadowOf(to).getInputStreamFeeder().write(bytes);
        shadowOf(to).getInputStreamFeeder().flush();
    }

    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** A preview frame: 2, the big-endian length, the JPEG, the orientation 0-3. */
    static byte[] frame(int width, int height, int orientation) {
        byte[] image = jpeg(width, height);
        int n = image.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write(n >>> shift);
        }
        out.write(image, 0, n);
        out.write(orientation);
        return out.toByteArray();
    }

    static Bitmap bitmapOf(ImageView image) {
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    Bitmap shown() {
        return bitmapOf(activity.findViewById(R.id.camImage));
    }

    TextView status() {
        return activity.findViewById(R.id.camLoadingMessage);
    }

    boolean statusShown() {
        return ((View) status().getParent()).getVisibility() == View.VISIBLE;
    }

    Notification notification() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
    }

    /** A view of the remote tile (the local tile has views with the same ids). */
    View tile(int id) {
        return ((View) activity.findViewById(R.id.camImage).getParent().getParent().getParent())
                .findViewById(id);
    }
}
