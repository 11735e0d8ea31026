/*
 * Writes the single byte 7 through the remote contract's FrameSender when dismissed. The write
 * happens on a new thread, so the caller's thread is never blocked. Every failure is swallowed, so
 * the caller never learns whether the byte was sent.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import com.drarorex.sensemobils.management.cams.bluetooth.FrameSender;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;

import java.io.IOException;

public class RemoteCancelCommand implements Dismissable, Runnable {

    private CameraContract contract;

    public RemoteCancelCommand(CameraContract contract) {
        this.contract = contract;
    }

    /**
     * The cast to RemoteCamContract throws ClassCastException for any other contract type, and run
     * swallows it.
     */
    private void sendCancel() {
        FrameSender frameSender = ((RemoteCamContract)contract).getSender();
        try {
            frameSender.writeByte((byte) 7);
        } catch (IOException e) {
            //ignored
        }
    }

    @Override
    public void dismiss() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            sendCancel();
        } catch (Exception ex) {
            //ignored
        }
    }
}
