/*
 * Chooses the dialog builder. With ads disabled it returns a plain AlertDialogBuilder with a
 * title. Otherwise it returns a full-screen builder whose title view is replaced by a layout
 * holding the title text and a banner ad holder.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.AdManager;

class DialogFactory {
    private static View inflateTitleView(LayoutInflater inflater, int titleId) {
        View layout = inflater.inflate(R.layout.title_and_ad_dialog_view, null);
        TextView adDialogTitle = (TextView) layout.findViewById(R.id.adDialogTitle);
        adDialogTitle.setText(titleId);

        View bannerAdHolder = layout.findViewById(R.id.bannerAdHolder);
        // The banner is shown in the holder inside the inflated title layout.
        AdManager.showBanner(bannerAdHolder);
        return layout;
    }

    static DialogBuilder createTitledDialog(Context context, int titleId) {
        if (AdManager.isAdsDisabled()) {
            return new AlertDialogBuilder(context).withTitle(titleId);
        }
        FullScreenDialogBuilder builder = new FullScreenDialogBuilder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflateTitleView(inflater, titleId);

        return builder.setTitleView(layout);
    }

    static void removeTitle(Dialog dialog) {
        // Removes the platform title TextView if one exists, so only the layout's own title shows.
        // When there is none, it does nothing.
        TextView title = (TextView) dialog.findViewById(android.R.id.title);
        if (title != null) {
            ViewGroup titleParent = (ViewGroup) title.getParent();
            titleParent.removeView(title);
        }
    }
}
