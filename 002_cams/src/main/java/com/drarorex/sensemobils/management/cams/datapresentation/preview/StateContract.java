/*
 * Recording query and stop call that both presenters' contracts extend.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.preview;

public interface StateContract {

    boolean isRecording();

    void stopRecording();
}
