/*
 * Delivers bitmaps to a FrameCallback from a one-slot buffer, ticking every 33 ms on the handler's
 * looper. Each bitmap added is delivered once. If no frame is delivered for a second, the callback
 * gets onPause, and the next delivered frame triggers onResume first. attach must run before
 * addFrame, because it creates the buffer.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.recording;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * Plays bitmaps pushed through addFrame on its looper. Message 0 is the 33 ms tick, 1 a rotation, 2
 * stops the tick, 3 the pause timeout.
 */
public class FramePlayer extends Handler {
    private Bitmap[] frames;
    private int frameCount;
    private final int capacity = 1; /* Capacity of the frame buffer */
    private int frameIndex;
    private int state;
    private boolean paused;
    private FrameCallback callback;
    private final long frameDelay = 30;

    /**
     * With capacity 1 the loop never runs: slot 0 is emptied and frameCount drops to 0, leaving
     * index 0 free.
     */
    private Bitmap[] shiftFrames(Bitmap[] source) {
        source[0] = null;

        for(int i = 1; i < capacity; i++) {
            /* Moves i'th element to (i-1)th slot */
            source[i-1] = source[i];
        }

        frameCount--;
        return source;
    }

    /**
     * Returns null once frameIndex passes the buffer, because the exception is swallowed. Example:
     * after frame 0 is shown, frameIndex is 1, so ticks deliver nothing until addFrame resets it.
     */
    private Bitmap currentFrame() {
        try {
            return frames[frameIndex];
        } catch(Exception e) {

        }

        return null;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case 0:
                Bitmap current = this.currentFrame();

                if(current != null) {
                    // Each delivered frame restarts the 1 s pause timer.
                    this.removeMessages(3);

                    if(paused) {
                        callback.onResume();
                        paused = false;
                    }

                    callback.onFrame(current);
                    frameIndex++;
                    this.sendEmptyMessageDelayed(3, 1000);
                }

                this.sendEmptyMessageDelayed(0, 33);
                break;
            case 1:
                callback.onRotate(msg.arg1);
                break;
            case 2:
                removeMessages(0);
                break;
            case 3:
                callback.onPause();
                paused = true;
                break;
        }
    }

    /**
     * Holds the last command sent (0 start, 1 rotate, 2 stop), set when queued, not when handled.
     */
    public int getState() {
        return state;
    }

    /**
     * Only forwards the degrees to onRotate; frameIndex is unchanged.
     */
    public void rotateTo(int degrees) {
        this.sendMessage(this.obtainMessage(1, degrees, 0));
        state = 1;
    }

    public void addFrame(Bitmap bitmap) {
        // Writes into a copy and then swaps the reference, so the frames array is never modified
        // in place.
        Bitmap[] clone = frames.clone();

        if(frameCount == capacity) {
            clone = shiftFrames(clone);
        }

        int frameIndex = frameCount++;
        clone[frameIndex] = bitmap;
        this.frames = clone;
        this.frameIndex = frameIndex;
    }

    public void attach(Object frameCallback) {
        frameIndex = 0;
        frameCount = 0;
        frames = new Bitmap[capacity];
        callback = (FrameCallback) frameCallback;
        this.start();
    }

    public void start() {
        this.sendMessage(this.obtainMessage(0));
        state = 0;
    }

    public void stop() {
        this.sendMessage(this.obtainMessage(2));
        state = 2;
    }
}
