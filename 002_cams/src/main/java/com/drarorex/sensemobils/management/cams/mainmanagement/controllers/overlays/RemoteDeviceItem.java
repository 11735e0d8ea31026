/*
 * A grid entry for one remote device, which registers itself with the controller's adapter when
 * constructed and builds its tile view only once. createView inflates the tile, wires its remove
 * and save buttons to the first two click listeners, and nests a camera view whose preview area is
 * handed to the presenter. The controller later reaches the camera view through getCustomView and
 * toggles the remove button.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.util.List;

public class RemoteDeviceItem implements ViewFactory, ViewLifecycle {

    private DeviceInfo deviceInfo;
    private CameraGridController controller;
    private List<View.OnClickListener> clickListeners;
    private View itemView;
    private RemoteCamContract presenter;

    /**
     * Adding through the adapter appends this entry to the controller's item list. reorderItems
     * then puts the add-device entry and any trailing controllers back at the end.
     */
    public RemoteDeviceItem(CameraGridController controller, List<View.OnClickListener> clickListeners,
                            DeviceInfo deviceInfo,
                            RemoteCamContract presenter) {
        setDeviceInfo(deviceInfo);
        setController(controller);
        setClickListeners(clickListeners);
        this.presenter = presenter;
        controller.getAdapter().add(this);
        controller.reorderItems();
    }

    private void inflateCamView(LayoutInflater inflater, ViewGroup parent) {
        addCamView(inflater, parent);
    }

    private void bindButtons(View view) {
        View removeDevice = view.findViewById(R.id.removeDevice);
        View saveFiles = view.findViewById(R.id.saveFiles);
        setButtonListeners(new View[]{removeDevice, saveFiles});
    }

    /**
     * Listener i goes to button i: removeDevice gets index 0 and saveFiles index 1. Both views
     * must exist, and the list needs two entries.
     */
    private void setButtonListeners(View[] buttons) {
        int i = 0;
        for(View b: buttons) {
            b.setOnClickListener(clickListeners.get(i));
            ++i;
        }
    }

    /**
     * Inflates the camera view into the tile and hands its preview view to presenter, which must be
     * a CameraContract.
     */
    private void addCamView(LayoutInflater inflater, ViewGroup parent) {
        // With attachToRoot true, inflate returns parent itself, so the lookup searches the whole
        // tile and not just the newly added layout.
        final View tileView = inflater.inflate(R.layout.remote_cam_view, parent, true);
        View camView = tileView.findViewById(R.id.camView);
        ((CameraContract) presenter).setView(camView);
    }

    private boolean isViewMissing() {
        return itemView == null;
    }

    public View getView() {
        return itemView;
    }

    @Override
    public View createView(LayoutInflater inflater, int position, View convertView,
                           ViewGroup parent) {

        // The tile is built once and cached; later calls return it whatever the position or
        // convertView.
        if(isViewMissing()) {
            itemView = inflater.inflate(R.layout.remote_device_view, parent, false);
            bindButtons(itemView);
            // apply a scale in effect
            if(position == controller.getAdapter().getCount() - 2) {
                // Reached only for the entry at the second-to-last position; with 5 entries that
                // is position 3. The pivot is the centre of the parent's first child, so the
                // parent must already hold a child.
                int pivotX = parent.getChildAt(0).getWidth()/2;
                int pivotY = parent.getChildAt(0).getHeight()/2;
                Animation animScaleIn = new ScaleAnimation(.85f, 1, .85f, 1, pivotX, pivotY);
                itemView.setAnimation(animScaleIn);
                itemView.getAnimation().setDuration(160);
                itemView.getAnimation().startNow();
            }
            // getView returns the tile just inflated, and the camera layout is nested into it.
            inflateCamView(inflater, (ViewGroup) getView());
        }

        return itemView;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setController(CameraGridController controller) {
        this.controller = controller;
    }

    public void setClickListeners(List<View.OnClickListener> clickListeners) {
        this.clickListeners = clickListeners;
    }

    @Override
    public void unregister() {
        controller.getAdapter().remove(this);
    }

    /**
     * Valid only after createView has run, since itemView is null before that.
     */
    @Override
    public View getCustomView() {
        return itemView.findViewById(R.id.camView);
    }

    /**
     * Uses the same 100/255 dimming as the command buttons and requires the tile to exist.
     */
    public void disableRemoveButton() {
        View button = getView().findViewById(R.id.removeDevice);
        if(button != null) {
            button.setEnabled(false);
            button.getBackground().setAlpha(100);
        }
    }

    public void enableRemoveButton() {
        View button = getView().findViewById(R.id.removeDevice);
        if(button != null) {
            button.setEnabled(true);
            button.getBackground().setAlpha(255);
        }
    }
}
