/*
 * Supplies a grid cell with a help button. It registers itself with the grid adapter on
 * construction and inflates the cell once, on first request. It binds the button to the given
 * listener at that point and returns the cached view afterwards. unregister takes it back out of
 * the adapter.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.drarorex.sensemobils.management.cams.trial.R;

public class DeviceHelpController implements ViewController, ViewLifecycle
{
    private CameraGridController controller;
    private OnClickListener clickListener;
    private View view;

    public DeviceHelpController(CameraGridController controller,
                                OnClickListener clickListener)
    {
        this.controller = controller;
        this.clickListener = clickListener;
        controller.getAdapter().add(this);
    }

    /**
     * The layout must contain a Button with the help button id. The listener is attached only when
     * the cell is first inflated, and this class has no way to replace it later.
     */
    private void bindHelpButton(View view)
    {
        Button helpButton = (Button) view.findViewById(helpButtonId);
        helpButton.setOnClickListener(clickListener);
    }

    private boolean isViewMissing()
    {
        return view == null;
    }

    /**
     * No custom view is exposed for this cell.
     */
    @Override public View getCustomView()
    {
        return null;
    }

    private static int helpLayout = R.layout.device_help_view;
    private static int helpButtonId = R.id.deviceHelpButton;

    public int getLayoutResId()
    {
        return helpLayout;
    }

    @Override public View createView(LayoutInflater inflater,
                                     int position,
                                     View convertView,
                                     ViewGroup parent)
    {
        if (isViewMissing())
        {
            view = inflater.inflate(getLayoutResId(),
                                    parent,
                                    false);
            bindHelpButton(view);
        }
        return view;
    }

    @Override public void unregister()
    {
        controller.getAdapter().remove(this);
    }
}
