/*
 * Adapts the platform AlertDialog.Builder to DialogBuilder, so callers can use it interchangeably
 * with the full-screen builder. The casts on the inherited setters succeed because those setters
 * return the builder itself, which is this object.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AlertDialogBuilder extends AlertDialog.Builder implements DialogBuilder
{
    private LayoutInflater inflater;

    public AlertDialogBuilder(Context context)
    {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Each call to create produces a new dialog from the settings made so far.
     */
    @Override public Dialog build()
    {
        return create();
    }

    public DialogBuilder setTitleRes(int resId)
    {
        return (DialogBuilder) setTitle(resId);
    }

    /**
     * The layout is inflated without a parent. The view with textViewId must exist in it and must
     * be a TextView.
     */
    @Override public DialogBuilder inflateBody(int layoutId,
                                               int textViewId,
                                               String text)
    {
        View content = inflater.inflate(
                layoutId,
                null);
        setView(content);
        TextView message = (TextView) content.findViewById(textViewId);
        message.setText(text);
        return this;
    }

    @Override public DialogBuilder setNegativeButton2(int stringId,
                                                      DialogButtonClickListener listener)
    {
        return (DialogBuilder) setNegativeButton(
                stringId,
                listener);
    }

    public DialogBuilder setCustomTitleView(View view)
    {
        return (DialogBuilder) setCustomTitle(view);
    }

    @Override public DialogBuilder setDismissListener(DialogCloseListener listener)
    {
        // AlertDialog.Builder only gained setOnDismissListener in API 17. On older releases the
        // listener hears only cancellation, such as the back key, and not a dismissal by a button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            setOnDismissListener(listener);
        }
        else
        {
            setOnCancelListener(listener);
        }
        return this;
    }

    public DialogBuilder setTitleText(String text)
    {
        return (DialogBuilder) setTitle(text);
    }

    @Override public DialogBuilder setMessageRes(int stringId)
    {
        return (DialogBuilder) setMessage(stringId);
    }

    @Override public DialogBuilder setBodyView(View view)
    {
        return (DialogBuilder) setView(view);
    }
}
