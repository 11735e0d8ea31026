/*
 * Maps a position index to the main controller for that position, building each one with the same
 * activity. Positions 0, 2, 3 and 4 have their own controller types.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.remote.ListController;

/**
 * Factory for the main controllers.
 *
 */
public abstract class ControllerFactory {
    public static MainController create(int position, MainActivity activity) {
        switch (position) {
            case 0:
                return new CameraController(activity);
            case 2:
                return new ListController(activity);
            case 3:
                return new AdController(activity);
            case 4:
                return new HelpController(activity);
            // Position 1, negative values and any index above 4 all get a device controller.
            default:
                return new DeviceController(activity);
        }
    }
}
