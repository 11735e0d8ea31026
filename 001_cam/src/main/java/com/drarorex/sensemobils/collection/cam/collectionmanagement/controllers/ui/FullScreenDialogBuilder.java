/*
 * Builds one full-screen Dialog in the constructor and fills parts of it in place: body
 * placeholder, exit button, dismiss listener and title. build() returns that same instance. Body
 * methods inflate or add into the same placeholder, so several calls stack their content in order.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drarorex.sensemobils.collection.cam.R;

public class FullScreenDialogBuilder implements DialogBuilder {
    private Dialog dialog;

    FullScreenDialogBuilder(Context context) {
        dialog = new Dialog(context, R.style.AppTheme_FullScreenDialog);
        setupDialog(dialog);
    }

    private void setupDialog(Dialog dialog) {
        dialog.setContentView(R.layout.fullscreen_content_dialog_view);
        DialogFactory.removeTitle(dialog);
    }

    @Override public Dialog build() {
        return dialog;
    }

    @Override public DialogBuilder inflateBody(int layoutId, int viewId, String text) {
        ViewGroup bodyContentHolder = (ViewGroup) dialog.findViewById(R.id.bodyPlaceHolder);

        LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
        // Inflating with the placeholder as root attaches the layout to it. viewId is then looked
        // up within the placeholder, where the first matching view wins.
        inflater.inflate(layoutId, bodyContentHolder);

        TextView autoLinkText = (TextView) bodyContentHolder.findViewById(viewId);
        autoLinkText.setText(text);

        return this;
    }

    @Override public DialogBuilder negativeButton(int textId, DialogClickListener listener) {
        Button dialogExit = (Button) dialog.findViewById(R.id.dialogExit);
        dialogExit.setText(textId);
        // attach lets the button's click dismiss this dialog after onDialogClick runs.
        dialogExit.setOnClickListener(listener.attach(dialog));
        return this;
    }

    @Override public DialogBuilder setBodyView(View view) {
        ViewGroup bodyHolder = (ViewGroup) dialog.findViewById(R.id.bodyPlaceHolder);
        bodyHolder.addView(view);
        return this;
    }

    @Override public DialogBuilder dismissListener(DialogDismissListener listener) {
        // Only a dismiss listener is set. On the platform, a cancelled dialog is also dismissed,
        // so it runs in both cases.
        dialog.setOnDismissListener(listener);
        return this;
    }

    @Override public DialogBuilder message(int stringId) {
        ViewGroup bodyHolder = (ViewGroup) dialog.findViewById(R.id.bodyPlaceHolder);
        LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
        inflater.inflate(R.layout.message_view, bodyHolder);

        TextView textView = (TextView) bodyHolder.findViewById(R.id.message);
        textView.setText(stringId);
        
        return this;
    }

    /**
     * Swaps the layout's title view for the given view at the same child index, so the new title
     * keeps its position.
     */
    public DialogBuilder setTitleView(View titleContent) {
        View title = dialog.findViewById(R.id.dialogTitle);
        ViewGroup parent = (ViewGroup) title.getParent();
        int index = parent.indexOfChild(title);

        parent.removeView(title);
        parent.addView(titleContent, index);
        return this;
    }
}
