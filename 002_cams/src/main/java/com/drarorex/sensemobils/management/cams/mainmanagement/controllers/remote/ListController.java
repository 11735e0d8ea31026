/*
 * Controller for one remote device item. It holds the device info and a presenter and builds a
 * CameraItemView whose remove and capture buttons dismiss the matching commands. The constructor
 * calls setContent with an empty device wrapper, so a view exists, and sits in the adapter, from
 * construction on.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.remote;

import android.view.View;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamPresenter;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.ListenerHolder;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.BluetoothDeviceWrapper;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.CaptureCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.RemoveDeviceCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.ViewLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for remote devices
 */
public class ListController implements MainController {
    private DeviceInfo remoteDevice;
    private RemoteCamContract control;
    private MainActivity activity;
    private ViewLifecycle view;

    public ListController(MainActivity activity) {
        this.activity = activity;
        setContent(new BluetoothDeviceWrapper(null));
    }

    /**
     * RemoveDeviceCommand comes first and CaptureCommand second. CameraItemView binds them by
     * index, so RemoveDeviceCommand goes to removeDevice and CaptureCommand to saveFiles.
     */
    private List<View.OnClickListener> buildClickListeners(final MainActivity activity) {
        List<View.OnClickListener> clickListeners = new ArrayList<>();
        for (final Dismissable dismissable : new Dismissable[]{new RemoveDeviceCommand(activity, this),
                new CaptureCommand(activity, this)}) {
            clickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissable.dismiss();
                }
            });
        }
        return clickListeners;
    }

    public ViewLifecycle getView() {
        return view;
    }

    @Override
    public void setContent(DeviceInfo info) {
        // setCamera must come before the view is built, because the view receives remoteDevice,
        // the field just set.
        setCamera(info);
        control = new RemoteCamPresenter(activity);

        List<View.OnClickListener> clickListeners = buildClickListeners(activity);
        // Building CameraItemView adds it to the host adapter as a side effect. release removes it
        // again.
        setView(new CameraItemView(activity.getLayoutController(), clickListeners, remoteDevice, control));
    }

    public void setView(ViewLifecycle view) {
        this.view = view;
    }

    public void setCamera(DeviceInfo device) {
        this.remoteDevice = device;
    }

    @Override
    public DeviceInfo getContent() {
        return remoteDevice;
    }

    @Override
    public ListenerHolder getControls() {
        // Both accessors cast the presenter to CameraContract and throw ClassCastException if it
        // does not implement it.
        return ((CameraContract) control).getControls();
    }

    @Override
    public CameraContract getPresenter() {
        return (CameraContract)control;
    }

    @Override
    public void release() {
        // Only the item's removal from the adapter happens here.
        getView().unregister();
    }
}
