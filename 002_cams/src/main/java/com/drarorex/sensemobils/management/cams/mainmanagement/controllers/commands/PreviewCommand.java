package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import com.drarorex.sensemobils.management.cams.bluetooth.FrameSender;
import com.drarorex.sensemobils.management.cams.bluetooth.TaskExecutor;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;

/**
 * Stops the remote device controller and restores its configuration.
 */
public class PreviewCommand implements Dismissable {
    private FrameSender device;

    /**
     * Initialization object to access an object that sends data to the device.
     *
     * @param device currently connected device
     */
    public PreviewCommand(FrameSender device) {
        this.device = device;
    }

    /**
     * Performs refreshing actions when the device is not ready.
     */
    private void refreshState() {
        // A ready device is left running.
        if (!device.isReady()) {
            // The config is saved before the controller stops and set back after, so the device
            // keeps its settings across the stop.
            DeviceInfo config = device.getConfig();
            TaskExecutor.stopController(device);
            device.setConfig(config);
        }
    }

    /**
     * Executes callback event.
     */
    @Override
    public void dismiss() {
        refreshState();
    }
}
