/*
 * Adapts the platform AlertDialog.Builder to DialogBuilder; DialogFactory returns it when ads are
 * disabled. Each method delegates to the matching platform setter and returns this builder, so
 * calls chain. The casts hold because the platform setters return the same builder object.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AlertDialogBuilder extends AlertDialog.Builder implements DialogBuilder {
    private LayoutInflater inflater;

    AlertDialogBuilder(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    @Override public Dialog build() {
        return create();
    }

    /**
     * Not part of DialogBuilder. DialogFactory uses it to set the title while getting the
     * interface type back.
     */
    public DialogBuilder withTitle(int resId) {
        return (DialogBuilder) setTitle(resId);
    }

    @Override public DialogBuilder inflateBody(int layoutId, int viewId, String text) {
        // Inflated without a parent and then set as the whole dialog body. viewId must name a
        // TextView inside layoutId, or the cast or setText fails.
        View autoLinkContent = inflater.inflate(layoutId, null);
        setView(autoLinkContent);

        TextView autoLinkText = (TextView) autoLinkContent.findViewById(viewId);
        autoLinkText.setText(text);
        return this;
    }

    @Override public DialogBuilder negativeButton(int textId, DialogClickListener listener) {
        // The platform calls onClick(DialogInterface, int), which forwards to the listener's
        // onDialogClick.
        return (DialogBuilder) setNegativeButton(textId, listener);
    }

    @Override public DialogBuilder setBodyView(View view) {
        return (DialogBuilder) setView(view);
    }

    @Override public DialogBuilder dismissListener(DialogDismissListener listener) {
        // Dismiss listeners exist on this builder only from API 17. Older versions register a
        // cancel listener instead, which fires on cancel but not when a button closes the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setOnDismissListener(listener);
        } else {
            setOnCancelListener(listener);
        }
        return this;
    }

    @Override public DialogBuilder message(int stringId) {
        return (DialogBuilder) setMessage(stringId);
    }
}
