// Stand-in for the ads SDK's NativeContentAd: a headline and a body, no image.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeContentAd extends NativeAd {
    private final CharSequence headline, body;

    public NativeContentAd(CharSequence headline, CharSequence body, AdListener listener) {
        super(listener);
        this.headline = headline;
        this.body = body;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
