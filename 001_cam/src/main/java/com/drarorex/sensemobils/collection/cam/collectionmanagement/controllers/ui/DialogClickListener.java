/*
 * One click callback for both platform dialog buttons and plain views; subclasses override
 * onDialogClick, which does nothing by default.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

public class DialogClickListener  implements
        DialogInterface.OnClickListener, View.OnClickListener {
    private Dialog dialog;

    /**
     * Must be called before the listener is set on a plain view, otherwise the view click cannot
     * dismiss a dialog.
     */
    DialogClickListener attach(Dialog dialog) {
        this.dialog = dialog;
        return this;
    }

    public void onDialogClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onDialogClick(dialog, which);
    }

    @Override
    public void onClick(View v) {
        // A plain view click reports 0 as which and then dismisses the attached dialog, since a
        // plain button does not close the dialog on its own.
        onDialogClick(dialog, 0);

        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
