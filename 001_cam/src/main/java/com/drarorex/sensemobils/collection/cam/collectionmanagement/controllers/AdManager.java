/*
 * Keeps all ad state in static fields. initAds decides from the package name whether ads run,
 * showBanner attaches a banner and creates the single shared interstitial on first use, and
 * maybeShowInterstitial shows that interstitial at random and then reloads it. adsDisabled starts
 * true and every method checks it, so nothing loads before initAds enables ads.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

/**
 * Banner and interstitial ads of the dialogs. As in the manager app, ads are on only in a package
 * whose name ends in "trial", so this app's package has none.
 */
public class AdManager {
    private static boolean adsDisabled = true;
    private static InterstitialAd interstitial;
    private static Random random = new Random();

    /**
     * Reads the rule from the running app's package name
     */
    static void initAds(Context context) {
        adsDisabled = !context.getPackageName().endsWith("trial");
    }

    public static boolean isAdsDisabled() {
        return adsDisabled;
    }

    /**
     * Adds a banner to the holder, and starts loading the interstitial with the first banner
     */
    public static void showBanner(View holder) {
        if (adsDisabled) return;
        AdView adView = new AdView(holder.getContext());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000011");
        adView.loadAd(new AdRequest.Builder().build());
        ((ViewGroup) holder).addView(adView);
        if (interstitial == null) {
            interstitial = new InterstitialAd(holder.getContext());
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000012");
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Shows the loaded interstitial in three of ten cases, then loads the next one
     */
    public static void maybeShowInterstitial() {
        // isLoaded is tested last, so when the draw passes but the ad is still loading, that
        // chance is lost and nothing is shown.
        if (!adsDisabled && interstitial != null && random.nextInt(10) < 3 && interstitial.isLoaded()) {
            interstitial.show();
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }
}
