/*
 * Glues one remote device to its presenter, its Bluetooth frame connection and its list item view.
 * setContent builds all three: the presenter, a connection that feeds frames into that presenter,
 * and a RemoteDeviceItem whose buttons are wired to remove and capture commands. requestFile and
 * sendCommand write to that connection. release stops the connection, removes the view and has the
 * activity recompute resolution without this controller.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import android.view.View;

import com.drarorex.sensemobils.management.cams.bluetooth.BluetoothClient;
import com.drarorex.sensemobils.management.cams.bluetooth.FrameSender;
import com.drarorex.sensemobils.management.cams.bluetooth.TaskExecutor;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamPresenter;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.ListenerHolder;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.CaptureCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.PacketCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.RemoveDeviceCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.RemoteDeviceItem;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.ViewLifecycle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection between View and CamPresenter
 * Mostly glue between them
 * and control presentation
 */
public class DeviceController implements MainController {
    private RemoteCamContract panel;
    private FrameSender connection;
    private MainActivity activity;
    private DeviceInfo camera;
    private ViewLifecycle view;

    /**
     * Unlike the other controllers, the constructor does not call setContent. panel, connection
     * and view stay null until setContent runs, so requestFile, sendCommand and release need it
     * first.
     */
    public DeviceController(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The list keeps the array order, RemoveDeviceCommand first and CaptureCommand second, and
     * both are built with this controller.
     */
    private List<View.OnClickListener> buildClickListeners(final MainActivity activity) {
        List<View.OnClickListener> clickListeners = new ArrayList<>();
        for (final Dismissable dismissable : new Dismissable[]{new RemoveDeviceCommand(activity, this), new CaptureCommand(activity, this)}) {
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

    public void requestFile(long fileId) {
        connection.writeLong(fileId);
    }

    @Override
    public void setContent(DeviceInfo info) {
        // Each call builds a new presenter, connection and view and overwrites the fields. The
        // view gets the info that setCamera has just stored.
        setCamera(info);
        panel = new RemoteCamPresenter(activity);
        // Refresh is enabled only if info reports the device as connected at the moment setContent
        // runs.
        panel.setRefreshEnabled(info.isConnected());
        connection = new BluetoothClient(activity);
        // The connection can only get the presenter as its frame sink once the presenter exists,
        // which is why the presenter is built before the connection is configured.
        connection.setFrameSink(panel);
        connection.setConfig(info);

        List<View.OnClickListener> clickListeners = buildClickListeners(activity);
        setView(new RemoteDeviceItem(activity.getLayoutController(), clickListeners, camera, panel));
    }

    public void setView(ViewLifecycle view) {
        this.view = view;
    }

    /**
     * One marker byte is written before the command is handed over. An IOException from that write
     * is caught, and setCommand still runs.
     */
    public void sendCommand(PacketCommand command) {
        try {
            connection.writeByte((byte) 8);
        } catch (IOException e) {
            // todo: handle
        }
        connection.setCommand(command);
    }

    public void setCamera(DeviceInfo device) {
        this.camera = device;
    }

    @Override
    public void release() {
        // The steps run in this order: stop the connection, unregister the view, then recompute
        // resolution while passing this, so the released controller is left out.
        TaskExecutor.stopController(connection);
        getView().unregister();
        activity.recomputeResolutionExcept(this);
    }

    /**
     * This returns false before setContent, because connection is still null.
     */
    public boolean isConnected() {
        return connection != null && connection.isReady();
    }

    /**
     * setContent always installs a RemoteDeviceItem. Any other ViewLifecycle given to setView
     * would make this cast throw ClassCastException.
     */
    public void pauseView() {
        ((RemoteDeviceItem)getView()).disableRemoveButton();
    }

    public void resumeView() {
        ((RemoteDeviceItem)getView()).enableRemoveButton();
    }

    @Override
    public DeviceInfo getContent() {
        return camera;
    }

    @Override
    public ListenerHolder getControls() {
        return ((CameraContract) panel).getControls();
    }

    @Override
    public CameraContract getPresenter() {
        return (CameraContract)panel;
    }
}
