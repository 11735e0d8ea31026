package com.drarorex.sensemobils.management.cams.bluetooth;

/**
 * Represents a camera task which can be begun, paused and finished
 */
interface CameraTask extends Runnable {
    /**
     * begin, pause and finish control the task; the work itself runs in Runnable.run.
     */
    public void begin();
    public void pause();
    public void finish();
}
