package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.bluetooth.FrameSender;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sends a record request to the remote camera on a separate thread and waits for its
 * confirmation.
 */
public class PollingCommand implements View.OnClickListener, Dismissable, Runnable {
    /**
     * Static on the main looper, so postNotify can be called from any thread and notifyDone runs
     * on the UI thread. Each message carries its command in obj.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper()) {

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleMessage(Message msg) {
            ((PollingCommand) msg.obj).notifyDone();
        }
    };
    private CameraContract presenter;
    private boolean pending;
    private boolean recording;
    private final ReentrantLock lock;
    private final Condition condition;

    /**
     * Initializes lock for sending messages to remote preview.
     *
     * @param presenter user's view of remote cam
     */
    public PollingCommand(CameraContract presenter) {
        this.presenter = presenter;
        lock = new ReentrantLock();
        condition = lock.newCondition();
    }

    /**
     * Handles remote confirmation: wakes the waiting thread and shows the recording state.
     */
    private void notifyDone() {
        lock.lock();
        try {
            // Ignores a confirmation with no outstanding request.
            if (!pending) {
                return;
            }
            pending = false;
            recording = true;
            // Wakes the waiting request thread. Busy stays set and the stop button is shown.
            condition.signalAll();
            presenter.setBusy(true);
            ((CamControls) presenter.getControls()).showStopRecord();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets device waiting state. Blocks the thread until confirmation arrives or the wait times out.
     */
    private void awaitRecording() {
        lock.lock();
        try {
            // A busy presenter means a request or recording is already under way, so no second
            // request is sent.
            if (presenter.isRecording()) {
                return;
            }
            recording = false;
            FrameSender device = ((RemoteCamContract) presenter).getSender();
            // Byte 5 is the record request. busy and pending are set only after the write, so a
            // failed write leaves no request open.
            device.writeByte((byte) 5);
            presenter.setBusy(true);
            pending = true;
            // await releases the lock while waiting, letting notifyDone take it on the main
            // thread. The loop ends on confirmation or after a 2000 ms wait with no signal.
            while (!recording && condition.await(2000L, TimeUnit.MILLISECONDS)) {
            }
            // On timeout busy is cleared so the user can retry. pending stays true, so a late
            // confirmation still switches to recording.
            if (!recording) {
                presenter.setBusy(false);
            }
        } catch (InterruptedException | IOException ignored) {
        } finally {
            lock.unlock();
        }
    }

    /**
     * Posts the remote confirmation to the main thread.
     */
    public void postNotify() {
        handler.obtainMessage(0, this).sendToTarget();
    }

    /**
     * Executes callback event.
     */
    @Override
    public void dismiss() {
        // A separate thread is needed because the wait blocks and the confirmation arrives on the
        // main thread, which could not run while blocked.
        new Thread(this).start();
    }

    /**
     * Performs action when user presses button to start remote recording.
     *
     * @param v view to get access to UI
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Sends the record request to the remote device.
     */
    @Override
    public void run() {
        awaitRecording();
    }
}
