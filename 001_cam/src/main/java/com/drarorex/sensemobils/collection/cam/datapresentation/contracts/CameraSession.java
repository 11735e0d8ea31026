/*
 * Declares the lifecycle side of the camera controller. On top of isRecording it adds the stored
 * flash and focus modes, a CameraLock, start and stop, control of the preview thread, starting and
 * stopping of frame sending, and reset.
 */
package com.drarorex.sensemobils.collection.cam.datapresentation.contracts;

import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.CameraLock;

/**
 * Camera modes and lifecycle side of the camera controller
 */
public interface CameraSession extends BaseCameraContract {
    /**
     * @return Stored flash mode
     */
    String getFlashMode();

    /**
     * @return Stored focus mode
     */
    String getFocusMode();

    CameraLock getCameraLock();

    void start();

    void stop();

    void restartPreviewThread();

    void quitPreviewThread();

    /**
     * Starts sending frames
     */
    void open();

    /**
     * Stops sending frames
     */
    void close();

    void reset();
}
