/*
 * Adapts a list for a grid by letting each entry, which must be a ViewFactory, build its own view.
 * A null entry yields a blank View, reusing convertView when one is given.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ItemAdapter<T> extends ArrayAdapter<T> {

    public ItemAdapter(Context context, List<T> items) {
        // The resource ids of 0 are never used for inflation, because getView is overridden.
        super(context, 0, 0, items);
    }

    private View getItemView(LayoutInflater inflater, int position,
                             View convertView, ViewGroup parent) {
        ViewFactory item = (ViewFactory) getItem(position);
        if(item == null) {
            if(convertView == null) {
                convertView = new View(getContext());
            }
        }
        else {
            convertView = item.createView(inflater, position, convertView, parent);
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(LayoutInflater.from(getContext()), position, convertView, parent);
    }
}
