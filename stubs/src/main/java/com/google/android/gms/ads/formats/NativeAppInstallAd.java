// Stand-in for the ads SDK's NativeAppInstallAd: a headline and a call to action, with an icon that has no image.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeAppInstallAd extends NativeAd {
    private final CharSequence headline, callToAction;

    public NativeAppInstallAd(CharSequence headline, CharSequence callToAction, AdListener listener) {
        super(listener);
        this.headline = headline;
        this.callToAction = callToAction;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public Image getIcon() {
        return new Image();
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
