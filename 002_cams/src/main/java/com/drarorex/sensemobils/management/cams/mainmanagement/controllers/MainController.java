/*
 * Contract for every main screen controller: it may hold a device card, may expose controls and a
 * camera presenter, and must release its resources when discarded. The help and ad controllers
 * throw from both content accessors.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.ListenerHolder;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;

/**
 * All main controllers implement these methods.
 */
public interface MainController {
    void setContent(DeviceInfo card);

    DeviceInfo getContent();

    ListenerHolder getControls();

    CameraContract getPresenter();

    void release();
}
