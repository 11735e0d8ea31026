/*
 * Exercises the local camera's own jobs from its tile in MainActivity under Robolectric: preview
 * start, recording and stopping with media scanning, failures at start or at the video file,
 * running out of space, flash, sound, pictures, switching and the gallery. Recording is judged by
 * two sources that must agree: the MediaRecorder shadow read through the "recorder" field of
 * activity.getValue(), and that same value's CameraContract.isRecording(). FailingRecorder shadows
 * MediaRecorder.start() so one test can make it throw; its flag is static and setUp clears it
 * along with setting up the rig. Each test starts its own activity, most through CamsRig.start().
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The local camera's jobs, each from its tile in a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CamsRig.JpegCamera.class)
public class LocalCameraJobsTest {
    /**
     * Assigned in each test rather than in setUp, since one test builds the activity without the
     * rig's start.
     */
    private MainActivity activity;

    /** A recorder that fails to start while {@code fail} is set, as a device's may. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Static, so shared by every shadow instance and carried across tests unless setUp clears
         * it.
         */
        static boolean fail;

        @Implementation
        protected void start() {
            if (fail) {
                // Thrown before super.start(), so the shadow never enters its recording state.
                throw new IllegalStateException("start failed");
            }
            super.start();
        }
    }

    @Before
    public void setUp() {
        CamsRig.phone();
        FailingRecorder.fail = false;
    }

    private MediaRecorder recorder() {
        // Reads the private field named "recorder" from activity.getValue() by reflection;
        // renaming that field breaks every test that uses this helper.
        return ReflectionHelpers.getField(activity.getValue(), "recorder");
    }

    private boolean recording() {
        // Both must hold, so a presenter claiming to record over an idle recorder, or the reverse,
        // counts as not recording.
        return shadowOf(recorder()).getState() == ShadowMediaRecorder.STATE_RECORDING
                && ((CameraContract) activity.getValue()).isRecording();
    }

    private void record() {
        // The first click opens the tile's controls; record is only in the hierarchy after it.
        CamsRig.click(activity, R.id.camView);
        CamsRig.click(activity, R.id.record);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void previewStartsOnceTheActivityStartedAndTheSurfaceExists() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After setup() but before any surface exists no camera is open, so the camera opens only
        // once the surface is created.
        assertNull(CamsRig.camera(activity));
        CamsRig.createSurface(activity);
        assertTrue(shadowOf(CamsRig.camera(activity)).isPreviewing());
    }

    @Test
    public void withoutABackCameraAToastShowsAndTheActivityFinishes() throws Exception {
        // With no camera info registered, the start finds no back camera.
        ShadowCamera.clearCameraInfo();
        activity = CamsRig.start();
        assertEquals(activity.getString(R.string.camera_error_message), toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordThenStopWritesAndScansTheVideo() throws Exception {
        activity = CamsRig.start();
        record();
        assertTrue(recording());
        // the profile's size, given to the camera once it opened
        assertEquals(1280, shadowOf(recorder()).getVideoWidth());
        assertEquals(720, shadowOf(recorder()).getVideoHeight());
        View frame = activity.findViewById(R.id.camViewFrame);
        // The tile's frame is red while recording and transparent once stopped.
        assertEquals(Color.RED, ((ColorDrawable) frame.getBackground()).getColor());
        File[] videos = CamsRig.media(Environment.DIRECTORY_MOVIES).listFiles();
        // The file exists as soon as recording starts; its name is CVID_ with an eight and a six
        // digit group, for example CVID_12345678_123456.mp4.
        assertTrue(videos[0].getName().matches("CVID_\\d{8}_\\d{6}\\.mp4"));

        activity.findViewById(R.id.stopRecord).performClick();
        // The saving indicator appears at once, and the test waits for it to leave.
        assertNotNull(activity.findViewById(R.id.savingVideo));
        CamsRig.until(() -> activity.findViewById(R.id.savingVideo) == null);
        assertFalse(recording());
        assertNotNull(activity.findViewById(R.id.record));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) frame.getBackground()).getColor());
        // The scanned path is the very file listed while recording.
        assertEquals(videos[0].getPath(), CamsRig.MediaProvider.scanned.get(0));
    }

    /** The first scan's 500 ms fallback does not end a second one started within that time. */
    @Test
    public void aSecondVideoStoppedSoonAfterTheFirstIsScannedToo() throws Exception {
        activity = CamsRig.start();
        // The test takes the looper of the platform's background thread as the scanner's and steps
        // it by hand.
        Looper scanner = ((Handler) ReflectionHelpers.callStaticMethod(
                Class.forName("com.android.internal.os.BackgroundThread"), "getHandler")).getLooper();
        record();
        // The clicks run at once, without idling the main looper, so the clock stays put.
        activity.findViewById(R.id.stopRecord).performClick();
        // Calling the first stop time t, idling the scanner here runs the first scan's queued
        // work.
        shadowOf(scanner).idle();
        // The second recording starts at t + 100 ms.
        ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS);
        activity.findViewById(R.id.record).performClick();
        // Pausing holds the second scan's work until the first scan's fallback has passed.
        shadowOf(scanner).pause();
        activity.findViewById(R.id.stopRecord).performClick();
        // Past the first scan's fallback, short of the second's, one task at a time: idling for a
        // time would run on to the end of the saving icon's 600 ms pulse.
        long end = SystemClock.uptimeMillis() + 450;
        // The cap of 100 tasks ends the loop even if the clock never reaches end.
        for (int i = 0; i < 100 && SystemClock.uptimeMillis() < end; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        shadowOf(scanner).unPause();
        shadowOf(scanner).idle();
        // Both videos reach the scanned list, so the first fallback did not cut the second scan
        // short.
        assertEquals(2, CamsRig.MediaProvider.scanned.size());
    }

    /** A start that fails at a size which recorded before shows its toast and can be retried. */
    @Test
    @Config(shadows = {CamsRig.JpegCamera.class, FailingRecorder.class})
    public void aFailedStartAtASizeThatRecordedBeforeCanBeRetried() throws Exception {
        activity = CamsRig.start();
        record();
        // The first round records and stops, so this size is known to have worked.
        CamsRig.click(activity, R.id.stopRecord);
        FailingRecorder.fail = true;
        CamsRig.click(activity, R.id.record);
        // The failed start shows cannot_rec_message and leaves nothing recording.
        assertEquals(activity.getString(R.string.cannot_rec_message), toast());
        assertFalse(recording());
        FailingRecorder.fail = false;
        // With the flag cleared, the same button starts recording again.
        CamsRig.click(activity, R.id.record);
        assertTrue(recording());
    }

    /** A camera that takes video snapshots and lists no antibanding modes records too. */
    @Test
    public void aSnapshotCameraWithoutAntibandingRecords() throws Exception {
        activity = CamsRig.start();
        Camera.Parameters parameters = CamsRig.camera(activity).getParameters();
        // Marks the camera as taking video snapshots through its parameter string before
        // recording.
        parameters.set("video-snapshot-supported", "true");
        CamsRig.camera(activity).setParameters(parameters);
        record();
        assertTrue(recording());
    }

    @Test
    public void runningOutOfSpaceStopsTheRecordingWithItsToast() throws Exception {
        activity = CamsRig.start();
        record();
        MediaRecorder recorder = recorder();
        // Calls the recorder's registered info listener directly with the max file size event, as
        // the platform would when space runs out.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        CamsRig.until(() -> CamsRig.MediaProvider.scanned.size() == 1);
        assertFalse(recording());
        assertEquals(activity.getString(R.string.ext_space_low_local_message), toast());
        // The recording is stopped, the video scanned and the record button back.
        assertNotNull(activity.findViewById(R.id.record));
    }

    @Test
    public void flashCyclesOffAutoOnAndIsUsedAtRecordAndPicture() throws Exception {
        activity = CamsRig.start();
        CamsRig.click(activity, R.id.camView);
        // Tapping flashOff switches to auto, which is the mode the camera has when recording
        // starts.
        CamsRig.click(activity, R.id.flashOff);
        CamsRig.click(activity, R.id.record);
        assertEquals("auto", CamsRig.camera(activity).getParameters().getFlashMode());
        CamsRig.click(activity, R.id.stopRecord);
        CamsRig.click(activity, R.id.flashAuto);
        // After flashAuto the mode is on, and that is the mode the camera had at the picture.
        CamsRig.pictureOn(activity, activity.findViewById(R.id.camView));
        assertEquals("on", CamsRig.JpegCamera.flashAtPicture);
        CamsRig.click(activity, R.id.flashOn);
        // Tapping flashOn wraps the cycle back to off.
        assertNotNull(activity.findViewById(R.id.flashOff));
    }

    @Test
    public void soundAndExpandButtonsSwapAndShowTheirToasts() throws Exception {
        activity = CamsRig.start();
        CamsRig.click(activity, R.id.camView);
        CamsRig.click(activity, R.id.soundOn);
        // Each sound button shows the toast of the state it switches to and gives way to the other
        // button.
        assertEquals("sound off", toast());
        CamsRig.click(activity, R.id.soundOff);
        assertEquals("sound on", toast());
        CamsRig.click(activity, R.id.expand);
        assertEquals("expand", toast());
    }

    @Test
    public void pictureIsSavedWithTheMarkAndThePreviewGoesOn() throws Exception {
        activity = CamsRig.start();
        CamsRig.pictureOn(activity, activity.findViewById(R.id.camView));
        CamsRig.until(() -> CamsRig.MediaProvider.scanned.size() == 1);
        File picture = CamsRig.media(Environment.DIRECTORY_PICTURES).listFiles()[0];
        assertTrue(picture.getName().matches("CPIC_\\d{8}_\\d{6}\\.jpeg"));
        assertEquals(picture.getPath(), CamsRig.MediaProvider.scanned.get(0));
        // The saving thread leaves no descriptor open on the picture.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(picture.getCanonicalPath(), fd.getCanonicalPath());
        }
        // The blue picture with the orange mark near its lower right corner.
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        // (20, 20) lies in the blue picture area, far from the mark.
        assertTrue(Color.blue(saved.getPixel(20, 20)) > 200 && Color.red(saved.getPixel(20, 20)) < 50);
        // (464, 464) lies near the lower right corner, where the mark's orange has strong red and
        // little blue.
        assertTrue(Color.red(saved.getPixel(464, 464)) > 150 && Color.blue(saved.getPixel(464, 464)) < 100);
        // The preview is running again after the picture.
        assertTrue(shadowOf(CamsRig.camera(activity)).isPreviewing());
    }

    @Test
    public void pictureWithoutPictureDirectoryKeepsThePreview() throws Exception {
        activity = CamsRig.start();
        // Unmounting makes the picture directory unavailable before the picture is taken.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CamsRig.pictureOn(activity, activity.findViewById(R.id.camView));
        assertTrue(toast().startsWith(activity.getString(R.string.media_dir_setup_error_message_1)));
        // The failure toast shows, and the preview still runs.
        assertTrue(shadowOf(CamsRig.camera(activity)).isPreviewing());
    }

    @Test
    public void switchHereWorksOnlyWithOneOtherCameraRecording() throws Exception {
        activity = CamsRig.start();
        CamsRig.click(activity, R.id.camView);
        CamsRig.click(activity, R.id.switchRecord);
        // With no other camera recording, switch only shows its message.
        assertEquals(activity.getString(R.string.switch_record_message), toast());
        CamsRig.click(activity, R.id.record);
        CamsRig.click(activity, R.id.switchRecord);
        // With the local camera recording, switching onto it keeps the recording running.
        assertTrue(recording());
    }

    @Test
    public void galleryButtonOpensTheRecordedVideos() throws Exception {
        activity = CamsRig.start();
        CamsRig.click(activity, R.id.goToGallery);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The intent views the platform's external video collection.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, started.getData());
    }

    /** Record-all while the storage is away, then the code-5 retry once it is back. */
    @Test
    public void withoutVideoDirectoryRecordingCanBeRetried() throws Exception {
        activity = CamsRig.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CamsRig.click(activity, R.id.recAll);
        // Record-all's local start fails while storage is unmounted, with the directory toast.
        assertTrue(toast().startsWith(activity.getString(R.string.media_dir_setup_error_message_1)));
        assertFalse(recording());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Feeds the code-5 result directly; the 0 in the results array is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(5, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {0});
        CamsRig.idle();
        // With storage back, that result alone starts the local recording.
        assertTrue(recording());
    }

    @Test
    public void whenTheVideoFileCannotBeOpenedAToastShowsAndRecordingCanBeRetried() throws Exception {
        activity = CamsRig.start();
        File movies = CamsRig.media(Environment.DIRECTORY_MOVIES);
        // A plain file takes the Movies directory's place, so the video file cannot be created
        // under it; createNewFile must succeed, showing nothing was there before.
        movies.getParentFile().mkdirs();
        assertTrue(movies.createNewFile());
        record();
        assertEquals(activity.getString(R.string.cannot_rec_message), toast());
        assertFalse(recording());
        // The failure leaves the preview running.
        assertTrue(shadowOf(CamsRig.camera(activity)).isPreviewing());
        // Removing the file lets the next record create the directory and start.
        movies.delete();
        CamsRig.click(activity, R.id.record);
        assertTrue(recording());
    }
}
