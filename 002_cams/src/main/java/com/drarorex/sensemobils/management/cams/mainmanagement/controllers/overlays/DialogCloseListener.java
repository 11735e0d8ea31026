/*
 * Sends both cancel and dismiss callbacks into one onDialogClosed hook, which does nothing unless
 * a subclass overrides it.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.content.DialogInterface;

public class DialogCloseListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener
{
    public void onDialogClosed(DialogInterface dialog){};

    @Override public void onCancel(DialogInterface dialog)
    {
        onDialogClosed(dialog);
    }

    @Override public void onDismiss(DialogInterface dialog)
    {
        onDialogClosed(dialog);
    }
}
