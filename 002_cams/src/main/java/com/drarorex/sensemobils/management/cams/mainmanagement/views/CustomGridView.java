/*
 * Grid view that sets item view heights by adapter position and clears its children when both
 * measured dimensions change. Callers pass each item view with its position to adjustItemHeight;
 * the last item gets the last_device_view_height dimension, middle items return to wrap content,
 * and the first is left unchanged.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.drarorex.sensemobils.management.cams.trial.R;

public class CustomGridView extends GridView {

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Layout params are written only when they differ, because setLayoutParams requests a new
     * layout. The view must already have layout params.
     */
    private void resetViewHeight(View view) {
        ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
        if (viewLayoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            viewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(viewLayoutParams);
        }
    }

    private void setLastViewHeight(View view) {
        ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
        int height = getResources().getDimensionPixelSize(R.dimen.last_device_view_height);
        if (viewLayoutParams.height != height) {
            viewLayoutParams.height = height;
            view.setLayoutParams(viewLayoutParams);
        }
    }

    /**
     * An adapter must be set. With count 5, position 4 gets the fixed height, 1 to 3 wrap content,
     * and 0 is untouched; with count 1, position 0 is also the last.
     */
    public void adjustItemHeight(int position, View view) {
        if (position == getAdapter().getCount() - 1)
            setLastViewHeight(view);
        else if (position > 0 && position < getAdapter().getCount() - 1)
            resetViewHeight(view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Drop the laid-out children when both requested dimensions differ from the current ones
        int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);

        // From 1080x1920, a request of 1080x1000 keeps the children and 720x1000 drops them. The
        // removal precedes super.onMeasure and requests no extra layout.
        if (requestedWidth != this.getMeasuredWidth() && requestedHeight != this.getMeasuredHeight()) {
            removeAllViewsInLayout();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
