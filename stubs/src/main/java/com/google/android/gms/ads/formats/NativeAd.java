// Stand-in for the ads SDK's NativeAd: the common type of the plain native ads; a click reports to the loader's AdListener.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;

public abstract class NativeAd {
    private AdListener listener;

    NativeAd(AdListener listener) {
        this.listener = listener;
    }

    void click() {
        if (listener != null)
            listener.onAdLeftApplication();
    }

    /** After destroy the ad reports nothing. */
    public void destroy() {
        listener = null;
    }

    /** An ad image; the plain ads have none. */
    public static class Image {
        public Drawable getDrawable() {
            return null;
        }
    }
}
