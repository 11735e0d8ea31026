/*
 * Mutable width and height; matches tests both against another FrameSize.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.camera;

public interface FrameSize {
  int getWidth();

  void set(int width, int height);

  void set(Resolution resolution);

  boolean matches(FrameSize other);

  int getHeight();
}
