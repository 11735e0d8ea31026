// Stand-in for the ads SDK's AdListener: the callbacks the app overrides, all empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad opened over the app (InterstitialAd.show). */
    public void b() {
    }

    /** The opened ad closed and the app is back (after InterstitialAd.show). */
    public void c() {
    }

    /** The user followed the ad (a click on a native ad view), so a new ad is wanted in its place. */
    public void d() {
    }
}
