package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.AdsManager;
import com.drarorex.sensemobils.management.cams.trial.R;

public abstract class DialogFactory
{
    /**
     * An Integer title is treated as a string resource id. Anything else is cast to CharSequence,
     * so other types throw. The title view also hosts a banner.
     */
    private static View createTitleView(LayoutInflater inflater, Object titleRaw)
    {
        View view = inflater.inflate(R.layout.title_and_ad_dialog_view,
                                     null);
        TextView title = (TextView) view.findViewById(R.id.adDialogTitle);
        if (titleRaw instanceof Integer)
        {
            title.setText(((Integer) titleRaw).intValue());
        }
        else
        {
            title.setText((CharSequence) titleRaw);
        }
        AdsManager.showSecondaryBanner(view.findViewById(R.id.bannerAdHolder));
        return view;
    }

    /**
     * Constructs a usable dialog object which depending on the application id uses an
     * AlertDialog or a fullscreen mode.
     *
     * @param context      the application context.
     * @param contentResId the resource id of the view to inflate as the custom title of the
     *                     dialog; ignored in fullscreen mode.
     * @param titleRaw     the title of the dialog which must be either a String or a Integer/int
     *                     value which references a resource id.
     * @return an object of type DialogBuilder to set up the rest of the dialog.
     */
    public static DialogBuilder createDialog(Context context, int contentResId, Object titleRaw)
    {
        DialogBuilder builder = null;
        // Package names ending in "trial" always get the full-screen dialog, and contentResId is
        // ignored there. Elsewhere, a custom title layout takes precedence and titleRaw is then
        // unused.
        if (context.getPackageName().endsWith("trial"))
        {
            builder = new FullScreenDialogBuilder(context)
                    .setTitleView(createTitleView(LayoutInflater.from(context),
                                                  titleRaw));
        }
        else if (contentResId > 0)
        {
            // Only positive ids are inflated. 0 or -1 fall through to the title text.
            builder = new AlertDialogBuilder(context).setCustomTitleView(
                    LayoutInflater.from(context).inflate(contentResId, null));
        }
        else if (titleRaw instanceof Integer)
        {
            builder = new AlertDialogBuilder(context).setTitleRes(((Integer) titleRaw).intValue());
        }
        else
        {
            // On this path a non-Integer title must be a String, which is stricter than the
            // CharSequence accepted by the trial path.
            builder = new AlertDialogBuilder(context).setTitleText((String) titleRaw);
        }
        return builder;
    }

    /**
     * An overloaded method of createDialog(Context, int, Object) which doesn't use a custom
     * title layout.
     *
     * @param context  the application context.
     * @param titleRaw the title of the dialog which must be either a String or a Integer/int
     *                 value which references a resource id.
     * @return an object of type DialogBuilder to set up the rest of the dialog.
     * @see DialogFactory#createDialog(Context, int, Object)
     */
    public static DialogBuilder createDialogWithTitle(Context context, Object titleRaw)
    {
        // -1 makes createDialog skip the custom title layout.
        return createDialog(context,
                            -1,
                            titleRaw);
    }

    /**
     * Removes the framework title TextView if one is found. Otherwise this does nothing.
     */
    static void removeDefaultTitle(Dialog dialog)
    {
        TextView title = (TextView) dialog.findViewById(android.R.id.title);
        if (title != null)
        {
            ViewGroup parent = (ViewGroup) title.getParent();
            parent.removeView(title);
        }
    }
}
