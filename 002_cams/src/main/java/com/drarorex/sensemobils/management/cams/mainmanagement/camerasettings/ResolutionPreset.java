/*
 * Lists named video frame sizes as width and height pairs, used to match camera sizes and
 * recording profiles against known resolutions.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings;

public enum ResolutionPreset {
    QCIF(176, 144),
    QVGA(320, 240),
    CIF(352, 288),
    VGA(640, 480),
    D1_CCTV(704, 480),
    DVD_NTSC(720, 480),
    FWVGA(854, 480),
    HD(1280, 720),
    FHD(1920, 1080),
    FHD_1088P(1920, 1088),
    QHD(2560, 1440),
    UHD(3840, 2160);

    public final int width, height;

    ResolutionPreset(int w, int h) { width = w; height = h; }
}
