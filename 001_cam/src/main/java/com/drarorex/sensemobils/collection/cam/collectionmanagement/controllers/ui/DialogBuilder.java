/*
 * Common chainable interface over AlertDialogBuilder and FullScreenDialogBuilder, so DialogUtils
 * fills a dialog the same way whichever builder DialogFactory returns.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui;

import android.app.Dialog;
import android.view.View;

/**
 * Describes the builder side of the Builder pattern.
 */
public interface DialogBuilder {
    /**
     * Returns the dialog without showing it; callers call show().
     */
    Dialog build();
    DialogBuilder inflateBody(int layoutId, int viewId, String text);
    DialogBuilder negativeButton(int textId, DialogClickListener listener);
    DialogBuilder setBodyView(View view);
    DialogBuilder dismissListener(DialogDismissListener listener);
    DialogBuilder message(int stringId);
}
