/*
 * A single-method contract for anything that builds the view shown at a given adapter position.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface ViewFactory
{
    View createView(LayoutInflater inflater,
                    int position,
                    View convertView,
                    ViewGroup parent);
}
