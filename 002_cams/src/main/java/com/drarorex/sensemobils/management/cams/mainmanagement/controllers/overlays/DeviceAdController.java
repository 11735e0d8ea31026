/*
 * Supplies the grid cell that hosts a native ad. The cell is inflated once, and the optional
 * listener is told about that first inflation, from which point bindAd can be called. bindAd fills
 * the cell's ad holder through AdViews.populateNativeAd, replacing any earlier ad.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.formats.NativeAd;
import com.drarorex.sensemobils.management.cams.mainmanagement.views.CustomGridView;
import com.drarorex.sensemobils.management.cams.trial.R;

public class DeviceAdController implements ViewController, ViewLifecycle
{
    private CameraGridController controller;
    private View adView;
    private OnAdInflatedListener listener;

    public DeviceAdController(CameraGridController controller,
                              OnAdInflatedListener listener)
    {
        setController(controller);
        controller.getAdapter().add(this);
        this.listener = listener;
    }

    private boolean hasNoView()
    {
        return adView == null;
    }

    public View getView()
    {
        return adView;
    }

    /**
     * The view is cached, but the item-height adjustment still runs on every call. Parent must be
     * a CustomGridView.
     */
    @Override public View createView(LayoutInflater inflater,
                                     int position,
                                     View convertView,
                                     ViewGroup parent)
    {
        if (hasNoView())
        {
            adView = inflater.inflate(getLayoutResId(),
                                      parent,
                                      false);
            if (listener != null)
            {
                listener.onAdInflated();
            }
        }
        ((CustomGridView) parent).adjustItemHeight(
                position,
                adView);
        return adView;
    }

    /**
     * Precondition: createView has run, so adView is set, and the layout contains a ViewGroup with
     * the adHolder id.
     */
    public void bindAd(NativeAd nativeAd)
    {
        AdViews.populateNativeAd(
                (ViewGroup) adView.findViewById(R.id.adHolder),
                nativeAd);
    }

    public void setController(CameraGridController controller)
    {
        this.controller = controller;
    }

    @Override public void unregister()
    {
        controller.getAdapter().remove(this);
    }

    /**
     * The ad cell exposes no custom view to callers.
     */
    @Override public View getCustomView()
    {
        return null;
    }

    private static int deviceAdLayout = R.layout.device_ad_view;

    public int getLayoutResId()
    {
        return deviceAdLayout;
    }

    public interface OnAdInflatedListener
    {
        void onAdInflated();
    }
}
