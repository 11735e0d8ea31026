// Stand-in for the ads SDK's InterstitialAd: loaded after loadAd; show() reports opened then closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> loaded = true);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public AdListener getAdListener() {
        return listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Each load shows once. */
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        // Closed follows opened at once; the SDK's ad closes only when the user dismisses it.
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
