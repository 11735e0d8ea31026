package com.drarorex.sensemobils.management.cams.bluetooth;

/**
 * Represents a camera task whose priority can be lowered and restored, and which can be finished
 */
interface CameraTask extends Runnable {
    /**
     * lowerPriority, restorePriority and finish control the task; the work runs in Runnable.run.
     */
    public void lowerPriority();
    public void restorePriority();
    public void finish();
}
