/*
 * Starts MainActivity as a first-time user's device would, with every permission it asks for
 * granted and one back camera with a high-quality camcorder profile, then checks the first screen
 * and draws it to a PNG. setUp registers the permissions, camera info and profile before any
 * activity exists; the test then plays the platform's surface creation by hand, idles the main
 * looper, checks the grid and runs the activity down.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.drarorex.sensemobils.management.cams.datapresentation.views.CameraView;
import com.drarorex.sensemobils.management.cams.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The manager starts as a new user's would: permissions granted at the prompts, a back camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {

    @Before
    public void setUp() {
        // Granted on the application before the activity is built, so its permission checks pass
        // from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera id 0 faces back and is mounted at 90 degrees.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Camera 0's high-quality profile, recording at 1280 by 720.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2,
                        12000000, 30, 1280, 720, 3, 96000, 48000, 2));
    }

    @Test
    public void startShowsTheGridWithTheLocalCameraAddDeviceAndHelpTiles() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.setup().get();
        // The platform creates the preview surface once the window shows.
        SurfaceView camView = activity.findViewById(R.id.camView);
        SurfaceHolder holder = camView.getHolder();
        // Each callback registered on the fake holder gets surfaceCreated, so the test plays the
        // platform's part itself.
        for (SurfaceHolder.Callback callback : shadowOf(camView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs the work that the start and the surface creation posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        // Only the local camera is listed at start.
        assertEquals(1, activity.getCameras().size());
        assertTrue(shadowOf(((CameraView) camView).getCamera()).isPreviewing());
        assertNotNull(activity.findViewById(R.id.goToGallery));
        assertNotNull(activity.findViewById(R.id.addDeviceButton));
        assertNotNull(activity.findViewById(R.id.deviceHelpButton));
        assertNotNull(activity.findViewById(R.id.recAll));

        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid out size, and drawing the decor renders the
        // whole window into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/main_activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows the window was drawn and compressed.
        assertTrue(png.length() > 0);

        // Runs the activity down through pause, stop and destroy so its teardown also runs in the
        // test.
        controller.pause().stop().destroy();
    }
}
