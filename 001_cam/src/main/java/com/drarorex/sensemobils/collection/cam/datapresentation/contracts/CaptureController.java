/*
 * Declares what commands need from the camera controller: the preview view, the configuration, the
 * recording flag and output file, and the channel back to the manager. PreviewCommand uses it to
 * flag a recording, store its file, and send either 10 or the low-storage notice. transferData and
 * handleMessage take the connection payload handed over by the transport.
 */
package com.drarorex.sensemobils.collection.cam.datapresentation.contracts;

import android.os.Message;
import android.view.View;

import com.drarorex.sensemobils.collection.cam.bluetooth.OutputChannel;
import com.drarorex.sensemobils.collection.cam.bluetooth.Transport;
import com.drarorex.sensemobils.collection.cam.datapresentation.views.PreviewSurface;
import com.drarorex.sensemobils.collection.cam.stream.codec.Codec;

import java.io.File;
import java.io.IOException;

/**
 * Preview view, output file and transport side of the camera controller
 */
public interface CaptureController extends BaseCameraContract {
    /**
     * PreviewCommand casts the returned surface to CameraView, so implementations used with it
     * must return one.
     */
    PreviewSurface getView();

    void attachView(View view);

    /**
     * @return The camera configuration
     */
    Object getConfig();

    /**
     * @return The flash setting chosen by the manager: 0 off, 1 on, others auto
     */
    int getFlashSetting();

    /**
     * Tells the manager that the storage is low
     */
    void sendStorageLow();

    /**
     * Sends a one-byte command to the manager
     */
    void sendCommand(byte command);

    void setTransport(Transport<Byte, byte[], Codec<Byte, byte[], OutputChannel>> transport);

    /**
     * PreviewCommand sets this to true before any camera work and to false on every failed
     * attempt; isRecording reads it back.
     */
    void setRecording(boolean recording);

    void setOutputFile(File file);

    File getOutputFile();

    /**
     * Sends the file with the given id to the device at address
     */
    void sendFile(String address, long id);

    /**
     * Sends the media list through the connection payload
     */
    void transferData(Object payload);

    /**
     * Handles a command byte read from the connection payload
     */
    void handleMessage(int message, Object payload) throws IOException;

    /**
     * Runs a forwarded command on the main thread
     */
    void handleCommandMessage(Message message);
}
