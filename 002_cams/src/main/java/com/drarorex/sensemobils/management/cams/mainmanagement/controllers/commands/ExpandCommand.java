package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;

/**
 * Expand command for the local camera view. Currently only shows a toast.
 */
public class ExpandCommand implements Dismissable {
    /**
     * The presenter is used only for its view's context.
     */
    private CameraContract presenter;

    /**
     * Creates a command for the expand action.
     *
     * @param presenter interface to access a view
     */
    public ExpandCommand(CameraContract presenter) {
        this.presenter = presenter;
    }

    /**
     * Shows a toast for the expand action.
     */
    private void showExpandToast() {
        // The presenter's view must be non-null when this runs, because the toast takes its
        // context from it.
        Toast.makeText(presenter.getView().getContext(), "expand", Toast.LENGTH_SHORT).show();
    }

    /**
     * Executes callback event.
     */
    @Override
    public void dismiss() {
        // Shows the toast only; camera state and mode are left unchanged.
        showExpandToast();
    }
}
