/*
 * Value holder whose file id, Bitmap, file name and date are set only in the constructor, plus two
 * static size constants.
 */
package com.drarorex.sensemobils.management.cams.io;

import android.graphics.Bitmap;

/**
 * Container of photoData
 */
public class PhotoData {
    private Bitmap bitmap;
    private String fileName;
    private String fileDate;
    private long fileId;

    public PhotoData(long fileId, Bitmap bitmap, String fileName, String fileDate) {
        this.fileId = fileId;
        this.bitmap = bitmap;
        this.fileName = fileName;
        this.fileDate = fileDate;
    }

    public static int getTextSize() {
        return 88;
    }

    /**
     * Fixed at 4 * 1024 = 4096.
     */
    public static int getMaxBufferSize() {
        return 4 * 1024;
    }

    public Bitmap getBitmap() {

        return bitmap;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileDate() {
        return fileDate;
    }

    public long getFileId() {
        return fileId;
    }
}
