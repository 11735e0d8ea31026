package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.drarorex.sensemobils.management.cams.bluetooth.TaskExecutor;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.BluetoothCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.AdViews;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.DialogButtonClickListener;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.Dialogs;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Sets up all the ads.
 *
 * <p>
 *
 * Static methods are used to allow ad interaction from different controllers (most notably,
 * {@link AdController}).
 *
 **/
public class AdsManager {
	/**
	 * Package-visible so other controllers can read it. initAds skips resetAdState for non-trial
	 * packages while it is set.
	 */
	static boolean noAds;
	private static boolean adsSuppressed, interstitialShown;
	private static InterstitialAd interstitial;
	/**
	 * showBanner cycles through these ids in order.
	 */
	private static final String[] bannerUnitIds = new String[]{"ca-app-pub-0000000000000000/0000000001", "ca-app-pub-0000000000000000/0000000002"};
	// Native ad unit ids, each followed by the message code passed to requestAd
	private static final Object[] nativeAdUnits = new Object[]{"ca-app-pub-0000000000000000/0000000003", (short) 2, "ca-app-pub-0000000000000000/0000000004", (short) 3};
	// Rotating indexes into the banner and native ad unit lists
	private static short bannerIndex = 0, nativeIndex = 0;
	private static Random random = new Random();
	private static List<AdController> adSlots = new ArrayList<>();

	/**
	 * The interstitial starts loading as soon as it is created. The exit listener is created once
	 * here and reused by show.
	 */
	private static InterstitialAd createInterstitial(final MainActivity activity, String id) {
		final InterstitialAd interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdUnitId(id);
		interstitialAd.loadAd(new AdRequest.Builder().build());
		final DialogButtonClickListener exitListener = activity.createExitListener();
		interstitialAd.setAdListener(new InterstitialListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdOpened() {
				TaskExecutor.lowerAllPriorities();
			}

			@Override
			public void onAdClosed() {
				TaskExecutor.restoreAllPriorities();
				// An interstitial is shown at most once per load, so a new ad is requested here
				// for the next show.
				interstitialAd.loadAd(new AdRequest.Builder().build());
			}

			@Override
			void show(Context c) {
				Dialogs.showExitDialog(c, exitListener);
			}
		});

