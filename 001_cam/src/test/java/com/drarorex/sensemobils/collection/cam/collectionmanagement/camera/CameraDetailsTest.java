/*
 * Checks CameraDetails under Robolectric with one back camera at a mounting angle of 90 and two
 * camcorder profiles: 720p as QUALITY_HIGH, and 1080p. The tests cover choosing preview and
 * picture sizes by area and height, the default and selected profiles and how a manual frame size
 * excludes a profile, and the mapping of rotation indexes and degrees for back and front cameras.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraDetailsTest {
    private static final int HD_AREA = Resolution.HD.width * Resolution.HD.height;
    private Camera camera;

    /**
     * Builds a profile in which only the quality and the frame size vary; every profile here
     * records at 30 frames per second.
     */
    private static CamcorderProfile profile(int quality, int width, int height) {
        return ShadowCamcorderProfile.createProfile(30, quality, 2, 2, 12000000, 30, width, height,
                3, 96000, 48000, 2);
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /**
     * Camera.Size is an inner class of Camera, so building sizes needs the camera opened in setUp.
     * Its equals compares width and height, which the asserts rely on.
     */
    private List<Camera.Size> sizes(int... dims) {
        Camera.Size[] sizes = new Camera.Size[dims.length / 2];
        for (int i = 0; i < sizes.length; i++) sizes[i] = camera.new Size(dims[2 * i], dims[2 * i + 1]);
        return Arrays.asList(sizes);
    }

    @Before
    public void setUp() {
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        camera = Camera.open(0);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                profile(CamcorderProfile.QUALITY_HIGH, 1280, 720));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P,
                profile(CamcorderProfile.QUALITY_1080P, 1920, 1080));
    }

    @Test
    public void previewSizeIsTheLargestWithinTheArea() {
        CameraDetails details = new CameraDetails(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        // Devices list their sizes from the largest down, or from the smallest up.
        List<Camera.Size> down = sizes(1920, 1080, 1280, 720, 960, 720, 640, 480);
        // 1920x1080 exceeds HD_AREA, so the largest fitting size is 1280x720 whichever way the
        // list is ordered.
        assertEquals(camera.new Size(1280, 720), details.selectSize(HD_AREA, down));
        assertEquals(camera.new Size(1280, 720), details.selectSize(HD_AREA, sizes(640, 480, 1280, 720, 1920, 1080)));
        // With a 4:3 ratio, 960x720 (960 / 720 = 1.33) is the largest fitting size; 1280x720 is
        // ruled out by its shape.
        assertEquals(camera.new Size(960, 720), details.selectSize(HD_AREA, 4f / 3, down));
        // 320x240 is 76800 pixels, below even 640x480, so no size fits and null is returned.
        assertNull(details.selectSize(320 * 240, down));
    }

    @Test
    public void pictureSizesAreTheLargestAndTheFirstAtOrBelowTheHeight() {
        CameraDetails details = new CameraDetails(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        // picked[0] is the largest area in the list. picked[1] is 320x240, the first entry the
        // test expects at or below the QVGA height, ahead of 176x144.
        Camera.Size[] picked = details.selectSizes(Resolution.QVGA.height,
                sizes(640, 480, 1920, 1080, 320, 240, 176, 144));
        assertEquals(camera.new Size(1920, 1080), picked[0]);
        assertEquals(camera.new Size(320, 240), picked[1]);
    }

    @Test
    public void profileRules() {
        CameraDetails details = new CameraDetails(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        // The default profile records MPEG-4 at 60 frames per second or more.
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, details.getDefaultProfile().fileFormat);
        // Both registered profiles say 30, so the 60 comes from how getDefaultProfile builds its
        // result.
        assertEquals(60, details.getDefaultProfile().videoFrameRate);
        assertFalse(details.isProfileSelected());
        details.selectDefaultProfile();
        assertTrue(details.isDefaultProfile());
        // A manual frame size and a profile are exclusive.
        details.setFrameSize(854, 480);
        assertFalse(details.isProfileSelected());
        assertEquals(854, details.getFrameSize().getWidth());
        // With no 2160p profile and a 720p default, 1080p is chosen and gives the frame size.
        details.chooseProfile(sizes(1920, 1080));
        assertEquals(1080, details.getSelectedProfile().videoFrameHeight);
        assertEquals(1920, details.getFrameSize().getWidth());
        // No profile is registered for camera -1, so there is no default profile.
        assertNull(new CameraDetails(-1, info(0, 0)).getDefaultProfile());
    }

    @Test
    public void rotationRules() {
        CameraDetails back = new CameraDetails(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        back.setDisplayOrientation(0);
        // For the back camera the expected values are its 90 minus the rotation: index 0 gives 90,
        // and index 1 gives 90 - 90 = 0.
        assertEquals(90, back.getDisplayOrientation());
        back.setDisplayOrientation(1);
        assertEquals(0, back.getDisplayOrientation());
        // A rotation index outside 0..3 counts as 0.
        back.setDisplayOrientation(7);
        assertEquals(90, back.getDisplayOrientation());
        // Degrees are rounded to quarter turns: 100 counts as 90.
        back.setPictureRotation(100);
        // The rounded 90 plus the back sensor's 90 gives the expected 180.
        assertEquals(180, back.getPictureRotation());

        CameraDetails front = new CameraDetails(0, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        front.setDisplayOrientation(0);
        // For the front camera mounted at 270, index 0 is expected to give 360 - 270 = 90.
        assertEquals(90, front.getDisplayOrientation());
        front.setPictureRotation(90);
        // For the front camera, 270 minus 90 gives 180.
        assertEquals(180, front.getPictureRotation());
    }
}
