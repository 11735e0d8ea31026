package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands;

import android.view.View;

import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CaptureController;

/**
 * Toggles the visibility of a view on the preview
 *
 */
public class PreviewViewCommand implements Command {
    private View view;
    private CaptureController host;

    /**
     * Constructor
     * @param capture the parent CaptureController
     */
    public PreviewViewCommand(CaptureController capture) {
        host = capture;
    }

    /**
     * Sets the affected preview view
     * @param view
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * Toggles the on-screen visibility of the view
     */
    @Override
    public void execute() {
        // setView must have been called first. The toggling itself is done by the host's view.
        host.getView().toggleVisibility(view);
    }
}
