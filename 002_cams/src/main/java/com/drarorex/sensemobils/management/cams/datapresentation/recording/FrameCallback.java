/*
 * Receives frames, rotations and pause/resume notices from FramePlayer.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.recording;

public interface FrameCallback {
    void onFrame(Object frame);
    void onRotate(int degrees);
    void onResume();
    void onPause();
}
