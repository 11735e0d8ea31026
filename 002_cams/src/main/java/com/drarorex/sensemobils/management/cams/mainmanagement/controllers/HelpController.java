/*
 * Opens a help dialog when the help presenter's view is clicked, and does nothing else required by
 * the main controller contract. The constructor builds the click listener and passes it to the
 * presenter together with the activity's layout controller. Release later unregisters that
 * presenter.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.ListenerHolder;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.DeviceHelpController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.DialogButtonClickListener;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.DialogFactory;
import com.drarorex.sensemobils.management.cams.trial.R;

/**
 * Provides an access to the help page, by implementing minimum logic.
 *
 */
public class HelpController implements MainController {
    /**
     * Help presenter. release unregisters it.
     */
    private DeviceHelpController view;

    HelpController(MainActivity activity) {
        view = new DeviceHelpController(activity.getLayoutController(), createHelpListener(activity));
    }

    /**
     * Each click inflates a fresh help layout and builds a new dialog, so nothing from an earlier
     * dialog is reused or needs cleanup here.
     */
    private View.OnClickListener createHelpListener(final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = activity.getLayoutInflater().inflate(R.layout.serious_help_view, null);
                view.findViewById(R.id.emailUs).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An ACTION_SENDTO intent with a mailto URI is answered only by apps that
                        // handle that scheme, and the subject is carried in the URI query.
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("mailto:support@cams.example?subject=Help on CAMS"));
                        // startActivity throws when no app can handle the intent. The catch shows
                        // a long toast instead of letting that exception escape the click.
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(activity, R.string.email_us_error_message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // The dialog's only button is a return button whose listener adds no behaviour of
                // its own.
                DialogFactory.createDialogWithTitle(activity, R.string.action_help)
                        .setBodyView(view)
                        .setNegativeButton2(R.string.return_desc, new DialogButtonClickListener() {
                        })
                        .build()
                        .show();
            }
        };
    }

    /**
     * Help shows no device card, so setContent and getContent both throw. getControls and getPresenter
     * return null.
     */
    @Override
    public void setContent(DeviceInfo card) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeviceInfo getContent() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenerHolder getControls() {
        return null;
    }

    @Override
    public CameraContract getPresenter() {
        return null;
    }

    @Override
    public void release() {
        // This is the only place the presenter built in the constructor is unregistered, so
        // release should be called whenever this controller is discarded.
        view.unregister();
    }


}
