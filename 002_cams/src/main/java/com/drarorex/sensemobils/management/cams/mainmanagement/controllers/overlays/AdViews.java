/*
 * Builds the on-screen views for ads. addCentered adds a child to a RelativeLayout and centres it.
 * populateNativeAd inflates a layout that matches the kind of Google native ad and fills its text,
 * icon and button from the ad. It then hands the ad to that view and makes the view the
 * container's only child.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.drarorex.sensemobils.management.cams.trial.R;

public class AdViews
{
    /**
     * Precondition: parent is a RelativeLayout. The child is added first so that, when it has no
     * params of its own, the parent gives it RelativeLayout params. Only then can the cast and the
     * centring rule work, and setLayoutParams reapplies the params to request a new layout.
     */
    public static void addCentered(ViewGroup parent, View child)
    {
        parent.addView(child);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        child.setLayoutParams(params);
    }

    static void populateNativeAd(
            ViewGroup container,
            final NativeAd nativeAd)
    {
        // Any exception thrown while inflating, casting or binding is caught and ignored.
        try
        {
            LayoutInflater adInflater = (LayoutInflater) container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final NativeAdView adView;
            // A content ad gets a headline and a body. Every other NativeAd is treated as an app
            // install ad, so any other ad type fails its cast inside the try.
            if (nativeAd instanceof NativeContentAd)
            {
                NativeContentAdView contentAdView = (NativeContentAdView) adInflater.inflate(
                        R.layout.content_ad_view,
                        null);
                NativeAdViewHolder holder = new NativeAdViewHolder(contentAdView);
                NativeContentAd content = (NativeContentAd) nativeAd;
                TextView headline = (TextView) contentAdView.findViewById(R.id.adHeadline);
                headline.setText(content.getHeadline());
                TextView body = (TextView) contentAdView.findViewById(R.id.adBody);
                body.setText(content.getBody());
                holder.bindHeadline(headline);
                holder.bindBody(body);
                adView = contentAdView;
            }
            else
            {
                NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView) adInflater.inflate(
                        R.layout.app_install_ad_view,
                        null);
                NativeAppInstallAd installAd = (NativeAppInstallAd) nativeAd;
                TextView headline = (TextView) appInstallAdView.findViewById(R.id.adHeadline);
                headline.setText(installAd.getHeadline());
                appInstallAdView.setHeadlineView(headline);
                ImageView icon = (ImageView) appInstallAdView.findViewById(R.id.adIcon);
                icon.setImageDrawable(installAd.getIcon().getDrawable());
                Button button = (Button) appInstallAdView.findViewById(R.id.adButton);
                button.setText(installAd.getCallToAction());
                appInstallAdView.setIconView(icon);
                appInstallAdView.setCallToActionView(button);
                adView = appInstallAdView;
            }
            // With the Google Mobile Ads SDK the asset views are registered first, and setNativeAd
            // then ties the ad to this view.
            adView.setNativeAd(nativeAd);
            // Clearing first means each call replaces whatever ad the container held, so repeated
            // binds never stack views.
            container.removeAllViews();
            // The ad fills the container in both directions.
            container.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        catch (Exception e)
        {
        }
    }
}
