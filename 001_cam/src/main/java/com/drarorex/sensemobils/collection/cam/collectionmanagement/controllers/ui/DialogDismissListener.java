/*
 * Routes both cancel and dismiss events to onDialogDismissed. Subclasses override it, and by
 * default it does nothing.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui;

import android.content.DialogInterface;

public class DialogDismissListener implements
        DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    public void onDialogDismissed(DialogInterface dialog) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onDialogDismissed(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        onDialogDismissed(dialog);
    }

}
