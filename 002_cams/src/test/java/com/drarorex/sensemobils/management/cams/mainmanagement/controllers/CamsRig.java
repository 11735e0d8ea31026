/*
 * Shared set-up for MainActivity tests. phone installs the shadowed camera, camcorder profile,
 * storage, Bluetooth state, media provider and permissions, and must run before start builds the
 * activity. idle, until and settle drain the main looper or AsyncTask's serial executor, so
 * background work and its posts finish before assertions. Remote wires a Bluetooth camera into a
 * live activity through one shadow socket. JpegCamera and MediaProvider replace the device camera
 * and the media scanner, recording the flash mode and scanned paths in static fields that tests
 * read.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.views.CameraView;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.BluetoothCommand;
import com.drarorex.sensemobils.management.cams.trial.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A new user's phone for MainActivity, used with {@code @Config(shadows = CamsRig.JpegCamera.class)}:
 * permissions granted at the prompts, a back camera, mounted storage with 4 MB free, a media scanner,
 * Bluetooth on.
 */
final class CamsRig {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private CamsRig() {
    }

    /**
     * Registers camera 0 as a back-facing camera, so the activity has one to open.
     */
    static void phone() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Gives camera 0 a QUALITY_HIGH profile, so recording set-up finds one.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 1280, 720, 3, 96000, 48000, 2));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // scanned is static and outlives a test, so it is emptied before each use.
        MediaProvider.scanned.clear();
        // Registered under the authority media, so the provider's call method receives the scan
        // requests.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Granted on the application, so the activity's permission checks pass without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }

    /** Starts the activity; the platform then creates the preview surface. */
    static MainActivity start() throws InterruptedException {
        // setup runs the activity through create, start and resume. The surface callbacks are then
        // fired by hand, and settle waits for the work they queue.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        createSurface(activity);
        settle();
        return activity;
    }

    /** Waits until the camera's resolution work, queued on AsyncTask's serial executor, is done. */
    static void settle() throws InterruptedException {
        // The serial executor runs one task at a time in order, so a latch counted down by the
        // last-queued task opens only after every earlier task has finished. await has no timeout.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    static void createSurface(MainActivity activity) {
        SurfaceView camView = activity.findViewById(R.id.camView);
        // Every registered SurfaceHolder.Callback is told the surface exists, as the platform
        // would do once the view is shown.
        for (SurfaceHolder.Callback callback : shadowOf(camView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(camView.getHolder());
        }
        idle();
    }

    static Camera camera(MainActivity activity) {
        return ((CameraView) activity.findViewById(R.id.camView)).getCamera();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (picture saving, media scan) run and its posts land, until done. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Runs up to 100 rounds of idle, a 50 ms sleep and 100 ms of looper time, roughly 7.5 s of
        // looper time at most. It returns silently on timeout, so callers assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    static void click(MainActivity activity, int id) {
        // performClick returns false when no listener is set. Turning that into an error stops a
        // missing button from passing unnoticed.
        if (!activity.findViewById(id).performClick()) {
            throw new AssertionError("no click listener");
        }
        idle();
    }

    /**
     * Pictures on the chosen tiles: the bar button, a tap on each tile, the bar button again. The
     * main thread waits for the saving thread's post (or the toast), as Robolectric's views are
     * not to be shared between threads.
     */
    static void pictureOn(MainActivity activity, View... tiles) throws InterruptedException {
        click(activity, R.id.takePicMult);
        for (View tile : tiles) {
            tile.performClick();
        }
        activity.findViewById(R.id.takePicMult).performClick();
        // Waits up to 200 x 25 ms = 5 s for the main looper to stop being idle, which means the
        // saving thread's post or toast has arrived.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(25);
        }
        // Clears the tile selections, so the next pictureOn starts with none chosen.
        click(activity, R.id.undoSelections);
    }

    /**
     * The app's own folder inside a public media directory, where saved pictures and videos are
     * expected.
     */
    static File media(String directory) {
        return new File(Environment.getExternalStoragePublicDirectory(directory),
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    /**
     * A camera phone over Bluetooth, added the way BluetoothCommand adds a picked device. The
     * shadow devices share one socket; the test reads what the manager sends and writes replies.
     */
    static final class Remote {
        /**
         * One socket shared by the shadow devices. The test reads the manager's writes from its
         * output sink and feeds replies through its input feeder.
         */
        final BluetoothSocket socket;
        final CameraContract camera;

        Remote(MainActivity activity) throws Exception {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("43710fc5-70e8-4404-8315-80a92babd596"));
            // Adds the device through BluetoothCommand, as a picked device is added, and keeps the
            // presenter of the new tile.
            camera = new BluetoothCommand(activity, 1).addDevice(device).getPresenter();
            idle();
            // The flash mode, the opening request and, from a worker thread, the resolution mode
            String sent = sent(5);
            // Two orders are accepted, because the worker's 12,0 may land before or after the
            // opening request 2.
            if (!"3,0,2,12,0".equals(sent) && !"3,0,12,0,2".equals(sent)) {
                throw new AssertionError("no flash mode, opening request and resolution mode: " + sent);
            }
            // The camera app's size reply
            shadowOf(socket).getInputStreamFeeder().write(new byte[] {13, '1', '2', '8', '0', ' ', '7', '2', '0', 0});
            // Polls until the presenter has taken in the size reply.
            until(() -> camera.getResolution() != null);
        }

        View tile() {
            return (View) camera.getView();
        }

        /** The next n bytes the manager wrote, waiting up to 5 s for them, or what came. */
        String sent(int n) throws Exception {
            // until waits for at least n bytes, but everything available is then drained, so more
            // than n may come back. On timeout the shorter string is returned.
            InputStream in = shadowOf(socket).getOutputStreamSink();
            until(() -> available(in) >= n);
            StringBuilder bytes = new StringBuilder();
            while (available(in) > 0) {
                bytes.append(bytes.length() > 0 ? "," : "").append(in.read());
            }
            return bytes.toString();
        }

        /**
         * Reports -1 instead of throwing, so the callers can use it inside lambdas.
         */
        private static int available(InputStream in) {
            try {
                return in.available();
            } catch (IOException e) {
                return -1;
            }
        }

        /** The camera app's reply: 10 once it records, 11 once it stopped. */
        void reply(int code) throws Exception {
            // Waits for both the presenter's recording flag and the red frame to match the code:
            // true for 10, false for any other code.
            shadowOf(socket).getInputStreamFeeder().write(code);
            until(() -> camera.isRecording() == (code == 10) && red(tile()) == (code == 10));
        }
    }

    /** A recording camera's frame is red. */
    static boolean red(View camView) {
        // The frame is the background of the tile's parent view, and counts as red only as a solid
        // ColorDrawable.
        Drawable frame = ((View) camView.getParent()).getBackground();
        return frame instanceof ColorDrawable && ((ColorDrawable) frame).getColor() == Color.RED;
    }

    /**
     * The camera as a device has it: none behind id -1, a frame rate and flash modes; a picture
     * needs the preview, stops it and delivers a JPEG. flashAtPicture keeps the flash mode it was
     * taken with.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so it keeps its value between tests until the next picture overwrites it.
         */
        static String flashAtPicture;
        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            // Negative ids fail as on a device, so code asking for a missing camera meets the
            // error.
            if (cameraId < 0) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            Camera camera = ShadowCamera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            // The parameters are changed and then set back, so later getParameters calls see the
            // fps range and the four flash modes.
            parameters.setPreviewFpsRange(15000, 30000);
            shadowOf(parameters).setSupportedFlashModes("off", "auto", "on", "torch");
            camera.setParameters(parameters);
            return camera;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // Throwing when no preview is running enforces that a picture needs the preview.
            if (!isPreviewing()) {
                throw new RuntimeException("takePicture failed");
            }
            // The flash mode is captured before the preview stops. The preview is left stopped, so
            // callers must restart it before another picture.
            flashAtPicture = camera.getParameters().getFlashMode();
            camera.stopPreview();
            // A 600x600 blue JPEG at quality 90 is delivered synchronously to the jpeg callback
            // only. The shutter and raw callbacks are never called.
            Bitmap picture = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The media provider's scan call, which MediaScannerConnection makes. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A CopyOnWriteArrayList, because scans arrive from background work while tests read the
         * list.
         */
        static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Records the path and returns its file Uri under EXTRA_STREAM.
            scanned.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        /**
         * Only call does any work. The other operations return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
