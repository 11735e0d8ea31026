/*
 * Static helpers that show help, message, link and two-button choice dialogs. The first three get
 * a builder from DialogFactory, add a body, a return button and a dismiss listener, then build and
 * show. The return button and the dismiss listener each call AdManager.maybeShowInterstitial, so a
 * button press that also closes the dialog reaches it through both.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.AdManager;

public class DialogUtils {
    public static void showHelp(Activity activity) {
        DialogBuilder builder = DialogFactory.createTitledDialog(activity, R.string.action_help);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.help_view, null);

        builder.setBodyView(view).negativeButton(R.string.return_desc, new DialogClickListener() {
            @Override
            public void onDialogClick(DialogInterface dialog, int which) {
                AdManager.maybeShowInterstitial();
            }
        }).dismissListener(new DialogDismissListener() {
            @Override
            public void onDialogDismissed(DialogInterface dialog) {
                AdManager.maybeShowInterstitial();
            }
        }).build().show();

    }

    public static void showMessage(Context context, int titleId, int messageId) {
        DialogBuilder builder = DialogFactory.createTitledDialog(context, titleId);

        builder.message(messageId).negativeButton(R.string.return_desc, new DialogClickListener() {
            @Override
            public void onDialogClick(DialogInterface dialog, int which) {
                AdManager.maybeShowInterstitial();
            }
        }).dismissListener(new DialogDismissListener() {
            @Override
            public void onDialogDismissed(DialogInterface dialog) {
                AdManager.maybeShowInterstitial();
            }
        }).build().show();
    }

    public static void showAutoLink(Context context, int titleId, String url) {
        DialogBuilder builder = DialogFactory.createTitledDialog(context, titleId);

        // The URL is placed into the auto-link layout's text view.
        builder.inflateBody(R.layout.auto_link_view, R.id.autoLinkText, url)
        .negativeButton(R.string.return_desc, new DialogClickListener() {
            @Override
            public void onDialogClick(DialogInterface dialog, int which) {
                AdManager.maybeShowInterstitial();
            }
        }).dismissListener(new DialogDismissListener() {
            @Override
            public void onDialogDismissed(DialogInterface dialog) {
                AdManager.maybeShowInterstitial();
            }
        }).build().show();
    }

    /**
     * resources holds, in order: title, message, positive text and negative text. listeners[0]
     * handles the positive button and listeners[1] the negative one, and both must be
     * DialogClickListener instances. The dialog cannot be cancelled, so only the buttons close it:
     * each listener dismisses the dialog after its onDialogClick.
     */
    public static void showChoice(Context context, int[] resources, Object[] listeners) {
        Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.choice_content_dialog_view);

        // Called after setContentView, so the platform title view exists by the time it is
        // removed.
        DialogFactory.removeTitle(dialog);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialogTitle);
        dialogTitle.setText(resources[0]);
        dialogTitle.setVisibility(View.VISIBLE);

        TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialogMessage);
        dialogMessage.setText(resources[1]);

        Button dialogPositive = (Button) dialog.findViewById(R.id.dialogPositive);
        dialogPositive.setText(resources[2]);
        dialogPositive.setOnClickListener(((DialogClickListener) listeners[0]).attach(dialog));

        Button dialogNegative = (Button) dialog.findViewById(R.id.dialogNegative);
        dialogNegative.setText(resources[3]);
        dialogNegative.setOnClickListener(((DialogClickListener) listeners[1]).attach(dialog));

        dialog.show();
    }
}
