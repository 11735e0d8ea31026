/*
 * Shows bitmaps through its own image matrix, which rotates each bitmap by imageRotation and
 * stretches it to fill the whole view. The matrix is rebuilt when the view size changes, when
 * applyRotation is called, or when a bitmap with new dimensions arrives. imageRect stays empty
 * until the first bitmap, and the matrix is not built before then. On Gingerbread MR1 and older,
 * each new bitmap causes the previous one to be recycled.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * <p>Displays camera frames scaled and rotated to fill the view.</p>
 *
 * <p>Frames are delivered by {@link #setImageBitmap(android.graphics.Bitmap)}.</p>
 */
public class CamImage extends ImageView {

    /**
     * Static scratch rectangle, shared by all instances and used only inside updateMatrix.
     */
    private static RectF rotatedBounds = new RectF();
    private RectF viewBounds = new RectF();
    /**
     * Rotation defaults to 90 degrees.
     */
    protected int viewWidth, viewHeight, imageRotation = 90;
    protected Matrix imageMatrix = new Matrix();
    private RectF imageRect = new RectF();
    private Bitmap lastBitmap;

    public CamImage(final Context context, final AttributeSet attrs) {
        super(context, attrs);

    }

    protected void updateMatrix() {
        // For quarter turns, the image rect is rotated about the view centre to get its bounding
        // box, which is then scaled to fill the view; preRotate makes the rotation happen before
        // that scaling. A 640 by 480 frame turned 90 degrees becomes a 480 by 640 box stretched to
        // the view.
        if (imageRotation == 90 || imageRotation == 270) {
            rotatedBounds.set(imageRect);

            imageMatrix.setRotate(imageRotation, viewWidth / 2, viewHeight / 2);
            imageMatrix.mapRect(rotatedBounds);
            imageMatrix.setRectToRect(rotatedBounds, viewBounds, Matrix.ScaleToFit.FILL);

            imageMatrix.preRotate(imageRotation, viewWidth / 2, viewHeight / 2);
        } else {
            // For 0 and 180 the unrotated rect is filled directly; any other angle is filled
            // without rotation.
            this.imageMatrix.setRectToRect(this.imageRect, viewBounds, Matrix.ScaleToFit.FILL);

            if (this.imageRotation == 180) {
                // Because the filled image covers the view exactly, turning it about the view
                // centre keeps it in place.
                this.imageMatrix.postRotate(this.imageRotation, viewWidth / 2, viewHeight / 2);
            }
        }

        setImageMatrix(imageMatrix);
    }

    public void applyRotation(final int rotation) {
        this.imageRotation = rotation;

        // Without a bitmap there is no image rect to map yet.
        if (!this.imageRect.isEmpty())
            updateMatrix();
    }

    protected void updateBitmapBounds(final Bitmap image) {
        // The current drawable still holds the previous bitmap here, since setImageBitmap calls
        // this first; the matrix is rebuilt only when the dimensions change.
        if (this.getDrawable() == null || this.getDrawable().getIntrinsicHeight() != image.getHeight()
                || this.getDrawable().getIntrinsicWidth() != image.getWidth()) {
            this.imageRect.set(0, 0, image.getWidth(), image.getHeight());
            updateMatrix();
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.viewWidth = w;
        this.viewHeight = h;

        viewBounds = new RectF(0, 0, this.viewWidth, this.viewHeight);

        if (!imageRect.isEmpty())
            updateMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        this.updateBitmapBounds(bm);

        super.setImageBitmap(bm);

        // Only old platform versions recycle the replaced bitmap; on newer ones it is left to the
        // garbage collector.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (this.lastBitmap != null) {
                this.lastBitmap.recycle();
            }

            lastBitmap = bm;
        }
    }

    public void setImageRotation(int rotation) {
        // Unlike applyRotation, this does not rebuild the matrix, so the angle takes effect at the
        // next size change or new-sized bitmap.
        imageRotation = rotation;
    }
}
