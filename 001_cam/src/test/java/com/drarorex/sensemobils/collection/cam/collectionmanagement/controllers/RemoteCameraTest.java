/*
 * Robolectric tests in which the test plays the manager over the Bluetooth shadows, sending
 * command bytes to the camera app and checking its replies. setUp grants permissions, registers a
 * camera, a camcorder profile and storage stats, and starts the activity. It then creates the
 * preview surface and connects, so each test begins linked. feeder carries bytes to the app and
 * sink carries the app's bytes back. Every wait goes through await, which keeps running the main
 * looper. Shadows supply a YUV-to-JPEG encoder, a camera that takes a black picture, and a socket
 * that refuses a set number of connects. Media serves as the media store.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothServerSocket;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.bluetooth.Transport;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.CameraConfig;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.BluetoothTransferFileCommand;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.MainCommands;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CameraController;
import com.drarorex.sensemobils.collection.cam.datapresentation.views.CameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * A new user's camera app, started and connected; the manager's side is played through the
 * Bluetooth shadows and reads the replies as 002's BluetoothClient and ImageDecoder do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RemoteCameraTest.ShadowJpegYuvImage.class, RemoteCameraTest.ShadowJpegCamera.class,
        RemoteCameraTest.ShadowLateListener.class})
public class RemoteCameraTest {
    /** The device's JPEG encoder, which Robolectric lacks: the luma plane as a gray picture. */
    @Implements(YuvImage.class)
    public static class ShadowJpegYuvImage {
        /**
         * Robolectric injects the YuvImage being shadowed, so its data can be read.
         */
        @RealObject YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
            // Only the first width times height bytes are used. That is the luma plane when r
            // starts at the top-left corner; the rect's left and top are ignored.
            int[] px = new int[r.width() * r.height()];
            // Multiplying a luma byte by 0x010101 copies it into red, green and blue, with alpha
            // forced opaque. For example, luma 255 gives 0xFFFFFFFF and luma 0 gives 0xFF000000.
            for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | (real.getYuvData()[i] & 255) * 0x010101;
            return Bitmap.createBitmap(px, r.width(), r.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /** A camera whose picture is a black 600x450 JPEG; as on a device, a picture needs and stops the preview. */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A picture requested while the preview is stopped throws, so a test fails if the app
            // forgets to restart the preview.
            if (!isPreviewing()) throw new RuntimeException("takePicture failed");
            // The shadow's private realCamera field supplies the Camera object that the callback
            // expects.
            Camera camera = ReflectionHelpers.getField(this, "realCamera");
            // The preview is stopped before the callback runs, so the app has to start it again
            // after each picture.
            camera.stopPreview();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A fresh bitmap is all zero pixels, so the JPEG is black. The watermark test measures
            // its sample point from this 600 by 450 size.
            Bitmap.createBitmap(600, 450, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Only the JPEG callback is called; the shutter and raw callbacks are never used, and
            // the JPEG callback must not be null.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The manager's file server: it refuses connections until it listens. */
    @Implements(BluetoothSocket.class)
    public static class ShadowLateListener extends ShadowBluetoothSocket {
        /**
         * Static, so it is shared by every socket and every test. setUp resets it to zero, and
         * tests raise it before a file request.
         */
        static int refusals;

        @Implementation
        protected void connect() throws IOException {
            // Post-decrement: with refusals at 1, the first connect sees 1, is refused and leaves
            // 0, and the next connect sees 0 and succeeds. After that the count only grows more
            // negative, so every later connect succeeds.
            if (refusals-- <= 0) super.connect();
            else {
                // Clears ShadowBluetoothDevice's shared socket after a refusal, so the file test's
                // poll sees no socket until a connect succeeds.
                ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
        }
    }

    /** The media store: rows inserted through the ContentResolver, each with _id, name, date and size. */
    public static class Media extends ContentProvider {
        /**
         * Rows from every table share one list in insertion order; a row's index plus one is its
         * _id.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // Ids are 1-based and shared across tables. An image inserted first gets 1, and a
            // video inserted next gets 2.
            values.put("_id", rows.size() + 1);
            // Each row keeps the table it was inserted into, so query can filter rows by table.
            values.put("table", table.toString());
            rows.add(values);
            return ContentUris.withAppendedId(table, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                Uri table = Uri.parse(row.getAsString("table"));
                // A row matches either its table URI or that URI with its id appended. Selection,
                // arguments and sort order are ignored.
                if (!uri.equals(table) && !uri.equals(ContentUris.withAppendedId(table, row.getAsLong("_id")))) continue;
                Object[] values = new Object[columns.length];
                // A requested column that the row lacks is returned as null.
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    ActivityController<MainActivity> activityController;
    MainActivity activity;
    CameraController controller;
    Camera camera;
    InputStream sink;
    OutputStream feeder;
    // Read once, when each test instance is built, from MainCommands' static field. The storage
    // stats below are registered for this path.
    String storagePath = ReflectionHelpers.getStaticField(MainCommands.class, "storagePath");

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2,
                        12000000, 30, 1280, 720, 3, 96000, 48000, 2));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // alertsLowStorageAndLowBattery registers new stats for the same path to make storage run
        // out.
        ShadowStatFs.registerStats(storagePath, 1000, 500, 500);
        // Resets the shared refusal count, so a value left by an earlier test cannot refuse this
        // test's connects.
        ShadowLateListener.refusals = 0;
        activityController = Robolectric.buildActivity(MainActivity.class);
        activity = activityController.setup().get();
        SurfaceView view = activity.findViewById(R.id.camView);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(view.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        // The activity's private controller is read by reflection, so its output file, config and
        // flash mode can be asserted.
        controller = ReflectionHelpers.getField(activity, "controller");
        camera = ((CameraView) view).getCamera();
        // A null previous socket means any listening server socket is accepted.
        connect(null);
    }

    @After
    public void tearDown() throws Exception {
        feeder.close();
        activityController.pause().stop().destroy();
    }

    /** The manager connects once the app listens (again, after a lost link), and sends 2. */
    BluetoothServerSocket connect(BluetoothServerSocket previous) throws Exception {
        Transport<?, ?, ?> transport = ReflectionHelpers.getField(activity, "transport");
        // Waits until the transport holds a server socket other than the previous one. That only
        // happens once the app listens again.
        await(() -> ReflectionHelpers.getField(transport, "serverSocket") != previous);
        BluetoothServerSocket server = ReflectionHelpers.getField(transport, "serverSocket");
        // The shadow server hands the app a connected socket from a fake device. This device's
        // address comes back later as the file request's extra.
        BluetoothSocket socket = shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        sink = shadowOf(socket).getOutputStreamSink();
        feeder = shadowOf(socket).getInputStreamFeeder();
        // Commands are sent only once the transport reports itself connected, so the first bytes
        // are not written before the app reads.
        await(transport::isConnected);
        send(2);
        return server;
    }

    void send(int... bytes) throws Exception {
        // Each int is written as one byte, so only its low 8 bits are sent.
        for (int b : bytes) feeder.write(b);
        feeder.flush();
    }

    void send(int command, String text) throws Exception {
        send(command);
        // The text is zero-padded to a fixed 9 bytes; text longer than 9 bytes throws
        // BufferOverflowException. For example, "1920 1080" fills all 9 bytes, while "12x34" is
        // followed by 4 zero bytes.
        feeder.write(ByteBuffer.allocate(9).put(text.getBytes()).array());
    }

    /** Waits while the app's main thread keeps running. */
    void await(Callable<Boolean> done) throws Exception {
        // The condition is checked before each round. Each round runs 10 ms of main-looper time
        // and then sleeps 5 ms, for at most 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Fails the test once the deadline passes without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** The next byte from the camera; the pipe's writer, waiting for room, is woken at once. */
    int read() throws Exception {
        await(() -> {
            synchronized (sink) {
                sink.notifyAll();
            }
            return sink.available() > 0;
        });
        return sink.read();
    }

    byte[] read(int n) throws Exception {
        byte[] b = new byte[n];
        // Each byte waits on its own, so a reply that arrives in pieces is still read completely.
        for (int i = 0; i < n; i++) b[i] = (byte) read();
        return b;
    }

    /** Reads a 02 frame as ImageDecoder.readStream does, and decodes it as updateFrame does. */
    Bitmap readFrame() throws Exception {
        assertEquals(2, read());
        // The length is read as a 4-byte big-endian int (ByteBuffer's default), and then exactly
        // that many JPEG bytes follow.
        int n = ByteBuffer.wrap(read(4)).getInt();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(read(n), 0, n, options);
        assertEquals(0, read()); // orientation, in quarter turns
        return bitmap;
    }

    @Test
    public void streamsPreviewFramesAndListensAgainAfterALostLink() throws Exception {
        // NV21 640x480: a white left half and a black right half; neutral chroma
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 640*480*3/2 is 460800 bytes. Bytes from 307200 on are chroma, set to 128. In the luma
        // plane, columns 0 to 319 are 255 and columns 320 to 639 are 0.
        for (int i = 0; i < nv21.length; i++) nv21[i] = (byte) (i >= 640 * 480 ? 128 : i % 640 < 320 ? 255 : 0);
        shadowOf(camera).invokePreviewCallback(nv21);
        Bitmap frame = readFrame();
        // The frame arrives at half the preview size on each axis.
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // x 60 maps to source column 120 in the white half, and x 260 maps to source column 520 in
        // the black half.
        assertTrue((frame.getPixel(60, 120) & 255) > 200);
        assertTrue((frame.getPixel(260, 120) & 255) < 50);

        Transport<?, ?, ?> transport = ReflectionHelpers.getField(activity, "transport");
        BluetoothServerSocket previous = ReflectionHelpers.getField(transport, "serverSocket");
        // Closing the manager's feeder ends the link. The app must then open a new server socket,
        // which the next await waits for.
        feeder.close();
        // With no manager, only the newest frame is kept; the buffer it replaces goes back to the camera.
        await(() -> ReflectionHelpers.getField(transport, "serverSocket") != previous);
        byte[] replaced = nv21.clone();
        shadowOf(camera).invokePreviewCallback(replaced);
        shadowOf(camera).invokePreviewCallback(nv21);
        // Of two frames delivered with no manager, the first one's buffer must come back to the
        // camera as a callback buffer.
        assertTrue(shadowOf(camera).getAddedCallbackBuffers().contains(replaced));
        connect(previous);
        assertEquals(320, readFrame().getWidth());   // the kept frame, sent once the manager is back
        shadowOf(camera).invokePreviewCallback(nv21);
        assertEquals(320, readFrame().getWidth());
    }

    @Test
    public void recordsWithTheManagersFlashModeAndStops() throws Exception {
        // Command 3 with argument 1 sets the manager's flash mode, and 5 starts a recording. The
        // test expects reply 10 and the flash on while recording.
        send(3, 1);
        send(5);
        assertEquals(10, read());
        File video = controller.getOutputFile();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                activity.getString(R.string.app_name)), video.getParentFile());
        // The file name has a prefix, 8 digits, an underscore, 6 digits and the mp4 extension.
        assertTrue(video.getName().matches("CVID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        // Command 6 stops the recording and is answered with 11. The output file is then cleared
        // and the flash is back off.
        send(6);
        assertEquals(11, read());
        assertNull(controller.getOutputFile());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
    }

    /** A camera that takes video snapshots and lists no antibanding modes records too. */
    @Test
    public void aSnapshotCameraWithoutAntibandingRecords() throws Exception {
        Camera.Parameters parameters = camera.getParameters();
        // Set through the string key, so later calls to getParameters report video snapshots as
        // supported.
        parameters.set("video-snapshot-supported", "true");
        camera.setParameters(parameters);
        send(5);
        // the recording's 10, and the snapshot sent as a frame, in either order
        List<Integer> replies = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            replies.add(read());
            // A reply of 2 is a frame, so its body is skipped: the 4-byte length, then that many
            // bytes plus the orientation byte.
            if (replies.get(i) == 2) read(ByteBuffer.wrap(read(4)).getInt() + 1);
        }
        // Sorting makes the assertion hold whichever reply arrives first.
        Collections.sort(replies);
        assertEquals(Arrays.asList(2, 10), replies);
    }

    @Test
    public void takesAWatermarkedPhoto() throws Exception {
        send(12, 0);
        assertEquals(13, read());
        // Skips the 9-byte size text that follows reply 13.
        read(9);
        send(7);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        // Waits for exactly one file that also decodes, so a file still being written does not
        // pass.
        await(() -> dir.listFiles() != null && dir.listFiles().length == 1 && BitmapFactory.decodeFile(dir.listFiles()[0].getPath()) != null);
        Bitmap photo = BitmapFactory.decodeFile(dir.listFiles()[0].getPath());
        assertTrue(dir.listFiles()[0].getName().matches("CPIC_\\d{8}_\\d{6}\\.jpeg"));
        // the mark: 3 x 48 px, 40 px from the bottom right corner; the picture is black
        int mark = photo.getPixel(600 - 40 - 72, 450 - 40 - 72);
        // The mark reads strongly red with little blue; the pixel's hex value is the failure
        // message.
        assertTrue(Integer.toHexString(mark), (mark >> 16 & 255) > 200 && (mark & 255) < 60);
        // The mask keeps the top two bits of each channel, so JPEG noise below 64 still counts as
        // black.
        assertEquals(0, photo.getPixel(100, 100) & 0xFFFFFF & 0xC0C0C0);
        // the stored flash mode came back after the capture
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    /** Without storage a photo saves nothing, the preview goes on, and the next photo is saved. */
    @Test
    public void aPhotoWithoutStorageKeepsThePreview() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        send(7);
        await(() -> activity.getString(R.string.media_dir_error_message).equals(ShadowToast.getTextOfLatestToast()));
        // The test expects the preview running again after the capture, even though the shadow
        // camera stopped it to take the picture.
        assertTrue(shadowOf(camera).isPreviewing());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        send(7);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        await(() -> dir.listFiles() != null && dir.listFiles().length == 1);
    }

    /** A photo that cannot be written is reported, not lost without a word. */
    @Test
    public void aPhotoThatCannotBeWrittenIsReported() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        dir.getParentFile().mkdirs();
        // createNewFile returns true only if nothing was there, so a plain file now occupies the
        // path the picture folder needs.
        assertTrue(dir.createNewFile());   // a file where the folder goes
        send(7);
        // The expected toast is the three strings joined together with nothing between them.
        String failed = activity.getString(R.string.cannot_message) + activity.getString(R.string.action_take_pic_message)
                + activity.getString(R.string.show_cam_sub_message);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Without storage a recording applies nothing: the flash stays as stored. */
    @Test
    public void aRecordingWithoutStorageLeavesTheFlashOff() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        send(3, 1);
        send(5);
        await(() -> activity.getString(R.string.media_dir_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(controller.getOutputFile());
        // The flash stays off even though the manager asked for it on before the recording
        // command.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void reportsAndSetsTheFrameSize() throws Exception {
        send(12, 0);
        assertEquals(13, read());
        // The 9-byte reply, trimmed, matches the registered camcorder profile's frame size.
        assertEquals("1280 720", new String(read(9)).trim());
        // Both commands use a 9-byte field. Command 15 arrives only if the app consumed exactly 9
        // bytes for the malformed one.
        send(14, "12x34");         // malformed: no reply, and the link stays in step
        send(14, "1920 1080");
        assertEquals(15, read());
        CameraConfig config = (CameraConfig) controller.getConfig();
        assertEquals(1920, config.getFrameSize().getWidth());
        // The config now holds the new size, yet the next size query below still answers with the
        // profile's size.
        assertEquals(1080, config.getFrameSize().getHeight());
        send(12, 0);
        assertEquals(13, read());
        assertEquals("1280 720", new String(read(9)).trim());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, controller.getFlashMode());
    }

    @Test
    public void alertsLowStorageAndLowBattery() throws Exception {
        // A low-battery broadcast alone must make the app send 17, with no command from the
        // manager.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(17, read());
        // No free or available blocks are left, so the next photo command must bring 16 and the
        // low-space toast.
        ShadowStatFs.registerStats(storagePath, 1000, 0, 0);
        send(7);
        assertEquals(16, read());
        assertEquals(activity.getString(R.string.ext_space_low_message), ShadowToast.getTextOfLatestToast());
    }

    Uri insert(Uri table, String name, int size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.DATE_ADDED, 1765800000L);
        values.put(MediaStore.MediaColumns.SIZE, size);
        return activity.getContentResolver().insert(table, values);
    }

    /** The manager's 9 and the id: the app starts its file service, which the test runs. */
    Intent requestFile(long id) throws Exception {
        send(9);
        // The media id follows command 9 as an 8-byte big-endian long.
        feeder.write(ByteBuffer.allocate(8).putLong(id).array());
        // Waits until the app has asked to start a service, then runs that service in the test
        // with create and startCommand (flags 0, startId 1).
        await(() -> shadowOf(activity).peekNextStartedService() != null);
        Intent intent = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(BluetoothTransferFileCommand.class, intent).create().startCommand(0, 1);
        return intent;
    }

    @Test
    public void listsPhotosAndVideos() throws Exception {
        // Media now answers every query made to the media store's authority.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Bitmap red = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        // Every thumbnail the shadow media store returns is this red 96 by 96 bitmap.
        ShadowMediaStore.setStubBitmapForThumbnails(red);
        String[] names = {"CPIC_20251215_120000.jpeg", "CVID_20251215_120100.mp4"};
        // Because ids are shared across tables, the image gets id 1 and the video gets id 2.
        long[] ids = {ContentUris.parseId(insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, names[0], 1)),
                ContentUris.parseId(insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, names[1], 1))};
        send(8);
        for (int i = 0; i < 2; i++) {
            // read as BluetoothClient.parsePacket does
            assertEquals(8, read());
            // Each listed entry is reply 8 followed by a 4096-byte thumbnail field and an 88-byte
            // text field.
            byte[] entry = read(4096 + 88);
            Bitmap thumbnail = BitmapFactory.decodeByteArray(entry, 0, 4096);
            assertEquals(96, thumbnail.getWidth());
            assertTrue((thumbnail.getPixel(48, 48) >> 16 & 255) > 200);
            // The zero-padded text is trimmed and split on ampersands into the id, the name and a
            // third field.
            String[] fields = new String(Arrays.copyOfRange(entry, 4096, 4096 + 88)).trim().split("&");
            assertEquals(3, fields.length);
            assertEquals(ids[i], Long.parseLong(fields[0]));
            assertEquals(names[i], fields[1]);
        }
    }

    @Test
    public void sendsAFileByteForByteOnceTheManagerListens() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        byte[] content = new byte[10000];
        new Random(1).nextBytes(content);
        Uri photo = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "CPIC_20251215_120000.jpeg", content.length);
        // The file comes as a pipe: available() and each read give only a part of it.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> {
            try {
                // A 1000-byte pipe means the 10000-byte content reaches the app in several parts.
                // The writer thread closes the pipe when it is done.
                PipedInputStream in = new PipedInputStream(1000);
                OutputStream out = new PipedOutputStream(in);
                new Thread(() -> { try (OutputStream o = out) { o.write(content); } catch (IOException ignored) { } }).start();
                return in;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // One refusal means the first connect to the manager's file server fails; the transfer
        // passes only if the app tries again.
        ShadowLateListener.refusals = 1;
        Intent intent = requestFile(ContentUris.parseId(photo));
        assertEquals("00:11:22:33:44:55", intent.getStringExtra("com.drarorex.sensemobils.collection.cam.sendfile.extra.ADDR"));
        await(() -> {
            // The shadow's shared socket is cleared on each refusal, so a connected socket appears
            // only after a connect succeeds.
            BluetoothSocket file = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
            return file != null && file.isConnected();
        });
        // From here on, bytes are read from the file socket rather than from the command link.
        sink = shadowOf((BluetoothSocket) ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket")).getOutputStreamSink();
        // The header is the decimal length as ASCII in a zero-padded 10-byte field: "10000"
        // followed by five zero bytes.
        assertArrayEquals(ByteBuffer.allocate(10).put("10000".getBytes()).array(), read(10));
        assertArrayEquals(content, read(content.length));
        await(() -> activity.getString(R.string.bt_transfer_file_done).equals(ShadowToast.getTextOfLatestToast()));
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : shadowOf(activity.getApplication()).getBroadcastIntents()) actions.add(broadcast.getAction());
        assertTrue(actions.containsAll(Arrays.asList(activity.getString(R.string.action_send_file_started),
                activity.getString(R.string.action_send_file_progress), activity.getString(R.string.action_send_file_finished))));
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
        // Once the transfer finishes, notification 0 must no longer be marked ongoing.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void fileTransferErrorsGiveTheirToasts() throws Exception {
        // Five refusals cover every connect attempt the test expects, so the transfer fails with
        // the generic failure message.
        ShadowLateListener.refusals = 5;   // the manager never listens
        requestFile(1);
        String failed = activity.getString(R.string.bt_transfer_file_failed);
        await(() -> (failed + activity.getString(R.string.bt_transfer_file_failed_message)).equals(ShadowToast.getTextOfLatestToast()));
        // With storage removed, the next request must fail with the media message instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        requestFile(1);
        await(() -> (failed + activity.getString(R.string.bt_receive_file_failed_media)).equals(ShadowToast.getTextOfLatestToast()));
    }
}
