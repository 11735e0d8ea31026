/*
 * Robolectric tests that start MainActivity with camera, audio and storage permissions granted and
 * one back camera whose sensor sits at 90 degrees. The helper builds the activity, runs the
 * preview surface's creation callbacks, then drains the main looper. The first test checks the
 * running preview, renders the window to a PNG, toggles the device name view and expects pause and
 * stop to release the camera. The second test makes every camera open fail and expects the error
 * toast and a finishing activity. setUp has to register the camera and profile before an activity
 * is built.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.datapresentation.views.CameraView;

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
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The launcher starts as a new user's would: permissions granted, a back camera present.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {

    /** A camera that another app holds: opening it fails as on a device. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Throws for every camera id, so no camera can ever be opened while this shadow is
            // active.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Before
    public void setUp() {
        // Granted before any activity is built, so permission checks made during startup already
        // see them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // This sensor orientation is the value the preview test expects back as the camera's
        // display orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The high-quality profile is registered for camera 0, the only camera set up above.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2,
                        12000000, 30, 1280, 720, 3, 96000, 48000, 2));
    }

    /** The platform creates the preview surface once the window shows. */
    private MainActivity startWithSurface(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.setup().get();
        SurfaceView view = activity.findViewById(R.id.camView);
        SurfaceHolder holder = view.getHolder();
        // Robolectric never creates a surface itself, so every callback the view registered on its
        // fake holder is told by hand, with the view's real holder.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
        // Runs whatever the start and the surface callbacks posted to the main thread, so
        // assertions see the settled state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startShowsTheRunningPreview() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = startWithSurface(controller);

        Camera camera = ((CameraView) activity.findViewById(R.id.camView)).getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertFalse(activity.isFinishing());

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // the target folder is absent.
        File png = new File("target/main_activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The test asserts only that some PNG bytes were written, not what the picture contains.
        assertTrue(png.length() > 0);

        // The toggle button hides the device name over the preview, and shows it again.
        View name = activity.findViewById(R.id.deviceName);
        activity.findViewById(R.id.toggleCameraButton).performClick();
        assertEquals(View.INVISIBLE, name.getVisibility());
        activity.findViewById(R.id.toggleCameraButton).performClick();
        assertEquals(View.VISIBLE, name.getVisibility());

        // The camera must already be released after stop, before destroy runs.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        controller.destroy();
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraThatCannotOpenGivesToastAndFinishes() {
        MainActivity activity = startWithSurface(Robolectric.buildActivity(MainActivity.class));

        // The latest toast must be exactly the camera error string.
        assertEquals(activity.getString(R.string.camera_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
