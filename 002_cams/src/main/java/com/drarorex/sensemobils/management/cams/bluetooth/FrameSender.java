/*
 * Contract for a runnable frame channel: it writes bytes, byte pairs, command-tagged arrays and
 * longs, reads bytes and a response, and carries a frame sink, device config and packet command
 * plus a CameraTask for priority control.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.PacketCommand;

import java.io.IOException;

/**
 * Frame output that also runs as a thread; the byte and array writes and readBytes can fail
 * with IOException.
 */
public interface FrameSender extends Runnable {

    public void writeByte(byte b) throws IOException;

    public void writeTwoBytes(byte b1, byte b2) throws IOException;

    public void writeByteArray(byte cmd, byte[] content) throws IOException;

    void readBytes(int size) throws IOException;

    /**
     * Unlike the other writes, writeLong declares no checked exception, so an implementation
     * cannot pass an IOException up.
     */
    void writeLong(long value);

    public void setFrameSink(RemoteCamContract sink);

    public void setConfig(DeviceInfo config);

    public void setCommand(PacketCommand cmd);

    public CameraTask getTask();

    public DeviceInfo getConfig();

    public boolean isReady();

    public void flush();

    public void close();

    public byte[] readResponse();
}
