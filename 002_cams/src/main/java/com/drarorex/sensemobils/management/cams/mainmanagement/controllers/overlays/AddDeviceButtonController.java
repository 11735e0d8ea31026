/*
 * Supplies the grid cell that holds the add-device button, inflating a fresh cell on each
 * createView call and animating the button in. It keeps the last created button so that its alpha
 * and enabled state can be changed later. The button's taps go to the listener given through
 * setClickListener, which must be set before createView because it is read only there. The clicked
 * flag changes only when this object's own onClick runs, and resetClicked clears it.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.drarorex.sensemobils.management.cams.mainmanagement.views.CustomGridView;
import com.drarorex.sensemobils.management.cams.trial.R;

class AddDeviceButtonController implements OnClickListener, ViewFactory
{
    private boolean clicked;
    private OnClickListener clickListener;
    private View addButton;

    /**
     * Precondition: parent is a CustomGridView. convertView is ignored.
     */
    @Override public View createView(LayoutInflater inflater,
                                     int position,
                                     View convertView,
                                     ViewGroup parent)
    {
        View view = inflater.inflate(
                R.layout.add_device_button,
                parent,
                false);
        addButton = view.findViewById(R.id.addDeviceButton);
        addButton.setOnClickListener(clickListener);
        // Scales from 70% to full size on both axes about the button's centre, over 180 ms. The
        // new button is not laid out yet, so the pivot is relative to its own size.
        ScaleAnimation showButton = new ScaleAnimation(
                .7F,
                1F,
                .7F,
                1F,
                Animation.RELATIVE_TO_SELF,
                .5F,
                Animation.RELATIVE_TO_SELF,
                .5F);
        // The duration is set on the animation once it is attached. startNow marks its start as
        // the current time, so it plays as the cell is first drawn.
        addButton.setAnimation(showButton);
        addButton.getAnimation().setDuration(180);
        addButton.getAnimation().startNow();
        ((CustomGridView) parent).adjustItemHeight(
                position,
                view);
        return view;
    }

    /**
     * Does nothing until a button exists. Drawable alpha runs from 0 (transparent) to 255
     * (opaque).
     */
    void setBackgroundAlpha(int alpha)
    {
        if (addButton != null)
        {
            addButton.getBackground().setAlpha(alpha);
        }
    }

    void setClickListener(OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void setButtonEnabled(boolean buttonEnabled)
    {
        if (addButton != null)
        {
            addButton.setEnabled(buttonEnabled);
        }
    }

    boolean isClicked()
    {
        return clicked;
    }

    void resetClicked()
    {
        clicked = false;
    }

    @Override public void onClick(View v)
    {
        clicked = true;
    }
}
