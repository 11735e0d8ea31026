/*
 * Turns camera frames into JPEGs for streaming and writes them to an OutputChannel. The
 * constructor fixes a sampling factor from the frame area, the output rectangle and a reusable
 * buffer. process then either downsamples and compresses an NV21 frame or keeps a ready JPEG, and
 * returns this so the caller can write it. The JPEG and its length stay in fields only until the
 * next process call, so each write must happen before the next frame is processed.
 */
package com.drarorex.sensemobils.collection.cam.datapresentation.encoding;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.drarorex.sensemobils.collection.cam.bluetooth.OutputChannel;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.Resolution;
import com.drarorex.sensemobils.collection.cam.stream.codec.Codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Makes a JPEG of each frame: mode 1 downsamples an NV21 preview frame and compresses it, mode 2
 * takes picture data that is already JPEG. The result is this encoder, which writes the last JPEG
 * as a big-endian length, the bytes and the orientation byte.
 */
public class JpegEncoder implements FrameProcessor<Integer, byte[], Codec<Byte, byte[], OutputChannel>>,
        Codec<Byte, byte[], OutputChannel> {
    /**
     * Area of the QVGA preset, the unit for choosing sampleFactor.
     */
    private static final int minPixels = Resolution.QVGA.width * Resolution.QVGA.height;
    /**
     * The frame width is also passed to downsample as the byte length of one row, so frames are
     * taken to have no row padding.
     */
    private final int width;
    private final int sampleFactor;
    private final Rect rect;
    private final ByteArrayOutputStream jpegStream;
    /**
     * Holds one downsampled NV21 frame: 1.5 bytes per pixel divided by the square of the factor.
     * Example: a factor of 2 gives a quarter of the full frame's bytes.
     */
    private final byte[] scratchBuffer;
    /**
     * This may be the stream's internal array, which is longer than the image; only the first
     * length bytes are written.
     */
    private byte[] jpeg;
    private int length;
    /**
     * The mode starts at 1, so frames are compressed until setMode is called.
     */
    private int mode = 1;
    private byte orientation;

    public JpegEncoder(int width, int height) {
        this.width = width;
        int area = width * height;
        // Example: an area 20 times QVGA gets factor 4, so the downsampled frame keeps 1/16 of the
        // pixels. An area below QVGA gets 1, meaning no downsampling.
        sampleFactor = area >= minPixels * 64 ? 16
                : area >= minPixels * 36 ? 8
                : area >= minPixels * 16 ? 4
                : area >= minPixels ? 2 : 1;
        // The same rectangle sizes the YuvImage and selects the area to compress, both in
        // downsampled pixels. Integer division drops any remainder.
        rect = new Rect(0, 0, width / sampleFactor, height / sampleFactor);
        jpegStream = new ByteArrayOutputStream() {
            @Override
            public synchronized byte[] toByteArray() {
                // The internal array, without a copy; only the first size() bytes are valid.
                return buf;
            }
        };
        scratchBuffer = new byte[(area + area / 2) / (sampleFactor * sampleFactor)];
    }

    private byte[] downsample(int factor, byte[] input, int inputSize, int rowBytes, byte[] output) {
        if (factor > 1) {
            // NV21 chroma is the last third of the frame; 460800 bytes gives a boundary at 307200.
            int uvBoundary = inputSize - (inputSize / 3);
            int srcIncrement = factor;
            int dstPos = 0;
            // Luma keeps every factor-th byte of every factor-th row; in chroma the step doubles
            // and whole V/U pairs are copied.
            for (int i = 0; i < inputSize; i += srcIncrement) {
                // Example with factor 2 and width 640: each kept luma row gives 320 bytes. Each
                // kept chroma row, read in steps of 4, gives 160 V/U pairs, again 320 bytes, which
                // matches the layout of a half-size NV21 frame.
                if (i < uvBoundary && (i / rowBytes) % factor == 0) {
                    output[dstPos++] = input[i];
                } else if (i >= uvBoundary) {
                    if (i == uvBoundary) {
                        srcIncrement *= 2;
                    }
                    if ((i / rowBytes) % factor == 0) {
                        System.arraycopy(input, i, output, dstPos, 2);
                        dstPos += 2;
                    }
                }
            }
            input = output;
        }
        // With factor 1 the frame array itself is returned, so it is compressed directly, without
        // going through scratchBuffer.
        return input;
    }

    @Override
    public Codec<Byte, byte[], OutputChannel> process(byte[] frame) {
        if (mode == 2) {
            // The caller's array is kept, not copied, and must stay unchanged until write.
            jpeg = frame;
            length = frame.length;
        } else {
            // Any mode other than 2 takes this path, while isYuvMode is true only for 1.
            jpegStream.reset();
            byte[] buffer = downsample(sampleFactor, frame, frame.length, width, scratchBuffer);
            new YuvImage(buffer, ImageFormat.NV21, rect.width(), rect.height(), null)
                    .compressToJpeg(rect, 50, jpegStream);
            jpeg = jpegStream.toByteArray();
            length = jpegStream.size();
        }
        return this;
    }

    @Override
    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public boolean isYuvMode() {
        return mode == 1;
    }

    /**
     * @param orientation Quarter turns, 0 to 3, sent after each JPEG
     */
    public void setOrientation(byte orientation) {
        this.orientation = orientation;
    }

    @Override
    public <WriteException extends Exception> void write(OutputChannel to) {
        to.writeInt(length);
        try {
            // If writing the body fails, the IOException is rethrown unchecked, and the length may
            // already be on the channel by then.
            to.write(jpeg, 0, length);
            to.write(orientation);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
