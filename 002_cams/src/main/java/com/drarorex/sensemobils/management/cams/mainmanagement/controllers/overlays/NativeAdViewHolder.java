/*
 * Registers the given views as the headline and body of a native content ad view, so the ads
 * library knows which views show those assets.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.view.View;

import com.google.android.gms.ads.formats.NativeContentAdView;

public class NativeAdViewHolder {

    private NativeContentAdView adView;

    public NativeAdViewHolder(NativeContentAdView adView) {
        this.adView = adView;
    }

    public void bindHeadline(View view) {
        this.adView.setHeadlineView(view);
    }

    public void bindBody(View view) {
        this.adView.setBodyView(view);
    }
}
