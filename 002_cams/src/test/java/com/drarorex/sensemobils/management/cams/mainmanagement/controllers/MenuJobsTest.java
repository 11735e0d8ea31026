/*
 * Robolectric tests that start MainActivity with the camera permission, one back camera and one
 * high-quality camcorder profile, then work its menu, help dialog, share hint, purchase notices,
 * ads, boot receiver and Bluetooth app sharing. Delayed work that the app posts runs only when a
 * test calls idle, which moves the looper clock by a chosen time, so the timing asserts rest on
 * it. Ads come from the stub ads SDK, whose loads finish on the next looper turn with a fixed ad
 * headed Ad. AdsManager holds its state in static fields, and countDraws replaces its random
 * source so interstitial picks can be counted.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.DeviceAdController;
import com.drarorex.sensemobils.management.cams.trial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Random;

/** The jobs of the toolbar menu, the help tile, sharing, ads and the broadcast receiver, run from the started app. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Granted before the activity is built, so the permission already holds when onCreate
        // runs.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // One back-facing camera registered under id 0, the same camera id the profile below is
        // added for.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Read by argument position: 30 s, 1280x720 video at 30 fps and 12 Mbit/s, and stereo
        // audio at 48 kHz and 96 kbit/s.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 1280, 720, 3, 96000, 48000, 2));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // 100 ms of looper time lets the work posted during startup, such as the stub ad loads,
        // run before a test begins.
        idle(100);
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the activity, so the lifecycle is not driven
        // past destroy a second time.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private void idle(long ms) {
        // Runs every task due within ms, in time order, while advancing the clock; idle(0) runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int id) {
        // The activity must report the item as handled; idle(0) then runs whatever the handler
        // posted.
        assertTrue(activity.onOptionsItemSelected(menu().findItem(id)));
        idle(0);
    }

    /** nextInt(10) counts 0..9, so 0, 1 and 2 of every ten draws pick the interstitial. */
    private static void countDraws() throws Exception {
        Field f = AdsManager.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random() {
            int n;
            // Other bounds always give 0, and n keeps counting across calls, so ten calls draw 0
            // to 9 once each.
            @Override public int nextInt(int bound) { return bound == 10 ? n++ % 10 : 0; }
        });
    }

    @Test
    public void helpTileOpensItsDialogAndMailFallsBackToAToast() {
        activity.findViewById(R.id.deviceHelpButton).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.emailUs).performClick();
        assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        // From here on, startActivity throws when no app resolves the intent, so the second click
        // takes the toast fallback.
        shadowOf(app).checkActivities(true);
        help.findViewById(R.id.emailUs).performClick();
        assertEquals(activity.getString(R.string.email_us_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpMenuShowsTheSevenSectionsUnderABanner() {
        select(R.id.action_help);
        Dialog help = ShadowDialog.getLatestDialog();
        ExpandableListView list = help.findViewById(R.id.helpListView);
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, ((ViewGroup) help.findViewById(R.id.bannerAdHolder)).getChildCount());
    }

    @Test
    public void orientationSetsColumnsMarginsAndTheHideBarsItem() {
        GridView grid = activity.findViewById(R.id.gridView);
        View recAll = activity.findViewById(R.id.recAll);
        assertEquals(2, grid.getNumColumns());
        assertFalse(menu().findItem(R.id.action_hide_bars).isVisible());
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // grid and recAll were found before the change, so the checks below read those same views
        // after it.
        controller.configurationChange(land);
        idle(100);
        assertEquals(3, grid.getNumColumns());
        assertTrue(menu().findItem(R.id.action_hide_bars).isVisible());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.command_margin_land),
                ((ViewGroup.MarginLayoutParams) recAll.getLayoutParams()).leftMargin);

        select(R.id.action_hide_bars);
        View showBars = activity.findViewById(R.id.showBarsButton);
        assertFalse(activity.getActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, showBars.getVisibility());
        showBars.performClick();
        // 500 ms lets any delayed restore work run before the checks.
        idle(500);
        assertEquals(View.GONE, showBars.getVisibility());
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void shareHintLongPressesAfter60sThenEvery30sUntilShared() {
        int[] presses = {0};
        // Returns true on every press and counts it; the hint shows as a long press on the share
        // action.
        activity.findViewById(R.id.action_share_app).setOnLongClickListener(v -> ++presses[0] > 0);
        // Timeline: nothing at 59 s, the first press at 60 s and the second at 90 s.
        idle(59_000);
        assertEquals(0, presses[0]);
        idle(1_000);
        assertEquals(1, presses[0]);
        idle(30_000);
        assertEquals(2, presses[0]);
        // Sharing opens a chooser and ends the hint: another 90 s, which would bring three more
        // presses at 120, 150 and 180 s, add none.
        select(R.id.action_share_app);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        idle(90_000);
        assertEquals(2, presses[0]);
    }

    @Test
    public void purchasedFeaturesShowTheLockedNoticeWithNothingToBuy() {
        for (int id : new int[] {R.id.action_no_ads, R.id.action_res_settings}) {
            select(id);
            Dialog notice = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.ads_purchase_app_rationale),
                    ((TextView) notice.findViewById(R.id.dialogSecondMessage)).getText().toString());
            assertEquals(View.GONE, notice.findViewById(R.id.dialogAction).getVisibility());
            notice.findViewById(R.id.dialogExit).performClick();
            assertFalse(notice.isShowing());
        }
        // Nothing was bought: ads stay on, the no-ads item stays unchecked and no purchase screen
        // was started.
        assertFalse(AdsManager.noAds);
        assertFalse(menu().findItem(R.id.action_no_ads).isChecked());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void trialShowsTheBannerAndTwoNativeAdTilesAndAClickedAdMakesWayForANewOne() {
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.bannerAdHolder)).getChildCount());
        GridView grid = activity.findViewById(R.id.gridView);
        DeviceAdController tile = null;
        int tiles = 0;
        // Counts the ad tiles among the adapter's items, keeping the last one found.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().getItem(i) instanceof DeviceAdController) {
                tiles++;
                tile = (DeviceAdController) grid.getAdapter().getItem(i);
            }
        assertEquals(2, tiles);
        // Binds the view at the last position and lets the stub loader's posted ad arrive; this
        // expects that position to hold the last ad tile found above.
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
        idle(0);
        ViewGroup holder = tile.getView().findViewById(R.id.adHolder);
        View ad = holder.getChildAt(0);
        assertEquals("Ad", ((TextView) ad.findViewById(R.id.adHeadline)).getText().toString());
        // The headline is a registered ad asset, so the click reports onAdLeftApplication, and a
        // new ad view must take the old one's place.
        ad.findViewById(R.id.adHeadline).performClick();
        idle(0);
        assertNotSame(ad, holder.getChildAt(0));
    }

    @Test
    public void nativeAdsRefreshEveryMinuteUntilTheActivityIsDestroyed() {
        GridView grid = activity.findViewById(R.id.gridView);
        DeviceAdController tile = (DeviceAdController) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1);
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
        idle(0);
        ViewGroup holder = tile.getView().findViewById(R.id.adHolder);
        View ad = holder.getChildAt(0);
        idle(60_000);
        assertNotSame(ad, holder.getChildAt(0));
        ad = holder.getChildAt(0);
        // After destroy, two minutes that would bring two refreshes leave the last ad in place, so
        // the refresh stopped.
        controller.pause().stop().destroy();
        idle(120_000);
        assertSame(ad, holder.getChildAt(0));
    }

    @Test
    public void interstitialShowsThreeTimesInTenDraws() throws Exception {
        // Draws run 0 to 9 in order; only draws 0, 1 and 2 pick the ad, so three of ten show.
        countDraws();
        int shown = 0;
        for (int i = 0; i < 10; i++) {
            AdsManager.showInterstitial(activity);
            if (AdsManager.consumeInterstitialFlag()) shown++;
            // idle(0) lets the stub reload set loaded again before the next call, so no pick falls
            // back to the exit dialog.
            idle(0);
        }
        assertEquals(3, shown);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void exitDialogStandsInForAnUnloadedInterstitialAndExits() throws Exception {
        countDraws();
        AdsManager.showInterstitial(activity);
        // Draw 0 picks the interstitial and the loaded ad shows.
        assertTrue(AdsManager.consumeInterstitialFlag());
        // The next ad is still loading.
        AdsManager.showInterstitial(activity);
        // Draw 1 also picks it, but with no idle the reload has not finished, so the exit dialog
        // shows instead and no ad counts.
        assertFalse(AdsManager.consumeInterstitialFlag());
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_title),
                ((TextView) exit.findViewById(R.id.dialogTitle)).getText().toString());
        exit.findViewById(R.id.dialogAction).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootBroadcastStartsTheNotificationsServiceInTheForeground() {
        // setPackage keeps the query to this app's own receivers.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        assertEquals(OnBroadcastServicesStarter.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        // onReceive is called directly; the query above only checks that the manifest routes the
        // broadcast to this receiver.
        new OnBroadcastServicesStarter().onReceive(app, boot);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GlobalNotificationsService.class.getName(), started.getComponent().getClassName());
        // A service built from the started intent; startCommand passes flags 0 and start id 1.
        ServiceController<GlobalNotificationsService> service =
                Robolectric.buildService(GlobalNotificationsService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void givingTheCameraAppSharesTheApkThatTheReceiverCanRead() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter whose one bonded device is named Phone, so the device dialog has one
        // row.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(phone).setName("Phone");
        shadowOf(adapter).setBondedDevices(Collections.singleton(phone));
        activity.findViewById(R.id.addDeviceButton).performClick();
        idle(0);
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.bluetoothView);
        // Makes the list build its rows so that the click at position 0 finds Phone.
        shadowOf(devices).populateItems();
        shadowOf(devices).performItemClick(0);
        idle(0);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getFileProviderAuthority(), uri.getAuthority());
        byte[] expected, read;
        // Reading through the content resolver goes through the provider's openFile, so the bytes
        // compared are what a receiving app would get.
        try (InputStream raw = activity.getResources().openRawResource(R.raw.appserver);
             InputStream in = app.getContentResolver().openInputStream(uri)) {
            expected = raw.readAllBytes();
            read = in.readAllBytes();
        }
        // A non-empty resource, so two empty reads cannot pass the equality check.
        assertTrue(expected.length > 0);
        assertArrayEquals(expected, read);
    }
}
