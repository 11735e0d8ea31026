package com.drarorex.sensemobils.collection.cam.stream.codec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Holds one item's id, bitmap, name and date. A missing bitmap is replaced lazily by a
 * placeholder.
 */
public class Thumbnail {
  private Bitmap bitmap;
  private long id;
  private String name;
  private String date;
  private Canvas canvas = new Canvas();

  public Thumbnail(long id, Bitmap thumb, String name, String date) {
    this.id = id;
    this.bitmap = thumb;
    this.name = name;
    this.date = date;
  }

  public static int getMaxTextSize() {
    return 88;
  }

  public static int getMaxJpegSize() {
    return 4096;
  }

  // Falls back to a dark gray placeholder when no bitmap was given
  public Bitmap getBitmap() {
    Bitmap res;
    if(this.bitmap == null) {
      // The placeholder is stored in the field, so later calls return this same 96x96 bitmap.
      this.bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);
      this.canvas.setBitmap(this.bitmap);
      this.canvas.drawColor(Color.DKGRAY);
      res = this.bitmap;
    } else {
      res = this.bitmap;
    }
    return res;
  }

  public String getName() {
    return this.name;
  }

  public String getDate() {
    return this.date;
  }

  public long getId() {
    return this.id;
  }
}
