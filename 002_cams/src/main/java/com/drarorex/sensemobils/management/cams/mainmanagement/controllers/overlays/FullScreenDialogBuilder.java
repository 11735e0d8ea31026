/*
 * Builds a dialog in a full-screen theme by editing one Dialog that is created up front. Each
 * setter changes that dialog's placeholders directly, and build returns the same instance every
 * time. The body setters all append to the body placeholder, so calling several of them stacks
 * their views in call order.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drarorex.sensemobils.management.cams.trial.R;

public class FullScreenDialogBuilder implements DialogBuilder
{
    private Dialog dialog;

    public FullScreenDialogBuilder(Context context)
    {
        dialog = new Dialog(context, R.style.AppTheme_FullScreenDialog);
        setupDialog(dialog);
    }

    /**
     * setContentView comes first because the window's title view only exists once the content is
     * installed. removeDefaultTitle then removes that title if it is present.
     */
    private void setupDialog(Dialog dialog)
    {
        dialog.setContentView(R.layout.fullscreen_content_dialog_view);
        DialogFactory.removeDefaultTitle(dialog);
    }

    @Override public Dialog build()
    {
        return dialog;
    }

    @Override public DialogBuilder inflateBody(int layoutId,
                                               int textViewId,
                                               String text)
    {
        ViewGroup content = (ViewGroup) dialog.findViewById(R.id.bodyPlaceHolder);
        LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
        inflater.inflate(layoutId,
                         content);
        TextView message = (TextView) content.findViewById(textViewId);
        message.setText(text);
        return this;
    }

    @Override public DialogBuilder setNegativeButton2(int stringId,
                                                      DialogButtonClickListener listener)
    {
        Button dialogExit = (Button) dialog.findViewById(R.id.dialogExit);
        dialogExit.setText(stringId);
        // withDialog binds the listener to this dialog, so a tap runs the callback and then
        // dismisses the dialog.
        dialogExit.setOnClickListener(listener.withDialog(dialog));
        return this;
    }

    /**
     * Swaps the title placeholder for the given view at the same child index, keeping its place in
     * the layout. Afterwards the placeholder id is gone from the dialog.
     */
    public DialogBuilder setTitleView(View view)
    {
        View dialogTitle = dialog.findViewById(R.id.dialogTitle);
        ViewGroup parent = (ViewGroup) dialogTitle.getParent();
        int titleIndex = parent.indexOfChild(dialogTitle);
        parent.removeView(dialogTitle);
        parent.addView(view, titleIndex);
        return this;
    }

    @Override public DialogBuilder setDismissListener(DialogCloseListener listener)
    {
        // Cancelling a Dialog also dismisses it, so this listener hears cancellations too.
        dialog.setOnDismissListener(listener);
        return this;
    }

    @Override public DialogBuilder setMessageRes(int stringId)
    {
        ViewGroup content = (ViewGroup) dialog.findViewById(R.id.bodyPlaceHolder);
        LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
        inflater.inflate(R.layout.message_view,
                         content);
        TextView message = (TextView) content.findViewById(R.id.message);
        message.setText(stringId);
        return this;
    }

    @Override public DialogBuilder setBodyView(View view)
    {
        ViewGroup content = (ViewGroup) dialog.findViewById(R.id.bodyPlaceHolder);
        content.addView(view);
        return this;
    }
}
