/*
 * Routes both dialog-button clicks and plain view clicks into one onButtonClick hook that
 * subclasses override. The default hook does nothing.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

public class DialogButtonClickListener implements DialogInterface.OnClickListener, View.OnClickListener
{
    private Dialog dialog;

    DialogButtonClickListener withDialog(Dialog dialog)
    {
        this.dialog = dialog;
        return this;
    }

    public void onButtonClick(DialogInterface dialog,
                              int which){};

    @Override public void onClick(DialogInterface dialog,
                                  int which)
    {
        onButtonClick(dialog,
                      which);
    }

    /**
     * A plain view click reports which as 0 and then dismisses the dialog, when withDialog
     * supplied one.
     */
    @Override public void onClick(View v)
    {
        onButtonClick(dialog,
                      0);
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }
}
