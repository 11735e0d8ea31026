/*
 * Start and stop contract for camera preview views; getContext and getResources match methods
 * every View already provides.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.views;

import android.content.Context;
import android.content.res.Resources;

/**
 * Interface to a camera preview surface used to start and stop the preview and getting a context
 */
public interface PreviewSurface {
    public void start();

    public Context getContext();

    public Resources getResources();

    public void stop();
}
