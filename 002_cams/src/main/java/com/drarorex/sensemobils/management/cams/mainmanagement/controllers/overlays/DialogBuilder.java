package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.app.Dialog;
import android.view.View;

/**
 * Setters return the builder for chaining. In the full-screen version, the body setters append to
 * one placeholder and the negative button dismisses the dialog. In the alert version below API 17,
 * the close listener hears only cancels.
 */
public interface DialogBuilder
{
    /**
     * Call this method to generate a usable Dialog object.
     *
     * @return the dialog.
     */
    Dialog build();

    /**
     * Call this method to inflate a view which will be set as the body of the dialog, as well as
     * set the specified text to the textview found in it.
     *
     * @param layoutId   the layout to inflate.
     * @param textViewId the id of the TextView to set the text to.
     * @param text       the text to set.
     */
    DialogBuilder inflateBody(int layoutId,
                              int textViewId,
                              String text);

    /**
     * Call this method to set up the negative button of the dialog.
     *
     * @param stringId the resource id of the desired text of the button.
     * @param listener the listener called when the button is pressed.
     */
    DialogBuilder setNegativeButton2(int stringId,
                                     DialogButtonClickListener listener);

    /**
     * Call this method to register a listener which will be called when the dialog is closed.
     *
     * @param listener the listener itself.
     */
    DialogBuilder setDismissListener(DialogCloseListener listener);

    /**
     * Call this method to set the desired message found as the body of the dialog.
     *
     * @param stringId the resource id of the message.
     */
    DialogBuilder setMessageRes(int stringId);

    /**
     * Call this method to set the body of the dialog through a View object.
     *
     * @param view the view.
     */
    DialogBuilder setBodyView(View view);
}
