// Stand-in for the ads SDK's AdLoader: each loadAd hands a plain native ad (words, no image) to the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
    private final Builder b;

    private AdLoader(Builder builder) {
        b = builder;
    }

    /**
     * Posts a fixed ad for the next main-looper turn, the content form first, where the SDK
     * fetches one over the network; the builder's context, unit id and options are ignored.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (b.contentListener != null)
                b.contentListener.onContentAdLoaded(new NativeContentAd("Ad", "Ad", b.adListener));
            else if (b.appInstallListener != null)
                b.appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd("Ad", "Install", b.adListener));
            else if (b.adListener != null)
                b.adListener.onAdFailedToLoad(3);
        });
    }

    public static class Builder {
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
