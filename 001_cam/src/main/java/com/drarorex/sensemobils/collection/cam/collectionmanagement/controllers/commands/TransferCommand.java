/*
 * Streams a listing of the device's photos and videos to the manager. execute walks the external
 * images table and then the videos table, each newest first, and builds a Thumbnail for every row.
 * sendEntry packs each Thumbnail into one fixed-size record and writes it with command byte 8 over
 * the transport for payload. Both setTransport and setPayload must be called before execute.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.drarorex.sensemobils.collection.cam.bluetooth.OutputChannel;
import com.drarorex.sensemobils.collection.cam.bluetooth.Transport;
import com.drarorex.sensemobils.collection.cam.stream.codec.Codec;
import com.drarorex.sensemobils.collection.cam.stream.codec.Thumbnail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Answers the manager's request for the list of photos and videos, through the transport
 * connection given as payload: one entry per media store item, 8, then its JPEG thumbnail padded
 * with zeros to 4096 bytes, then "id&name&date" padded with zeros to 88 bytes.
 */
public class TransferCommand implements Command {
    private Context context;
    private Transport<Byte, byte[], Codec<Byte, byte[], OutputChannel>> transport;
    /**
     * Passed unchanged to every transport.write; which connection it names is up to the transport.
     */
    private Object payload;

    public TransferCommand(Context context) {
        this.context = context;
    }

    public void setTransport(Transport<Byte, byte[], Codec<Byte, byte[], OutputChannel>> transport) {
        this.transport = transport;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Sends the entries of one media store table, newest first; the name keeps its extension,
     * which tells the manager whether it is a picture.
     */
    private void sendEntries(Uri table, boolean video) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // The projection order fixes the column indexes 0, 1 and 2 read below. DATE_ADDED is in
        // seconds, hence the multiplication by 1000.
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // A null cursor means nothing is sent for this table, and the next table still runs.
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // MICRO_KIND is the smallest thumbnail kind the media store offers.
                Bitmap bitmap = video
                        ? MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MICRO_KIND, null)
                        : MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                // The date is formatted in the device's default locale and time zone, so the
                // manager receives display text, not a number.
                String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new Date(cursor.getLong(2) * 1000));
                sendEntry(new Thumbnail(id, bitmap, cursor.getString(1), date));
            }
        } finally {
            cursor.close();
        }
    }

    private void sendEntry(Thumbnail thumbnail) throws IOException {
        // Each record is 4184 bytes. A new zero-filled array for every entry gives the padding
        // after the JPEG and after the text.
        byte[] entry = new byte[Thumbnail.getMaxJpegSize() + Thumbnail.getMaxTextSize()];
        // The quality goes down until the JPEG fits its 4096 bytes.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The size() == 0 test forces a first pass at quality 80, and each later pass drops by 10.
        // Example: a 5000-byte result at 80 is retried at 70, then 60, and so on until it fits.
        for (int quality = 80; jpeg.size() == 0 || jpeg.size() > Thumbnail.getMaxJpegSize(); quality -= 10) {
            jpeg.reset();
            thumbnail.getBitmap().compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        }
        System.arraycopy(jpeg.toByteArray(), 0, entry, 0, jpeg.size());
        // The fields are joined with '&' and encoded in the platform default charset. Text longer
        // than the slot is cut at the slot size, so its tail is lost.
        byte[] text = (thumbnail.getId() + "&" + thumbnail.getName() + "&" + thumbnail.getDate()).getBytes();
        System.arraycopy(text, 0, entry, Thumbnail.getMaxJpegSize(), Math.min(text.length, Thumbnail.getMaxTextSize()));
        // An IOException here ends the whole listing, because execute catches it outside both
        // loops.
        transport.write(payload, (byte) 8, entry);
    }

    @Override
    public void execute() {
        try {
            // Images always go before videos, so the manager receives every photo entry first.
            sendEntries(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
            sendEntries(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        } catch (IOException e) {
            // The link was lost; the transport listens again.
        }
    }
}
