/*
 * Host lifecycle and capture callbacks a presenter receives, on top of StateContract.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.preview;

public interface LifecycleContract extends StateContract {

    void onStart();

    void onStop();

    void requestCapture();

    void onIdle();

    void onResume();
}
