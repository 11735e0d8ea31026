/*
 * Asks the remote side to stop by writing byte 6 on a background thread, then waits for a reply.
 * The reply arrives when scheduleFinish posts this instance to a main-thread Handler. finishWait
 * then sets responded, wakes the waiter and shows the record control. Both sides take the same
 * lock, and await releases it while waiting, so finishWait can run during the wait.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.CamControls;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteStopCommand implements View.OnClickListener, Dismissable, Runnable {

    private boolean responded;
    private CameraContract contract;
    private final ReentrantLock lock;
    private final Condition condition;

    /**
     * Because it is bound to the main looper, finishWait always runs on the UI thread, whichever
     * thread calls scheduleFinish.
     */
    private final static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ((RemoteStopCommand)msg.obj).finishWait();
        }
    };

    public RemoteStopCommand(CameraContract contract) {
        this.contract = contract;
        lock = new ReentrantLock();
        condition = lock.newCondition();
    }

    public void scheduleFinish() {
        handler.obtainMessage(0, this).sendToTarget();
    }

    private void finishWait() {
        lock.lock();
        try {
            responded = true;
            condition.signalAll();
            contract.setBusy(false);
            ((CamControls)contract.getControls()).showRecord();
        } finally {
            lock.unlock();
        }
    }

    private void requestStop() {
        lock.lock();
        try {
            if (!contract.isRecording()) {
                return;
            }
            contract.setBusy(false);
            responded = false;
            ((RemoteCamContract)contract).getSender().writeByte((byte) 6);
            while (!responded && condition.await(2000, TimeUnit.MILLISECONDS));
            // When no reply came, busy is set back to true, undoing the setBusy(false) above.
            if (!responded) {
                contract.setBusy(true);
            }
        } catch (InterruptedException | IOException ex) {
            // Only an exception whose message contains "socket closed" finishes early; other
            // failures leave busy false and the controls unchanged.
            if (ex.getMessage().contains("socket closed")) {
                scheduleFinish();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void dismiss() {
        new Thread(this).start();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void run() {
        requestStop();
    }
}
