package com.drarorex.sensemobils.collection.cam.datapresentation.contracts;

/**
 * Base of the camera contracts
 */
public interface BaseCameraContract {
    /**
     * @return Whether a recording is active
     */
    boolean isRecording();
}
