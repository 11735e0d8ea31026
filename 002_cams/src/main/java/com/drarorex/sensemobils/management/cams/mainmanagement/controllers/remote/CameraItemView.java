/*
 * Builds and caches the grid item for one remote camera and keeps it registered in the host's
 * adapter. The constructor adds the item to the adapter and reorders it, and unregister removes
 * it. createView inflates only on its first call. It binds the two buttons to the given listeners
 * by index, may play a short scale-in animation, then inflates the camera layout into the item and
 * hands its camera view to the presenter.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.remote;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.CameraGridController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.ViewFactory;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.ViewLifecycle;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.util.List;

/**
 * Creates CameraItem for the user interaction
 */
public class CameraItemView implements ViewFactory, ViewLifecycle {
    private View view;
    private CameraGridController host;
    private List<View.OnClickListener> clickListeners;
    private DeviceInfo camera;
    private RemoteCamContract control;

    /**
     * The item joins the adapter as soon as it is built, with no separate call.
     */
    public CameraItemView(CameraGridController host, List<View.OnClickListener> clickListeners,
                          final DeviceInfo camera, final RemoteCamContract control) {
        setCamera(camera);
        setHost(host);
        setClickListeners(clickListeners);
        this.control = control;
        host.getAdapter().add(this);
        host.reorderItems();
    }

    private void inflateBase(LayoutInflater inflater, ViewGroup container) {
        inflateCamLayout(inflater, container);
    }

    private void bindButtons(View v) {
        View[] buttons = new View[]{v.findViewById(R.id.removeDevice), v.findViewById(R.id.saveFiles)};
        bindClickListeners(buttons);
    }

    /**
     * Buttons and listeners are paired by index: removeDevice gets listener 0 and saveFiles gets
     * listener 1. A list with fewer than two entries throws IndexOutOfBoundsException.
     */
    private void bindClickListeners(View[] buttons) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setOnClickListener(clickListeners.get(i));
        }
    }

    /**
     * With attachToRoot true, inflate returns the container. The camView lookup therefore searches
     * the whole item, not just the newly inflated part.
     */
    private void inflateCamLayout(LayoutInflater inflater, ViewGroup container) {
        View itemView = inflater.inflate(R.layout.remote_cam_view, container, true);
        ((CameraContract) control).setView(itemView.findViewById(R.id.camView));
    }

    @Override
    public View createView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
        // After the first call, view is cached, so convertView and position are ignored and the
        // animation can only run once per item.
        if (needsView()) {
            view = inflater.inflate(R.layout.remote_device_view, parent, false);
            bindButtons(view);

            // The animation runs only for the item at position count minus 2. With 5 items, that
            // is position 3. The pivot is half the size of the parent's first child, so a 300 by
            // 200 child scales around (150, 100), from 0.85 to 1.0 over 160 ms. The parent needs
            // at least one child here.
            if (position == (host.getAdapter().getCount() - 2)) {
                int pivotX = parent.getChildAt(0).getWidth() / 2;
                int pivotY = parent.getChildAt(0).getHeight() / 2;
                ScaleAnimation anim = new ScaleAnimation(0.85F, 1.0F, 0.85F, 1.0F, pivotX, pivotY);
                view.setAnimation(anim);
                view.getAnimation().setDuration(160);
                view.getAnimation().startNow();
            }
            // Buttons are bound first. Then remote_cam_view is attached inside the item view,
            // because attachToRoot is true, and its camera view is handed to control.
            inflateBase(inflater, (ViewGroup) view);
        }
        return view;
    }

    public void setCamera(DeviceInfo camera) {
        this.camera = camera;
    }

    public void setHost(CameraGridController host) {
        this.host = host;
    }

    public void setClickListeners(List<View.OnClickListener> clickListeners) {
        this.clickListeners = clickListeners;
    }

    public boolean needsView() {
        return view == null;
    }

    @Override
    public void unregister() {
        host.getAdapter().remove(this);
    }

    @Override
    public View getCustomView() {
        // Valid only after createView has run. Before that, view is null and
        // this throws NullPointerException.
        return view.findViewById(R.id.camView);
    }
}
