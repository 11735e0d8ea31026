package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands;

import android.view.View;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;

/**
 * Expand command for the remote camera view. Currently only shows a toast.
 */
public class RemoteExpandCommand implements View.OnClickListener, Dismissable {
    /**
     * The presenter is used only for its view's context.
     */
    private CameraContract presenter;

    /**
     * Initialization object to access a view.
     *
     * @param presenter interface to access view
     */
    public RemoteExpandCommand(CameraContract presenter) {
        // No device or sender is touched by this command.
        this.presenter = presenter;
    }

    /**
     * Shows a toast for the remote expand action.
     */
    private void showRemoteExpandToast() {
        // Like the local expand, only a toast; the presenter's view must be non-null.
        Toast.makeText(presenter.getView().getContext(), "remote expand", Toast.LENGTH_SHORT).show();
    }

    /**
     * Executes callback event.
     */
    @Override
    public void dismiss() {
        showRemoteExpandToast();
    }

    /**
     * Performs action when user presses button to expand remote preview.
     *
     * @param v view to get access to UI
     */
    @Override
    public void onClick(View v) {
        // A click and dismiss do the same thing.
        dismiss();
    }
}
