/*
 * Drives the main activity's command bar against the local camera and one CamsRig.Remote camera,
 * checking what each bar button does to the local presenter and tile and which string the remote
 * receives. setUp builds a phone rig, starts the activity, and keeps the first camera's presenter,
 * the local tile and a remote wrapper that every test shares. The remote side follows a fixed
 * order: a click, then remote.sent(1) checked for "5", "6" or "7", then remote.reply(...) fed
 * back, and only after that reply are the bar's buttons checked. Permission prompts, drag
 * selection, undo, small-screen controls and the switch button each get their own test.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.DragEvent;
import android.view.View;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The command bar over the local camera and one remote camera fed as its app would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CamsRig.JpegCamera.class)
public class CommandBarJobsTest {
    private MainActivity activity;
    /**
     * The presenter of the first entry in getCameras(); the tests treat it as the local camera and
     * read isRecording() from it.
     */
    private CameraContract local;
    private View localTile;
    private CamsRig.Remote remote;

    @Before
    public void setUp() throws Exception {
        // Runs before start() so the activity is started on the rig it sets up.
        CamsRig.phone();
        activity = CamsRig.start();
        local = activity.getCameras().get(0).getPresenter();
        localTile = activity.findViewById(R.id.camView);
        // Built after start() because it takes the started activity.
        remote = new CamsRig.Remote(activity);
    }

    private boolean enabled(int id) {
        // findViewById returns null for a view that is not in the hierarchy, so this throws for a
        // removed button; the tests call it only for buttons they expect to be present.
        return activity.findViewById(id).isEnabled();
    }

    @Test
    public void recordAllThenStopAll() throws Exception {
        CamsRig.click(activity, R.id.recAll);
        // Record-all starts the local camera at once, without waiting for the remote's reply, and
        // the local tile turns red.
        assertTrue(local.isRecording() && CamsRig.red(localTile));
        assertEquals("5", remote.sent(1));
        remote.reply(10);
        // Once the remote has replied, recAll has left the hierarchy; the stopRecAll click below
        // is what took its place.
        assertNull(activity.findViewById(R.id.recAll));
        assertFalse(enabled(R.id.recMult) || enabled(R.id.takePicMult));

        CamsRig.click(activity, R.id.stopRecAll);
        assertFalse(local.isRecording());
        assertEquals("6", remote.sent(1));
        remote.reply(11);
        assertNull(activity.findViewById(R.id.stopRecAll));
        // Stopping all puts every bar button back in an enabled state, so recording can start
        // again.
        assertTrue(enabled(R.id.recAll) && enabled(R.id.recMult) && enabled(R.id.takePicMult));
    }

    @Test
    public void recordChosenThenStopThose() throws Exception {
        CamsRig.click(activity, R.id.recMult);
        // The first recMult click only enters selection mode; a tap on a tile then chooses it, and
        // the second click acts on the choice.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectionMode).getVisibility());
        remote.tile().performClick();
        CamsRig.click(activity, R.id.recMult);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.selectionMode).getVisibility());
        assertEquals("5", remote.sent(1));
        remote.reply(10);
        // Only the remote tile was chosen, so the local camera stays idle.
        assertFalse(local.isRecording());

        CamsRig.click(activity, R.id.stopRecMult);
        assertEquals("6", remote.sent(1));
        remote.reply(11);
        // recMult is back in place of stopRecMult once the remote has replied to the stop.
        assertNotNull(activity.findViewById(R.id.recMult));
        assertTrue(enabled(R.id.recAll) && enabled(R.id.takePicMult));
    }

    /** The platform's drag over the window: started, the finger over each tile, ended. */
    private void drag(View... tiles) {
        // Events go to the decor view so they pass down the activity's whole view tree, as the
        // platform's would.
        View window = activity.getWindow().getDecorView();
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        for (View tile : tiles) {
            int[] at = new int[2];
            tile.getLocationInWindow(at);
            // Each location is the tile's centre in window coordinates: a tile at (0, 300) sized
            // 400 by 200 gives (200, 400).
            window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION)
                    .setX(at[0] + tile.getWidth() / 2f).setY(at[1] + tile.getHeight() / 2f).build());
        }
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
    }

    @Test
    public void aDragChoosesTheTilesItCrosses() throws Exception {
        CamsRig.click(activity, R.id.recMult);
        // The long click must be consumed for the following drag to act as a selection drag.
        assertTrue(localTile.performLongClick());
        drag(localTile, remote.tile());
        CamsRig.click(activity, R.id.recMult);
        // Both tiles crossed by the drag were chosen, so both cameras start.
        assertTrue(local.isRecording());
        assertEquals("5", remote.sent(1));
    }

    @Test
    public void undoLeavesSelectionModeWithoutRecording() throws Exception {
        CamsRig.click(activity, R.id.recMult);
        localTile.performClick();
        CamsRig.click(activity, R.id.undoSelections);
        // Undo leaves selection mode, starts nothing, and re-enables the other bar buttons.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.selectionMode).getVisibility());
        assertFalse(local.isRecording());
        assertTrue(enabled(R.id.recAll) && enabled(R.id.takePicMult));
        // The tile's own controls are back.
        CamsRig.click(activity, R.id.camView);
        assertNotNull(activity.findViewById(R.id.record));
    }

    /** On a small screen the grid shows only the camera row: a tap closes the last tile's controls. */
    @Test
    @Config(qualifiers = "w200dp-h250dp")
    public void aTapClosesTheControlsOfTheLastTileShown() throws Exception {
        // The remote tile's controls are added to and removed from this parent, so their presence
        // is checked there.
        View remoteFrame = (View) remote.tile().getParent();
        remote.tile().performClick();
        // A tap on another tile closes the open controls of the remote tile.
        localTile.performClick();
        assertNull(remoteFrame.findViewById(R.id.camControl));
        remote.tile().performClick();
        assertNotNull(remoteFrame.findViewById(R.id.camControl));
        // A second tap on the same tile toggles its controls off again.
        remote.tile().performClick();
        assertNull(remoteFrame.findViewById(R.id.camControl));
    }

    /** A choice that started nothing (the camera was recording) must not start it later. */
    @Test
    public void anEarlierChoiceThatStartedNothingIsForgotten() throws Exception {
        CamsRig.click(activity, R.id.camView);
        // The local camera is recording from its own controls before selection begins.
        CamsRig.click(activity, R.id.record);
        CamsRig.click(activity, R.id.recMult);
        localTile.performClick();
        CamsRig.click(activity, R.id.recMult);
        // Choosing an already recording camera starts nothing, so the bar keeps recMult rather
        // than showing stopRecMult.
        assertNotNull(activity.findViewById(R.id.recMult));
        CamsRig.click(activity, R.id.stopRecord);

        CamsRig.click(activity, R.id.recMult);
        remote.tile().performClick();
        CamsRig.click(activity, R.id.recMult);
        assertEquals("5", remote.sent(1));
        // The local choice from the first round must not carry over into this one.
        assertFalse(local.isRecording());
        assertFalse(CamsRig.red(localTile));
    }

    @Test
    public void withNothingChosenNothingStarts() throws Exception {
        CamsRig.click(activity, R.id.recMult);
        // Confirming with no tile chosen starts nothing, sends nothing, and leaves all three
        // buttons enabled.
        CamsRig.click(activity, R.id.recMult);
        assertFalse(local.isRecording() || remote.camera.isRecording());
        assertEquals("", remote.sent(1));
        assertTrue(enabled(R.id.recAll) && enabled(R.id.recMult) && enabled(R.id.takePicMult));
    }

    @Test
    public void picturesOnChosenCameras() throws Exception {
        CamsRig.pictureOn(activity, localTile, remote.tile());
        // The remote gets "7" while the local camera's picture is saved and then scanned.
        assertEquals("7", remote.sent(1));
        CamsRig.until(() -> CamsRig.MediaProvider.scanned.size() == 1);
        assertEquals(1, CamsRig.media(Environment.DIRECTORY_PICTURES).listFiles().length);
        assertTrue(enabled(R.id.recAll) && enabled(R.id.recMult));
    }

    @Test
    public void aRecordingCameraGetsItsToastInsteadOfAPicture() throws Exception {
        remote.tile().performClick();
        ((View) remote.tile().getParent()).findViewById(R.id.record).performClick();
        assertEquals("5", remote.sent(1));
        remote.reply(10);
        CamsRig.pictureOn(activity, localTile, remote.tile());
        // The recording remote is refused with a toast and gets no command, while the local
        // picture still goes through.
        assertEquals(activity.getString(R.string.pic_in_rec_unsupported_message), ShadowToast.getTextOfLatestToast());
        assertEquals("", remote.sent(1));
        CamsRig.until(() -> CamsRig.MediaProvider.scanned.size() == 1);
    }

    /** A new user answers the prompt each bar button shows before it acts. */
    @Test
    public void eachButtonAsksANewUserForItsPermissionsFirst() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        ShadowApplication app = shadowOf(activity.getApplication());
        // Denied before each click, so the button's permission request is shown instead of its
        // action.
        app.denyPermissions(storage);
        CamsRig.click(activity, R.id.recAll);
        assertFalse(local.isRecording());
        app.grantPermissions(storage);
        // Record-all's request is expected under code 2; record-chosen uses 3 and picture-chosen 4
        // below.
        answer(2, storage);
        assertTrue(local.isRecording());
        assertEquals("5", remote.sent(1));
        remote.reply(10);
        CamsRig.click(activity, R.id.stopRecAll);
        assertEquals("6", remote.sent(1));
        remote.reply(11);

        app.denyPermissions(storage);
        CamsRig.click(activity, R.id.recMult);
        remote.tile().performClick();
        CamsRig.click(activity, R.id.recMult);
        app.grantPermissions(storage);
        answer(3, storage);
        assertEquals("5", remote.sent(1));
        remote.reply(10);
        CamsRig.click(activity, R.id.stopRecMult);
        assertEquals("6", remote.sent(1));
        remote.reply(11);

        app.denyPermissions(storage);
        CamsRig.click(activity, R.id.takePicMult);
        remote.tile().performClick();
        CamsRig.click(activity, R.id.takePicMult);
        // Nothing reaches the remote until the permissions are answered.
        assertEquals("", remote.sent(1));
        app.grantPermissions(storage);
        answer(4, storage);
        assertEquals("7", remote.sent(1));
    }

    private void answer(int requestCode, String[] permissions) {
        // Checks the pending prompt is the expected button's before answering it; the zero-filled
        // array reads as every permission granted, since PERMISSION_GRANTED is 0.
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
        // Lets the work started by the answer run before the caller asserts.
        CamsRig.idle();
    }

    /** The switch button on either tile moves the one recording to its camera. */
    @Test
    public void switchMovesTheRecordingBetweenCameras() throws Exception {
        CamsRig.click(activity, R.id.camView);
        // The local camera records, so it is the one recording the switch can move.
        CamsRig.click(activity, R.id.record);
        remote.tile().performClick();
        ((View) remote.tile().getParent()).findViewById(R.id.switchRecord).performClick();
        CamsRig.idle();
        // Switching on the remote tile stops the local recording and starts the remote with "5".
        assertFalse(local.isRecording());
        assertEquals("5", remote.sent(1));
        remote.reply(10);

        localTile.performClick();
        CamsRig.click(activity, R.id.switchRecord);
        // Switching back from the local tile stops the remote with "6", and after its reply the
        // local camera records again.
        assertEquals("6", remote.sent(1));
        remote.reply(11);
        assertTrue(local.isRecording());
    }
}
