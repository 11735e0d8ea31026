// Stand-in for the ads SDK's NativeAdView: a frame whose registered asset views report clicks to the ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class NativeAdView extends FrameLayout {
    private final List<View> assets = new ArrayList<>();

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void addAsset(View view) {
        assets.add(view);
    }

    public void setNativeAd(final NativeAd ad) {
        for (View view : assets)
            view.setOnClickListener(v -> ad.click());
    }
}
