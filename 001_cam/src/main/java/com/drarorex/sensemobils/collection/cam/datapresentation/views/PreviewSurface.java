/*
 * Minimal preview contract used by controllers: start and stop the camera preview, give the view's
 * Context, and toggle an overlay view.
 */
package com.drarorex.sensemobils.collection.cam.datapresentation.views;

import android.content.Context;
import android.view.View;

/**
 * Camera preview surface: starts and stops the preview and gives a context
 */
public interface PreviewSurface {
    void startPreview();

    Context getContext();

    void stopPreview();

    /**
     * Shows the given view over the preview if it is hidden, hides it otherwise
     */
    void toggleVisibility(View view);
}
