/*
 * Named video frame sizes in pixels, width then height, listed in ascending pixel count from QCIF
 * to UHD.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.camera;

public enum  Resolution {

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

  public final int width;
  public final int height;

  private Resolution(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
