/*
 * Carries the bytes sent to the manager through a 16 KB buffer and adds int writes through
 * BigEndianIo, so a caller can write a whole frame and then flush once.
 */
package com.drarorex.sensemobils.collection.cam.bluetooth;

import com.drarorex.sensemobils.collection.cam.stream.codec.BigEndianIo;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Buffered stream to the manager; nothing is sent before flush.
 */
public class OutputChannel extends BufferedOutputStream {
    private final BigEndianIo io = new BigEndianIo();

    public OutputChannel(OutputStream out) {
        super(out, 16 * 1024);
    }

    /**
     * Writes the int most significant byte first
     */
    public void writeInt(int value) {
        io.write(this, value);
    }
}
