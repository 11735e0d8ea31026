/*
 * Plain mutable width and height, both 0 until set; matches compares both dimensions with any
 * FrameSize.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.camera;

public class DefaultFrameSize implements FrameSize {
  private int height = 0;
  private int width = 0;

  /**
   * Package-private, so only code in this package, such as CameraDetails, creates one.
   */
  DefaultFrameSize() {

  }

  @Override
  public int getWidth() {
    return this.width;
  }

  @Override
  public void set(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public void set(Resolution res) {

    this.set(res.width, res.height);
  }

  @Override
  public boolean matches(FrameSize size) {
    return this.getWidth() == size.getWidth() && this.getHeight() == size.getHeight();
  }

  @Override
  public int getHeight() {
    return this.height;
  }
}
