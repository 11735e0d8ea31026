/*
 * Animation that rotates a view from one angle to another around a pivot given in pixels.
 * setRotation stores the angles and pivot and makes the end angle persist after the animation
 * ends. initialize resolves the pivot again for the view's size, and applyTransformation builds
 * each frame's rotation matrix from the interpolated time.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.camera;

import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PivotRotation extends Animation {
  private int pivotXType = ABSOLUTE;
  private int pivotYType = ABSOLUTE;
  private float pivotXValue = 0.0F;
  private float pivotYValue = 0.0F;
  private float fromDegrees;
  private float toDegrees;
  private float pivotX;
  private float pivotY;

  private void resolvePivots() {
    // Resolving right away gives the pivot a value even before initialize runs.
    if(this.pivotXType == ABSOLUTE) {
      this.pivotX = this.pivotXValue;
    }
    if(this.pivotYType == ABSOLUTE) {
      this.pivotY = this.pivotYValue;
    }
  }

  public void setRotation(float fromDegree, float toDegree, float pivotX, float pivotY) {
    this.fromDegrees = fromDegree;
    this.toDegrees = toDegree;
    // ABSOLUTE means pixels, so the pivot values are used as given.
    this.pivotXType = ABSOLUTE;
    this.pivotYType = ABSOLUTE;
    this.pivotXValue = pivotX;
    this.pivotYValue = pivotY;
    this.resolvePivots();
    this.setFillAfter(true);
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    float scale = 1;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      scale = this.getScaleFactor();
    }
    // Linear between the two angles: from 0 to 90 at time 0.5 gives 45.
    float degrees = this.fromDegrees + (this.toDegrees - this.fromDegrees) * interpolatedTime;
    // A pivot of exactly 0,0 rotates about the origin; any other pivot is scaled by the
    // animation's scale factor, which stays 1 before API 11.
    if(this.pivotX == 0.0F && this.pivotY == 0.0F) {
      t.getMatrix().setRotate(degrees);
    } else {
      t.getMatrix().setRotate(degrees, scale * this.pivotX, scale * this.pivotY);
    }

  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);
    // resolveSize returns an ABSOLUTE value unchanged, so the view and parent sizes do not move
    // the pivot.
    this.pivotX = this.resolveSize(this.pivotXType, this.pivotXValue, width, parentWidth);
    this.pivotY = this.resolveSize(this.pivotYType, this.pivotYValue, height, parentHeight);
  }
}
