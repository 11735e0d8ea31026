/*
 * Big-endian stream helpers: a 4-byte int read, a loop that fills an array range until end of
 * stream, an 8-byte long write, and a timed fill reporting whether it overran.
 */
package com.drarorex.sensemobils.management.cams.io;

import android.os.SystemClock;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper {
    /**
     * Shared by every writeLong call on this instance, so one instance should not serve concurrent
     * writers.
     */
    private byte[] writeBuffer = new byte[8];
    private byte[] readBuffer = new byte[8];

    public int readInt(InputStream in) throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        // read returns -1 at end of stream, so any missing byte makes the OR negative; bytes 0x00
        // 0x00 0x01 0x02 give 258.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    public void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        // Fills b from index off up to (not including) index len
        int count = 0;
        while (off < len && count > -1) {
            count = in.read(b, off, len - off);
            // At end of stream count is -1, which moves off back by one and ends the loop, so the
            // check below throws EOFException.
            off += count;
        }
        if (off < len) {
            throw new EOFException();
        }
    }

    public void writeLong(OutputStream out, long v) throws IOException {
        writeBuffer[0] = (byte)(v >>> 56);
        writeBuffer[1] = (byte)(v >>> 48);
        writeBuffer[2] = (byte)(v >>> 40);
        writeBuffer[3] = (byte)(v >>> 32);
        writeBuffer[4] = (byte)(v >>> 24);
        writeBuffer[5] = (byte)(v >>> 16);
        writeBuffer[6] = (byte)(v >>>  8);
        writeBuffer[7] = (byte)(v >>>  0);
        out.write(writeBuffer, 0, 8);
    }

    /**
     * The read is never cut short; elapsed uptime is measured afterwards, and true means it
     * exceeded timeoutMillis.
     */
    public boolean readFullyWithTimeout(InputStream in, byte[] b, int off, int len, long timeoutMillis) throws IOException {
        long start = SystemClock.uptimeMillis();
        readFully(in, b, off, len);
        long end = SystemClock.uptimeMillis();
        long duration = end - start;
        return duration > timeoutMillis;
    }

}
