package com.drarorex.sensemobils.collection.cam.stream.codec;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Holds one item's id, bitmap, name and path. A missing bitmap is replaced lazily by a
 * placeholder.
 */
public class Thumbnail {
  private Bitmap bitmap;
  private long id;
  private String name;
  private String path;
  private Canvas canvas = new Canvas();

  public Thumbnail(long id, Bitmap thumb, String name, String path) {
    this.id = id;
    this.bitmap = thumb;
    this.name = name;
    this.path = path;
  }

  public static int getSmallSize() {
    return 88;
  }

  public static int getLargeSize() {
    return 4096;
  }

  // Falls back to a dark gray placeholder when no bitmap was given
  public Bitmap getBitmap() {
    Bitmap res;
    if(this.bitmap == null) {
      // The placeholder is stored in the field, so later calls return this same 96x96 bitmap.
      this.bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);
      this.canvas.setBitmap(this.bitmap);
      this.canvas.drawColor(-12303292);
      res = this.bitmap;
    } else {
      res = this.bitmap;
    }
    return res;
  }

  public String getName() {
    return this.name;
  }

  public String getPath() {
    return this.path;
  }

  public long getId() {
    return this.id;
  }
}
