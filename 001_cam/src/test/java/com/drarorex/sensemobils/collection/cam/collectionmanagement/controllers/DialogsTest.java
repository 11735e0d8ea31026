/*
 * Runs MainActivity under Robolectric and drives its dialogs as a user would, through the options
 * menu, buttons and the back key. Without ads, the help and message dialogs are AlertDialogs.
 * After AdManager.initAds sees a trial package name, they become full-screen layouts with a banner
 * holder, a title and a body. The auto-link and choice dialogs are checked for their text, links,
 * cancelability and the moment their listeners run. Every close is checked only after the main
 * looper has been idled.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui.DialogClickListener;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui.DialogUtils;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dialogs of the started camera app: this app's package gives the alert dialogs, a trial
 * package the full-screen ones with a banner.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // The camera, audio and storage permissions are granted before the activity is built, so
        // none of them is missing when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Camera 0 and a 720p QUALITY_HIGH profile give the activity a camera and a recording
        // profile to open while it is set up.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 1280, 720, 3, 96000, 48000, 2));
        // setup runs the activity through create, start and resume, so its action bar and window
        // exist for the menu.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The activity's own menu in the action bar, its help item picked as the platform does. */
    private Dialog openHelpFromMenu() {
        assertNotNull(activity.getActionBar());
        // PopupMenu only supplies an empty Menu; onCreatePanelMenu fills it from the activity, as
        // the platform would for the options panel.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_help));
        // Picking the item may post its work, so the main looper is drained before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Dismissal can be posted as well, so a dialog counts as closed only after the looper is idle.
     */
    private static void idleThenAssertClosed(Dialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void helpFromTheMenuIsAnAlertDialogClosedByReturnOrBack() {
        // Ads start disabled for this app's own package, which gives the AlertDialog form.
        assertTrue(AdManager.isAdsDisabled());
        AlertDialog dialog = (AlertDialog) openHelpFromMenu();
        assertEquals(activity.getString(R.string.action_help), shadowOf(dialog).getTitle().toString());
        // In this form the help text is the dialog's whole custom view, a single TextView.
        TextView help = (TextView) shadowOf(dialog).getView();
        assertEquals(activity.getString(R.string.help_text), help.getText().toString());
        // The negative button is the return action. After it, the same menu path must open a fresh
        // dialog that the back key closes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleThenAssertClosed(dialog);

        Dialog again = openHelpFromMenu();
        again.onBackPressed();
        idleThenAssertClosed(again);
    }

    @Test
    public void trialPackageGivesTheFullScreenHelpWithABanner() {
        // Only the package name is overridden; everything else comes from the activity.
        AdManager.initAds(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.drarorex.sensemobils.collection.cam.trial";
            }
        });
        Dialog dialog = openHelpFromMenu();
        // After initAds sees a trial package name, the same menu item gives a plain Dialog, not an
        // AlertDialog.
        assertFalse(dialog instanceof AlertDialog);
        assertEquals(activity.getString(R.string.action_help),
                ((TextView) dialog.findViewById(R.id.adDialogTitle)).getText().toString());
        // The banner is the first child of bannerAdHolder, and its own first child is a TextView
        // reading "Ad".
        AdView banner = (AdView) ((ViewGroup) dialog.findViewById(R.id.bannerAdHolder)).getChildAt(0);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        TextView help = (TextView) ((ViewGroup) dialog.findViewById(R.id.bodyPlaceHolder)).getChildAt(0);
        assertEquals(activity.getString(R.string.help_text), help.getText().toString());
        // dialogExit is the full-screen dialog's own close control.
        dialog.findViewById(R.id.dialogExit).performClick();
        idleThenAssertClosed(dialog);

        // A message shown while ads are on uses the same full-screen form, with its text in the
        // message view.
        DialogUtils.showMessage(activity, R.string.app_name, R.string.camera_error_message);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.camera_error_message),
                ((TextView) message.findViewById(R.id.message)).getText().toString());
        message.onBackPressed();
        idleThenAssertClosed(message);
    }

    @Test
    public void messageShowsItsTextAndReturnCloses() {
        DialogUtils.showMessage(activity, R.string.app_name, R.string.camera_error_message);
        // This test expects the AlertDialog form, whose message is the given string.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.camera_error_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleThenAssertClosed(dialog);
    }

    @Test
    public void autoLinkShowsTheUrlAsALinkAndBackCloses() {
        DialogUtils.showAutoLink(activity, R.string.app_name, "https://example.com/help");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView link = dialog.findViewById(R.id.autoLinkText);
        assertEquals("https://example.com/help", link.getText().toString());
        // One URL span means the text was turned into a single link, not just shown as text.
        assertEquals(1, link.getUrls().length);
        dialog.onBackPressed();
        idleThenAssertClosed(dialog);
    }

    /** Each button runs its listener while the dialog still shows, then closes it; back does not. */
    @Test
    public void choiceIsNotCancelableAndEachButtonRunsItsListenerThenCloses() {
        // seen[i] records whether the dialog was still showing when listener i ran.
        final boolean[] seen = new boolean[2];
        DialogClickListener[] listeners = new DialogClickListener[2];
        for (int i = 0; i < 2; i++) {
            final int index = i;
            listeners[i] = new DialogClickListener() {
                @Override
                public void onDialogClick(DialogInterface dialog, int which) {
                    seen[index] = ((Dialog) dialog).isShowing();
                }
            };
        }
        // texts[1] must be the message and texts[2 + i] the label of buttons[i], which runs
        // listeners[i]; texts[0] is not checked.
        int[] texts = {R.string.app_name, R.string.camera_error_message, R.string.action_help, R.string.return_desc};
        int[] buttons = {R.id.dialogPositive, R.id.dialogNegative};
        for (int i = 0; i < 2; i++) {
            // A new dialog is shown for each button, so each button is tested on a fresh dialog.
            DialogUtils.showChoice(activity, texts, listeners);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.camera_error_message),
                    ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
            // The back key must leave the choice open; only a button closes it.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            TextView button = dialog.findViewById(buttons[i]);
            assertEquals(activity.getString(texts[2 + i]), button.getText().toString());
            button.performClick();
            assertTrue(seen[i]);
            idleThenAssertClosed(dialog);
        }
    }
}
