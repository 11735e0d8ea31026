/*
 * Reads one length-prefixed encoded image from a stream into a reusable byte buffer and decodes it
 * into an RGB_565 bitmap. Call transform or readStream first: it sets streamLength, fills buffer
 * from offset 0, stores the trailing orientation byte and records whether the timed read finished
 * in time. Then process decodes the buffered bytes, on Honeycomb and later through decodeBitmap,
 * which reuses earlier bitmaps, and otherwise through decodeBytes with the static options. The
 * buffer, the length and both bitmaps are per-instance state carried between these two calls, so
 * each process call reflects only the most recent read.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.decoding;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.os.Build;

import com.drarorex.sensemobils.management.cams.io.Converter;
import com.drarorex.sensemobils.management.cams.io.StreamHelper;

import java.io.InputStream;

/**
 * Decodes images from {@link java.io.InputStream}
 */
public class ImageDecoder extends StreamHelper implements Converter, Processor<Void, Void, Bitmap> {

    private static final Bitmap.Config pixelConfig = Bitmap.Config.RGB_565;
    /**
     * RGB_565 is 16 bits per pixel, so this is 2; decodeBitmap uses it to estimate the bytes a
     * frame needs.
     */
    private static final short bytesPerPixel = (short) (ImageFormat.getBitsPerPixel(ImageFormat.RGB_565) / 8);
    /**
     * Created once by the first constructor and read only by decodeBytes, the pre-Honeycomb path.
     */
    private static BitmapFactory.Options sharedOptions;
    private final BitmapFactory.Options boundsOptions, decodeOptions;
    private boolean readTooSlow;
    /**
     * Grows through ensureCapacity to fit the largest frame seen so far and never shrinks.
     */
    private byte[] buffer = new byte[3500];
    /**
     * currentBitmap is decoded into again whenever a frame has its dimensions; previousBitmap
     * holds the frames whose size differs from it.
     */
    private Bitmap previousBitmap, currentBitmap;
    private int streamLength;
    private int orientation;

    public ImageDecoder() {
        super();

        this.decodeOptions = new BitmapFactory.Options();
        this.boundsOptions = new BitmapFactory.Options();

        synchronized (ImageDecoder.this) {
            // Static options are set up only when no earlier constructor has created them.
            if (sharedOptions == null) {
                sharedOptions = new BitmapFactory.Options();
                configureOptions(sharedOptions);
            }
            // decodeOptions and boundsOptions are used only by decodeBitmap, which process calls
            // only on Honeycomb and later, so older versions leave them at their defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                configureOptions(this.decodeOptions);
                configureOptions(this.boundsOptions);

                // With bounds-only decoding, the decode call fills outWidth and outHeight and
                // allocates no pixels.
                this.boundsOptions.inJustDecodeBounds = true;
            }
        }
    }

    /**
     * Decodes a byte buffer into a bitmap
     *
     * @param data Encoded image bytes
     * @param size Number of bytes to decode
     * @return Decoded bitmap or null
     */
    private static Bitmap decodeBytes(final byte[] data, final int size) {
        Bitmap result = null;

        try {
            // Exceptions are swallowed, so undecodable or truncated data gives null to the caller.
            result = BitmapFactory.decodeByteArray(data, 0, size, sharedOptions);
        } catch (final Exception ignored) {
        }

        return result;
    }

    /**
     * Pre-allocates space for a buffer
     *
     * @param minCapacity required buffer size
     */
    private void ensureCapacity(final int minCapacity) {
        // Growth happens only when the new length is larger; for example a 5000-byte frame with a
        // 3500-byte buffer grows it, while a zero or negative length never does.
        if (minCapacity - this.buffer.length > 0) {
            growBuffer(minCapacity);
        }
    }

    private void configureOptions(final BitmapFactory.Options options) {
        options.inPreferredConfig = pixelConfig;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            options.inMutable = true;
    }

    /**
     * Increases the current buffers capacity
     * @param minCapacity required buffer size
     */
    private void growBuffer(final int minCapacity) {
        final int oldCapacity = this.buffer.length;

        // Doubling covers the usual case: 3500 becomes 7000; a 10000-byte request overrides that
        // and gets exactly 10000.
        int newCapacity = oldCapacity << 1;

        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }

        // doubling overflowed
        if (newCapacity < 0) {
            if (minCapacity < 0)
                throw new OutOfMemoryError();
            newCapacity = Integer.MAX_VALUE;
        }

        // Old contents are not copied, because readStream refills the buffer from offset 0 right
        // after growing it.
        this.buffer = new byte[newCapacity];
    }

    /**
     * Decodes the buffered image, reusing a previously decoded bitmap where possible
     *
     * @return The decoded {@link android.graphics.Bitmap}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Bitmap decodeBitmap() {
        // The first frame has nothing to reuse and falls through to a plain decode that becomes
        // currentBitmap.
        if (this.currentBitmap != null) {

            BitmapFactory.decodeByteArray(buffer, 0, streamLength, this.boundsOptions);

            final int height = this.boundsOptions.outHeight;
            final int width = this.boundsOptions.outWidth;

            // Same width and height: the new frame is decoded into currentBitmap in place, so
            // earlier references to it see the new pixels.
            if (this.currentBitmap.getHeight() == height && this.currentBitmap.getWidth() == width) {
                this.decodeOptions.inBitmap = this.currentBitmap;
            } else {

                if (this.previousBitmap != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // From KitKat, any bitmap with enough allocated bytes can be reused; for
                        // example 640 by 480 needs 640 * 480 * 2 = 614400 bytes.
                        this.decodeOptions.inBitmap = this.previousBitmap.getAllocationByteCount() >= height * width * bytesPerPixel ? this.previousBitmap : null;
                    } else {
                        // Before KitKat, reuse needs an exact size match, so other sizes get a
                        // fresh bitmap.
                        this.decodeOptions.inBitmap = this.previousBitmap.getHeight() == height && this.previousBitmap.getWidth() == width ? this.previousBitmap : null;
                    }
                } else {
                    this.decodeOptions.inBitmap = null;
                }

                // Different-sized frames go to previousBitmap and leave currentBitmap alone, so
                // later frames at the original size can still reuse it.
                this.previousBitmap = BitmapFactory.decodeByteArray(buffer, 0, streamLength, this.decodeOptions);
                return previousBitmap;
            }
        }

        this.currentBitmap = BitmapFactory.decodeByteArray(buffer, 0, streamLength, this.decodeOptions);

        return this.currentBitmap;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public Bitmap process(final Void d) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? decodeBitmap() : decodeBytes(this.buffer, this.streamLength);
    }

    @Override
    public Converter transform(final Object input) {
        // Input that is not an InputStream fails here with a ClassCastException.
        return readStream((InputStream) input);
    }

    // Reads the image length, the image bytes and then one orientation byte
    public Converter<Byte, byte[], InputStream> readStream(final InputStream inputStream) {
        try {
            // The stream carries the byte count first; the image bytes and the orientation byte
            // follow.
            streamLength = readInt(inputStream);
            ensureCapacity(streamLength);

            readTooSlow = readFullyWithTimeout(inputStream, buffer, 0, streamLength, 76L);
            // read() gives -1 at end of stream, so orientation can be -1 as well as a value from 0
            // to 255.
            orientation = inputStream.read();
            return this;
        } catch (Throwable t) {
            // Checked exceptions such as IOException reach the caller unwrapped, although this
            // method declares none.
            throw sneakyThrow(t);
        }
    }

    public boolean isReadInTime() {
        return !readTooSlow;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
