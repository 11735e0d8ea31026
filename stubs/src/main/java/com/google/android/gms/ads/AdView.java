// Stand-in for the ads SDK's banner AdView: a frame showing the word "Ad" once loaded, with no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final TextView text;

    public AdView(Context context) {
        super(context);
        text = new TextView(context);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.widthDp * density));
        setMinimumHeight((int) (size.heightDp * density));
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Skips the SDK's check that size and unit id were set, and only shows the text Ad.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> text.setText("Ad"));
    }
}