		return interstitialAd;
	}

	/**
	 * Builds a native ad loader for the host: type 2 loads content ads, type 3 app install ads.
	 */
	public static void loadNativeAd(final int adType, final AdHost host, final String adUnitId
	) {
		AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(host.getContext(), adUnitId);

		if (adType == 2)
			adLoaderBuilder.forContentAd(host.createContentListener());
		else if (adType == 3)
			adLoaderBuilder.forAppInstallAd(host.createNativeListener());
		host.setAdLoader(adLoaderBuilder.withAdListener(host.createAdListener()).withNativeAdOptions(new NativeAdOptions.Builder().build()).build());
	}

	/**
	 * Runs its setup only while no native ad slot is tracked. Because releaseNativeAds clears the
	 * slots, the setup runs again after it.
	 */
	static void initAds(Activity activity) {
		if (adSlots.isEmpty()) {
			// Ads only for a trial package
			if (activity.getPackageName().endsWith("trial")) {
				MobileAds.initialize(activity);
				loadBanner(activity.findViewById(R.id.bannerAdHolder), AdSize.BANNER, ("ca-app-pub-0000000000000000/0000000005"));
				interstitial = createInterstitial((MainActivity) activity, "ca-app-pub-0000000000000000/0000000006");
				// A null menu item leaves noAds as it is.
				resetAdState((MainActivity) activity, null);
			} else {
				adsSuppressed = true;
				if (!noAds)
					resetAdState((MainActivity) activity, null);
			}
		}
	}

	/**
	 * Shows the interstitial ad in three of ten cases, or the exit dialog when the ad isn't
	 * loaded yet.
	 */
	public static void showInterstitial(Context c) {
		// nextInt(10) < 3 accepts 0, 1 and 2 out of 0 to 9. Nothing happens at all when ads are
		// suppressed.
		if (!adsSuppressed && random.nextInt(10) < 3) {
			if (interstitial.isLoaded()) {
				// The flag is set before show, so consumeInterstitialFlag reports this
				// interstitial once.
				interstitialShown = true;
				interstitial.show();
			} else {
				((InterstitialListener) interstitial.getAdListener()).show(c);
				Log.d("TAG", "The interstitial wasn't loaded yet.");
			}
		}
	}

	/**
	 * Updates the no-ads menu item.
	 */
	static void updateMenu(Menu menu) {
		menu.findItem(R.id.action_no_ads).setChecked(noAds);
	}

	/**
	 * Loads a banner ad, cycling through the banner ad units.
	 */
	public static void showBanner(View bannerHolder) {
		// The index wraps after the last id. With two ids it goes 0, 1, 0, 1.
		loadBanner(bannerHolder, AdSize.BANNER, bannerUnitIds[bannerIndex++]);
		if (bannerIndex > bannerUnitIds.length - 1)
			bannerIndex = 0;
	}

	private static void loadBanner(View bannerHolder, AdSize size, String adId) {
		AdView adView = new AdView(bannerHolder.getContext());
		adView.setAdSize(size);
		adView.setAdUnitId(adId);
		try {
			adView.loadAd(new AdRequest.Builder().build());
		} catch (Exception ignored) {
		}
		// The view is added to the holder even when loadAd throws.
		AdViews.addCentered((ViewGroup) bannerHolder, adView);
	}

	/**
	 * Content and app install ads are picked with equal odds.
	 */
	private static void applyTargeting(AdLoader.Builder adLoaderBuilder, AdHost host) {
		if (random.nextInt(2) == 1) {
			adLoaderBuilder.forContentAd(host.createContentListener());
		} else
			adLoaderBuilder.forAppInstallAd(host.createNativeListener());
	}

	static void resetAdState(MainActivity activity, MenuItem menuItem) {
		BluetoothCommand command = new BluetoothCommand(activity, 3);
		command.dismiss();
		command.dismiss();
		// noAds is cleared and the item unchecked only when a menu item is passed.
		if (menuItem != null) {
			noAds = false;
			menuItem.setChecked(false);
		}
	}

	/**
	 * Requests the next native ad unit for the host.
	 */
	public static void loadNative(final AdHost host) {
		// Arguments are evaluated left to right, so the id comes from nativeIndex and its code
		// from nativeIndex + 1. The index then points at the next pair and is reset to 0 only in
		// releaseNativeAds.
		host.requestAd((String) nativeAdUnits[nativeIndex++], (short) nativeAdUnits[nativeIndex++]);
		// Only AdController hosts are tracked, so releaseNativeAds can release their ads.
		if (host instanceof AdController)
			adSlots.add((AdController) host);
	}

	/**
	 * Builds a loader for a native ad of a random type and loads an ad with it.
	 */
	static void loadNativeWithId(final AdHost host, String adUnitId) {
		// Unlike loadNativeAd, this requests an ad at once and does not store the loader in the
		// host.
		AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(host.getContext(), adUnitId);
		applyTargeting(adLoaderBuilder, host);
		adLoaderBuilder.withAdListener(host.createAdListener()).withNativeAdOptions(new NativeAdOptions.Builder().build());
		adLoaderBuilder.build().loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Checks whether an interstitial ad is being shown.
	 */
	static boolean isInterstitialShown() {
		return interstitialShown;
	}

	/**
	 * Loads the secondary banner.
	 */
	public static void showSecondaryBanner(View bannerHolder) {
		loadBanner(bannerHolder, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000007");
	}

	/**
	 * Returns the interstitial state and resets it.
	 */
	static boolean consumeInterstitialFlag() {
		// Read and clear, so each shown interstitial is reported once.
		if (interstitialShown) {
			interstitialShown = false;
			return true;
		}
		return false;
	}

	static void releaseNativeAds() {
		nativeIndex = 0;
		for (AdController adController : adSlots)
			adController.release();
		adSlots.clear();
	}

	/**
	 * Adds show so showInterstitial can fall back to the exit dialog through the ad's own
	 * listener.
	 */
	private abstract static class InterstitialListener extends AdListener {
		abstract void show(Context c);
	}

	public interface AdHost {
		Context getContext();

		void setAdLoader(AdLoader adLoader);

		void requestAd(String adUnitId, short messageCode);

		AdListener createAdListener();

		NativeContentAd.OnContentAdLoadedListener createContentListener();

		NativeAppInstallAd.OnAppInstallAdLoadedListener createNativeListener();

	}
}
