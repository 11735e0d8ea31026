// Stand-in for the ads SDK's AdListener: the callbacks the app overrides, all empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad opened over the app (InterstitialAd.show). */
    public void onAdOpened() {
    }

    /** The opened ad closed and the app is back (after InterstitialAd.show). */
    public void onAdClosed() {
    }

    /** The user followed the ad and left the app (a click on a native ad view), so a new ad is wanted in its place. */
    public void onAdLeftApplication() {
    }
}
